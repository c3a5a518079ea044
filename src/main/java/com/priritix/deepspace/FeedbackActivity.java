/*
 * Lets the user send feedback: it fills the email field from the stored profile, checks the form,
 * then posts the email, a numbered title and the message plus device info through Retrofit.
 * Success closes the screen. Failure re-enables the submit button and shows an error tip.
 */
package com.priritix.deepspace;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priritix.deepspace.apis.ThirdPartyApi;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.utils.PrefHelper;
import com.priritix.deepspace.utils.Validation;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedbackActivity extends ActionBarActivity {
    TextView mEmail, mContent;
    View mEmailError, mContentError;
    Button mSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mEmail = (TextView) findViewById(R.id.email);
        mEmailError =  findViewById(R.id.email_error);
        mContent = (TextView) findViewById(R.id.content);
        mContentError =  findViewById(R.id.content_error);
        mSubmit = (Button)findViewById(R.id.submit);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(3.6f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The email is filled in only when a profile exists and its email is non-empty. Otherwise
        // the field keeps whatever the layout gives it.
        User user = PrefHelper.getUserProfile(this);
        if (user != null && !TextUtils.isEmpty(user.email)) mEmail.setText(user.email);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The content is checked before the email, and each failed check returns at once. So an empty
     * message shows only the content error, and the email error keeps whatever state the last
     * attempt left it in.
     */
    public void sendFeedback(View view) {
        if (mContent.getText().toString().equals("")) {
            mContentError.setVisibility(View.VISIBLE);
            return;
        } else mContentError.setVisibility(View.INVISIBLE);

        if (!Validation.isEmailValid(mEmail.getText().toString())) {
            mEmailError.setVisibility(View.VISIBLE);
            return;
        } else mEmailError.setVisibility(View.INVISIBLE);

        // Clicks on the tapped view are blocked while the request is in flight, so repeated taps
        // send nothing more. The failure callback turns clicks back on through mSubmit.
        view.setClickable(false);
        sendFeedback();
    }

    private void sendFeedback() {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Global.HOST)
                .build();
        ThirdPartyApi api = restAdapter.create(ThirdPartyApi.class);
        Callback<Notice> cb = new Callback<Notice>() {
            @Override
            public void success(Notice notice, Response response) {
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                mSubmit.setClickable(true);
                Common.showErrorTips(FeedbackActivity.this, error);
            }
        };
        // The title gets a random number from 0 to 1000000000. For example, Math.random() of 0.25
        // gives "#250000000". Device info is appended straight after the message text.
        api.sendFeedback(mEmail.getText().toString(),
                getString(R.string.feedback_title) + " #" + Math.round(Math.random() * 1000000000) ,
                mContent.getText().toString() + Common.getDeviceInfo(), cb);
    }


}
