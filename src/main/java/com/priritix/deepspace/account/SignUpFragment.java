/*
 * Registers a new account from a username, password and confirmation, plus the email or phone
 * number passed in the fragment arguments under KEY. Everything goes out as a Sign.Up through
 * UserService. The request also carries the device udid and the id of any profile PrefHelper
 * already holds, otherwise an empty string. On success the returned user and header token are
 * saved and PresentActivity starts; onStop then finishes the host activity once PrefHelper reports
 * a signed-in user.
 */
package com.priritix.deepspace.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.priritix.deepspace.PresentActivity;
import com.priritix.deepspace.R;
import com.priritix.deepspace.models.Device;
import com.priritix.deepspace.models.Sign;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Authority;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.service.UserService;
import com.priritix.deepspace.utils.PrefHelper;
import com.priritix.deepspace.utils.Validation;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 新用户注册界面
 */
public class SignUpFragment extends Fragment {

    View mLayout;
    TextView mUsername, mPassword, mPasswordConfirmation;
    TextView mUsernameError, mPasswordError, mPasswordConfirmationError;
    Button mSignUp;
    private Context mContext;
    private String udid;


    /**
     * Argument key for the email or phone number that sendSignUpReq places in the new user.
     */
    public static final String KEY = "Sign_Up";
    private Bundle mBundle;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        udid = Authority.getUdid(activity.getContentResolver());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // Kept so sendSignUpReq can read KEY when the button is tapped.
        mBundle = getArguments();

        mLayout = inflater.inflate(R.layout.sign_up, container, false);

        mSignUp = (Button) mLayout.findViewById(R.id.sign_up_btn);
        mSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                signUp();
            }
        });

        mPassword = (TextView) mLayout.findViewById(R.id.password);
        mPasswordError = (TextView) mLayout.findViewById(R.id.password_error);

        mPasswordConfirmation = (TextView) mLayout.findViewById(R.id.password_confirmation);
        mPasswordConfirmationError = (TextView) mLayout.findViewById(R.id.password_confirmation_error);

        mUsername = (TextView) mLayout.findViewById(R.id.username);
        mUsernameError = (TextView) mLayout.findViewById(R.id.username_error);

        return mLayout;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (PrefHelper.isSignIn(getActivity())) {
            getActivity().finish();
        }
    }

    /**
     * 注册函数
     */
    private void signUp() {
        // Checks stop at the first empty field, and only that field's error label is set; the
        // labels of an earlier tap are cleared first.
        mUsernameError.setText("");
        mPasswordError.setText("");
        mPasswordConfirmationError.setText("");
        if (Common.isEmpty(mUsername.getText())) {
            mUsernameError.setText(getString(R.string.username_empty));
        } else if (Common.isEmpty(mPassword.getText())) {
            mPasswordError.setText(getString(R.string.password_empty));
        } else if (Common.isEmpty(mPasswordConfirmation.getText())) {
            mPasswordConfirmationError.setText(getString(R.string.password_confirmation_empty));
        } else {
            // Disabled until the failure callback enables it again, so one tap sends one request.
            mSignUp.setClickable(false);
            sendSignUpReq();
        }
    }

    /**
     * 向后台发送注册请求并处理回复
     */
    private void sendSignUpReq() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.HOST).build();
        UserService service = restAdapter.create(UserService.class);

        User user = new User();

        // The email check runs first. A value that passes it becomes the email; a value that fails
        // it but passes the phone check becomes the mobile. A value that passes neither leaves
        // both unset.
        final String value = mBundle.getString(KEY);
        if (Validation.isEmailValid(value)) {
            user.email = value;
        } else if (Validation.isPhoneNumberValid(value)) {
            user.setMobile(value);
        }
        user.setUsername(mUsername.getText().toString());
        user.setPassword(Authority.encryptPassword(mPassword.getText().toString()));
        // The two passwords are not compared here; each is encrypted on its own and both are sent.
        user.setPasswordConfirmation(Authority.encryptPassword(mPasswordConfirmation.getText().toString()));

        Device d = new Device();
        d.udid = udid;

        // A profile already stored on the device supplies user_id; with none, an empty id is sent.
        final User u = PrefHelper.getUserProfile(mContext);
        String uid = "";
        if (u != null) {
            uid = u.id;
        }

        Sign.Up signUp = new Sign.Up();
        signUp.user = user;
        signUp.device = d;
        signUp.user_id = uid;

        Callback<User.WrapUser> callback = new Callback<User.WrapUser>() {
            @Override
            public void success(User.WrapUser wu, Response response) {
                PrefHelper.saveAuthority(mContext, wu.user,
                        Authority.getAuthenticationToken(response.getHeaders()));
                // Unlike sign-in, no "current_user" extra is attached to the intent.
                mContext.startActivity(new Intent(mContext, PresentActivity.class));
            }

            @Override
            public void failure(RetrofitError error) {
                mSignUp.setClickable(true);
                Common.showErrorTips(mContext, error);
            }
        };

        service.SignUp(signUp, callback);
    }
}
