/*
 * Collects a mobile number or email address, plus a password when the account has none, and sends
 * it to the server to bind it to the current user. The caller picks mobile or email with the
 * BINDING_TYPE extra and sets the screen title and input hint with BINDING_TITLE. Binding
 * validates the input and sends a User holding only the new field through binding; success saves
 * the returned user, returns the bound value under BINDING_VALUE and closes the screen, while
 * failure shows the error and re-enables the button.
 */
package com.priritix.deepspace.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priritix.deepspace.R;
import com.priritix.deepspace.apis.UserApi;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Authority;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.utils.PrefHelper;
import com.priritix.deepspace.utils.Validation;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BindingActivity extends ActionBarActivity {
    public static final String BINDING_TYPE = "binding_type";
    public static final String BINDING_TITLE = "binding_title";
    public static final String BINDING_VALUE = "binding_value";
    /**
     * Result code sent back with the bound value; it is 1, the same number as
     * Activity.RESULT_FIRST_USER.
     */
    public static final int BINDING_RESULT = 1;
    /**
     * EMAIL and MOBILE serve both as BINDING_TYPE values here and as request codes in
     * AccountActivity, so they must stay distinct.
     */
    public static final int EMAIL = 0;
    public static final int MOBILE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding);
        mCurrentUser = PrefHelper.getUserProfile(this);
        String title = getIntent().getStringExtra(BINDING_TITLE);
        // A missing type extra falls back to EMAIL.
        mType = getIntent().getIntExtra(BINDING_TYPE, EMAIL);
        setTitle(title);
        mSymbol = (EditText) findViewById(R.id.symbol);
        // The title also serves as the input hint, such as the mobile binding string for a mobile
        // request.
        mSymbol.setHint(title);
        mSymbolError = (TextView) findViewById(R.id.symbol_error);
        mPassword = (EditText) findViewById(R.id.password);
        mPasswordError = (TextView) findViewById(R.id.password_error);
        mBindingBtn = (Button) findViewById(R.id.binding);
        mContainer = findViewById(R.id.password_container);
        // The password field is shown only for an account without a password; otherwise it keeps
        // its layout visibility.
        if (Common.isFalse(mCurrentUser.has_password)) {
            mContainer.setVisibility(View.VISIBLE);
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(3.6f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    TextView mSymbolError;
    EditText mSymbol;

    TextView mPasswordError;
    EditText mPassword;

    Button mBindingBtn;
    View mContainer;

    private int mType;

    private User mCurrentUser;

    /**
     * Each failed check writes an error text and returns before any request, leaving the button
     * clickable. For mobile, an empty or invalid number fails first, then an empty password fails
     * only when the account has none. Email never asks for a password.
     */
    public void Binding(View v) {

        switch (mType) {
            case MOBILE:
                if (Common.isEmpty(mSymbol.getText())) {
                    mSymbolError.setText(getString(R.string.mobile_error));
                    return;
                } else if (!Validation.isPhoneNumberValid(mSymbol.getText().toString())) {
                    mSymbolError.setText(getString(R.string.mobile_error));
                    return;
                }
                if (Common.isFalse(mCurrentUser.has_password)) {
                    if (Common.isEmpty(mPassword.getText())) {
                        mPasswordError.setText(getString(R.string.password_empty));
                        return;
                    }
                }
                bindingMobile();
                break;
            case EMAIL:
                if (Common.isEmpty(mSymbol.getText())) {
                    mSymbolError.setText(getString(R.string.email_error));
                    return;
                } else if (!Validation.isEmailValid(mSymbol.getText().toString())) {
                    mSymbolError.setText(getString(R.string.email_error));
                    return;
                }
                bindingEmail();
                break;
        }
        // Reached after the request has been queued but before its answer, so a second tap cannot
        // send it twice; failure makes the button clickable again.
        mBindingBtn.setClickable(false);
    }

    /**
     * The sent User carries only the email, so the update names just that field.
     */
    private void bindingEmail() {
        User u = new User();
        u.email = mSymbol.getText().toString();
        binding(u);
    }

    private void bindingMobile() {
        User u = new User();
        u.mobile = mSymbol.getText().toString();
        if (Common.isFalse(mCurrentUser.has_password)) {
            // The password is passed through Authority.encryptPassword before sending, and only
            // for accounts without one.
            u.password = Authority.encryptPassword(mPassword.getText().toString());
        }
        binding(u);
    }

    /**
     * Wraps the user in a User.Binding and sends it with the stored auth token through
     * UserApi.update.
     */
    private void binding(User user) {
        User.Binding b = new User.Binding();
        b.user = user;
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Global.HOST).build();
        UserApi api = restAdapter.create(UserApi.class);
        Callback<User.WrapUser> callback = new Callback<User.WrapUser>() {
            @Override
            public void success(User.WrapUser wu, Response response) {
                // Saving the returned user lets the account screen read the new binding from
                // PrefHelper later.
                PrefHelper.saveAuthorityUser(BindingActivity.this, wu.user);
                Intent intent = new Intent();
                // The returned value comes from the server's user, not from the typed text.
                switch (mType) {
                    case MOBILE:
                        intent.putExtra(BINDING_VALUE, wu.user.mobile);
                        break;
                    case EMAIL:
                        intent.putExtra(BINDING_VALUE, wu.user.email);
                        break;
                }
                setResult(BINDING_RESULT, intent);
                // Going back finishes the screen, and the result set above reaches the caller's
                // onActivityResult.
                onBackPressed();
            }

            @Override
            public void failure(RetrofitError e) {
                Common.showErrorTips(BindingActivity.this, e);
                // Failure re-enables the button so the user can correct the input and try again.
                mBindingBtn.setClickable(true);
            }
        };
        api.update(PrefHelper.getAuthenticationToken(this), b, callback);

    }
}
