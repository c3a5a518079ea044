/*
 * Changes the signed-in user's password. After checking three fields for emptiness, it encrypts
 * the old, new and confirmation passwords one by one, wraps them in a User.WrapUser and sends them
 * through UserService with the authentication token from PrefHelper. UpdatePassword takes a View
 * as a click handler does, and onCreate sets no listener on the button, so the call has to be
 * bound from outside this class. Success closes the screen, and failure shows the error and keeps
 * the fields as typed.
 */
package com.priritix.deepspace.account;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priritix.deepspace.R;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Authority;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.service.UserService;
import com.priritix.deepspace.utils.PrefHelper;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 修改密码
 */
public class UpdatePasswordActivity extends ActionBarActivity {
    private Context mContext;

    EditText mOldPassword, mPassword, mPasswordConfirmation;
    Button mUpdatePasswordBtn;
    TextView mOldPasswordError, mPasswordError, mPasswordConfirmationError;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_password);

        mContext = this;

        mOldPassword = (EditText) findViewById(R.id.old_password);
        mOldPasswordError = (TextView) findViewById(R.id.old_password_error);

        mPassword = (EditText) findViewById(R.id.password);
        mPasswordError = (TextView) findViewById(R.id.password_error);

        mPasswordConfirmation = (EditText) findViewById(R.id.password_confirmation);
        mPasswordConfirmationError = (TextView) findViewById(R.id.password_confirmation_error);

        mUpdatePasswordBtn = (Button) findViewById(R.id.update_password_btn);

        // 设置操作栏阴影和返回按钮
        ActionBar actionBar = getSupportActionBar();
        // Elevation is given in pixels; the up arrow enabled here is handled in
        // onOptionsItemSelected.
        actionBar.setElevation(3.6f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 修改密码
     */
    public void UpdatePassword(View v) {
        // Only the first empty field gets an error message, and in that case nothing is sent. The
        // messages of an earlier tap are cleared first.
        mOldPasswordError.setText("");
        mPasswordError.setText("");
        mPasswordConfirmationError.setText("");
        if (Common.isEmpty(mOldPassword.getText())) {
            mOldPasswordError.setText(getString(R.string.old_password_empty));
        } else if (Common.isEmpty(mPassword.getText())) {
            mPasswordError.setText(getString(R.string.password_empty));
        } else if (Common.isEmpty(mPasswordConfirmation.getText())) {
            mPasswordConfirmationError.setText(getString(R.string.password_confirmation_empty));
        } else {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Global.HOST).build();
            Callback<Notice> cb = new Callback<Notice>() {
                @Override
                public void success(Notice n, Response response) {
                    // A successful change closes this screen.
                    onBackPressed();
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    Common.showErrorTips(mContext, error);
                }
            };
            UserService service = restAdapter.create(UserService.class);

            // 向后台发送修改密码请求
            User user = new User();
            // Each field is encrypted separately; new password and confirmation are not compared
            // here.
            user.old_password = Authority.encryptPassword(mOldPassword.getText().toString());
            user.password = Authority.encryptPassword(mPassword.getText().toString());
            user.password_confirmation = Authority.encryptPassword(mPasswordConfirmation.getText().toString());

            User.WrapUser wu = new User.WrapUser();
            wu.user = user;
            // The stored authentication token goes as its own argument, ahead of the wrapped user.
            service.UpdatePassword(PrefHelper.getAuthenticationToken(this), wu, cb);
        }

    }
}
