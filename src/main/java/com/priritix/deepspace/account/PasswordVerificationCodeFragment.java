/*
 * Runs a two-stage form in one layout. The first stage validates the mobile and requests a code. A
 * successful reply swaps to the code form and starts a 60 s resend countdown. Confirming a
 * six-character code checks it with the server before the mobile and code are handed to the host
 * activity through ResetPasswordListener. Buttons stay unclickable while their request or
 * countdown runs and are re-enabled on failure or when the countdown ends. The Timer thread only
 * posts to mHandler, so every view change happens on the main thread.
 */
package com.priritix.deepspace.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priritix.deepspace.R;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.service.UserService;
import com.priritix.deepspace.utils.Validation;

import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * First step of a password reset by mobile. A code is sent to the number, and once the server
 * accepts the code the host activity gets the mobile and the code for ResetPasswordFragment.
 * Same send / verify / 60 s resend flow and layout as RegisterCodeFragment.
 */
public class PasswordVerificationCodeFragment extends Fragment {
    /**
     * Created on the main thread, so the runnables posted to it run there.
     */
    private final Handler mHandler = new Handler();
    private Context mContext;
    private ResetPasswordListener mCallback;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Start of the countdown in milliseconds, set by startTimer and read by every tick.
     */
    private Long mStart;
    Button mSendCodeBtn;
    EditText mMobile;
    EditText mVerificationCode;
    TextView mMobileError;
    TextView mCodeError;
    Button mResendCode;
    TextView mSignIn;
    Button mConfirm;
    View mSendCodeLayout;
    View mVerifyCodeLayout;

    View mLayout;
    /**
     * Built once in onCreate and reused for both requests.
     */
    private RestAdapter mRestAdapter;

    public interface ResetPasswordListener {
        void onResetPasswordClicked(String mobile, String verificationCode);
    }

