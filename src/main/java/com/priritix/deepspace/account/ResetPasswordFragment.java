/*
 * Collects a new password and its confirmation and sends them as a reset-through-mobile request.
 * The request also carries the mobile number and verification code passed in as arguments under
 * KEY and VERIFICATION_CODE. onCreateView reads the arguments and wires the button to
 * resetPassword, which checks only that both fields are non-empty before resetPasswordTask builds
 * and sends the request. On success the host activity is told the reset is done through
 * ResetPasswordCompletedListener; on failure the error is shown and the screen stays.
 */
package com.priritix.deepspace.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.priritix.deepspace.R;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.Sign;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Authority;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.service.UserService;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResetPasswordFragment extends Fragment{
    private ResetPasswordCompletedListener mCallback;
    private Context mContext;
    TextView mPassword,mPasswordConfirmation,mPasswordError,mPasswordConfirmationError;
    Button mResetPasswordBtn;
    View mLayout;
    private Bundle mBundle;
    /**
     * Argument keys shared with the activity that builds this fragment's bundle; KEY holds the
     * mobile number.
     */
    public static final String KEY = "Sign_Up";
    public static final String VERIFICATION_CODE = "verification_code";

    public interface ResetPasswordCompletedListener{
        public void onResetPasswordCompleted();
    }
    //实现了ResetPasswordFragment的Activity中必须实现ResetPasswordCompletedListener中的方法
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // An unchecked cast, so attaching to a host without the interface throws
        // ClassCastException here.
        mCallback = (ResetPasswordCompletedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // resetPasswordTask reads the mobile number and code from these arguments, so they must be
        // set before the fragment is added.
        mBundle = getArguments();
        mLayout = inflater.inflate(R.layout.reset_password, container, false);

        mResetPasswordBtn = (Button)mLayout.findViewById(R.id.reset_password_btn);
        mResetPasswordBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                resetPassword();
            }
        });

        mPassword = (TextView)mLayout.findViewById(R.id.password);
        mPasswordError = (TextView)mLayout.findViewById(R.id.password_error);

        mPasswordConfirmation = (TextView)mLayout.findViewById(R.id.password_confirmation);
        mPasswordConfirmationError = (TextView)mLayout.findViewById(R.id.password_confirmation_error);
        return  mLayout;
    }

    //验证密码是否为空
    private void resetPassword() {
        // An empty password returns before the confirmation is checked, so each click sets at most
        // one error message. The two values are not compared with each other in this method.
        if(Common.isEmpty(mPassword.getText())) {
            mPasswordError.setText(getString(R.string.password_empty));
            return;
        }
        if(Common.isEmpty(mPasswordConfirmation.getText())) {
            mPasswordConfirmationError.setText(getString(R.string.password_confirmation_empty));
            return;
        }
        resetPasswordTask();
    }

    //发送重新设置密码请求
    private void resetPasswordTask() {
        // A new adapter against Global.HOST is built for each request.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Global.HOST).build();
        UserService service = restAdapter.create(UserService.class);

        User user = new User();
        user.setMobile(mBundle.getString(KEY));
        user.setVerificationCode(mBundle.getString(VERIFICATION_CODE));
        // Both the password and its confirmation go through Authority.encryptPassword before the
        // request is built, so the server receives the transformed values.
        user.setPassword(Authority.encryptPassword(mPassword.getText().toString()));
        user.setPasswordConfirmation(
                Authority.encryptPassword(mPasswordConfirmation.getText().toString()));
        Sign.ResetPassword r = new Sign.ResetPassword(user);
        Callback<Notice> callback = new Callback<Notice>() {
            @Override
            public void success(Notice msg, Response response) {
                // A step left or turned meanwhile cannot move its old activity on.
                if (!isAdded()) return;
                // Only success moves on; failure leaves the entered passwords in place for another
                // try.
                mCallback.onResetPasswordCompleted();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Common.showErrorTips(mContext, retrofitError);
            }
        };

        service.ResetPasswordThroughMobile(r, callback);
    }
}