    //实现了PasswordVerificationCodeFragment的Activity中必须实现ResetPasswordListener中的方法
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The cast throws ClassCastException if the host activity does not implement the listener.
        mCallback = (ResetPasswordListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRestAdapter = new RestAdapter.Builder().setEndpoint(Global.HOST).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the registration layout; the sign-in text and the mobile hint are changed below
        // for the reset flow.
        mLayout = inflater.inflate(R.layout.register_code, container, false);
        mSendCodeLayout = mLayout.findViewById(R.id.send_register_code_layout);
        mVerifyCodeLayout = mLayout.findViewById(R.id.verify_register_code_layout);

        //重新获取验证码
        mResendCode = (Button) mLayout.findViewById(R.id.resend_register_code);
        mResendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown restarts at once, before the server answers. A failure re-enables
                // the button while the countdown keeps running.
                sendVerificationCodeReq();
                startTimer();
                //防止连点按钮
                v.setClickable(false);
            }
        });
        //回到登录界面: this step sits on the back stack above sign-in
        mSignIn = (TextView) mLayout.findViewById(R.id.sign_in);
        mSignIn.setText(R.string.reset_password_back_to_sign_in);
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        //发送验证码
        mSendCodeBtn = (Button) mLayout.findViewById(R.id.send_register_code_btn);
        mSendCodeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only a mobile number can reset the password here.
                if (!Validation.isPhoneNumberValid(mMobile.getText().toString())) {
                    mMobileError.setText(getString(R.string.reset_password_mobile_error));
                    mMobileError.setVisibility(View.VISIBLE);
                    return;
                }
                //防止连点按钮
                v.setClickable(false);
                // The button stays disabled unless the request fails; on success the form changes
                // instead.
                sendVerificationCodeReq();
            }
        });

        // These views are looked up after the listeners above are set. That order works because
        // the listeners only read them on a click, and by then all of them are bound.
        mMobile = (EditText) mLayout.findViewById(R.id.mobile_or_email);
        mMobile.setHint(R.string.reset_password_mobile_hint);
        mVerificationCode = (EditText) mLayout.findViewById(R.id.register_code);
        mMobileError = (TextView) mLayout.findViewById(R.id.mobile_or_email_error);
        mCodeError = (TextView) mLayout.findViewById(R.id.code_error);
        //发送请求到服务端验证验证码是否正确
        mConfirm = (Button) mLayout.findViewById(R.id.confirm_btn);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the length is checked here, and the server decides whether the code is
                // right. An empty field has length 0 and gets the error text.
                if (mVerificationCode.getText().length() != 6) {
                    mCodeError.setText(getString(R.string.register_code_error));
                    return;
                }
                sendVerifyCodeReq();
            }
        });
        return mLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // SignActivity keeps this instance and may add it again; no countdown outlives the view.
        stopTimer();
    }

    /**
     * Timer runs on its own thread, so the countdown text is posted through mHandler.
     */
    private void initializeTimerTask() {
        // Each tick posts its work instead of touching views on the Timer thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        long current = System.currentTimeMillis();
                        // Counts whole seconds remaining. With 58.5 s elapsed, 58500 / 1000 = 58
                        // and end = 2; once 59 s have passed end = 1 and the countdown stops, so 1
                        // and 0 are never shown.
                        long end = 60L - ((current - mStart) / 1000);
                        if (end > 1) {
                            mResendCode.setText(mContext.getString(R.string.resend_code_countdown,
                                    Long.toString(end)));
                        } else {
                            // Cancelling inside a tick only prevents further runs; the rest of
                            // this tick still resets the button.
                            stopTimer();
                            mResendCode.setText(mContext.getString(R.string.resend_code));
                            mResendCode.setClickable(true);
                        }
                    }
                });
            }
        };
    }

    private void startTimer() {
        mStart = System.currentTimeMillis();
        timer = new Timer();
        initializeTimerTask();
        // A delay of 0 makes the first tick run at once and show 60, then one tick follows each
        // second.
        timer.schedule(timerTask, 0, 1000);
        mResendCode.setClickable(false);
    }

    private void stopTimer() {
        // The null check makes stopping twice, or with no countdown running, a no-op.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void updateVerifyCodeUi() {
        // Swaps the mobile form for the code-entry form and starts the resend countdown.
        mSendCodeLayout.setVisibility(View.GONE);
        mVerifyCodeLayout.setVisibility(View.VISIBLE);
        startTimer();
    }

    private void sendVerificationCodeReq() {
        UserService service = mRestAdapter.create(UserService.class);
        Callback<Notice> callback = new Callback<Notice>() {
            @Override
            public void success(Notice msg, Response response) {
                // A resend keeps the code form; its click has already restarted the countdown.
                if (mVerifyCodeLayout.getVisibility() != View.VISIBLE) {
                    updateVerifyCodeUi();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Both buttons are re-enabled because either stage may have sent the request.
                mResendCode.setClickable(true);
                mSendCodeBtn.setClickable(true);
                Common.showErrorTips(mContext, retrofitError);
            }
        };
        // The mobile is read when the request is made, not when the form was shown.
        service.SendVerificationCode(mMobile.getText().toString(), callback);
    }

    private void sendVerifyCodeReq() {
        // Disabled while the request runs and re-enabled only on failure.
        mConfirm.setClickable(false);
        UserService service = mRestAdapter.create(UserService.class);
        Callback<Notice> callback = new Callback<Notice>() {
            @Override
            public void success(Notice msg, Response response) {
                // The countdown is no longer needed once the code is accepted.
                stopTimer();
                // A step left or turned meanwhile cannot move its old activity on.
                if (!isAdded()) return;
                // Passes the field contents as they are at the moment the reply arrives.
                mCallback.onResetPasswordClicked(mMobile.getText().toString(),
                        mVerificationCode.getText().toString());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Common.showErrorTips(mContext, retrofitError);
                mConfirm.setClickable(true);
            }
        };
        service.VerifyVerificationCode(mMobile.getText().toString(),
                mVerificationCode.getText().toString(), callback);
    }
}
