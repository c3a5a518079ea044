/*
 * Runs the first step of sign-up. The user enters a mobile number or an email. An email goes
 * straight to the host's next step, while a mobile number gets a server-sent code that must be
 * confirmed before moving on. The send, resend and confirm buttons call sendRegisterCodeReq or
 * sendVerifyRegisterCodeReq, whose Retrofit callbacks either advance the screen or show the error
 * and turn the buttons back on. A successful send swaps to the code layout and starts a countdown
 * that keeps resend disabled; a Timer drives it, and each tick is posted to the main thread
 * through mHandler. The host activity is reached through mSignInCallback and mSignUpCallback.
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

public class RegisterCodeFragment extends Fragment {
    /**
     * Created together with the fragment, so runnables the Timer thread posts here run on the
     * thread that owns the views.
     */
    private final Handler mHandler = new Handler();
    private Context mContext;
    private SignInClickedListener mSignInCallback;
    private SignUpClickedListener mSignUpCallback;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Wall-clock start of the current countdown in milliseconds; startTimer sets it before the
     * first tick reads it.
     */
    private Long mStart;
    Button mSendRegisterCodeBtn;
    EditText mMobileOrEmail;
    EditText mRegisterCode;
    TextView mMobileOrEmailError;
    TextView mCodeError;
    Button mResendRegisterCode;
    TextView mSignIn;
    Button mConfirm;
    View mRegisterCodeLayout;
    View mVerifyCodeLayout;

    View mLayout;
    /**
     * Built once in onCreate and shared by the send and verify requests.
     */
    private RestAdapter mRestAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;

        try{
            // The same activity serves as both listeners; a ClassCastException is only printed.
            mSignInCallback = (SignInClickedListener) activity;
            mSignUpCallback = (SignUpClickedListener) activity;
        }
        catch (ClassCastException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRestAdapter = new RestAdapter.Builder().setEndpoint(Global.HOST).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.register_code, container, false);
        mRegisterCodeLayout = mLayout.findViewById(R.id.send_register_code_layout);
        mVerifyCodeLayout = mLayout.findViewById(R.id.verify_register_code_layout);

        //重新获取验证码
        mResendRegisterCode = (Button)mLayout.findViewById(R.id.resend_register_code);
        mResendRegisterCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a fresh request and starts the countdown at once; when the server answers,
                // the success callback starts it again from zero through updateRegisterCodeUi.
                sendRegisterCodeReq();
                startTimer();
                //防止连点按钮
                v.setClickable(false);
            }
        });
        //回到登录界面
        mSignIn = (TextView)mLayout.findViewById(R.id.sign_in);
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignInCallback.OnSignInClicked();
            }
        });
        //发送验证码
        mSendRegisterCodeBtn = (Button) mLayout.findViewById(R.id.send_register_code_btn);
        mSendRegisterCodeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String input = mMobileOrEmail.getText().toString();
                // Input that is neither a valid email nor a valid phone number shows the error and
                // stops. A valid email skips code sending entirely, so only mobile numbers reach
                // the server from this button.
                if (!Validation.isEmailValid(input) && !Validation.isPhoneNumberValid(input)) {
                    mMobileOrEmailError.setText(getString(R.string.mobile_or_email_error));
                    mMobileOrEmailError.setVisibility(View.VISIBLE);
                    return;
                }
                //如果input是邮箱，则直接去下一步
                if (Validation.isEmailValid(input)) {
                    mSignUpCallback.onSignUpClicked(input);
                    return;
                }
                //防止连点按钮
                v.setClickable(false);
                // If the request fails, the failure callback makes this button clickable again.
                sendRegisterCodeReq();
            }
        });

        mMobileOrEmail = (EditText) mLayout.findViewById(R.id.mobile_or_email);
        mRegisterCode = (EditText) mLayout.findViewById(R.id.register_code);
        mMobileOrEmailError = (TextView) mLayout.findViewById(R.id.mobile_or_email_error);
        mCodeError = (TextView) mLayout.findViewById(R.id.code_error);
        //注册流程第一步完成,发送请求到服务端验证验证码是否正确
        mConfirm= (Button) mLayout.findViewById(R.id.confirm_btn);
        mConfirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the length is checked: exactly six characters passes, so "12345" or
                // "1234567" sets the error text and sends nothing.
                int len = mRegisterCode.getText().length();
                if(len!=6)
                {
                    mCodeError.setText(getString(R.string.register_code_error));
                    return;
                }
                sendVerifyRegisterCodeReq();
                // Only the verify request's failure callback restores clickability;
                // sendVerifyRegisterCodeReq has already turned it off as well.
                v.setClickable(false);
            }
        });
        return  mLayout;
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    private void initializeTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        long current = System.currentTimeMillis();
                        // Seconds left use whole-second integer division: 1500 ms after mStart
                        // gives 60 - 1 = 59, and 59000 ms gives 60 - 59 = 1.
                        long end = 60L - ((current - mStart)/1000);
                        // The label counts down while more than one second remains, so it shows 60
                        // down to 2. When end reaches 1, about 59 s in, the timer stops, the label
                        // resets and resend becomes clickable.
                        if(end > 1) {
                            mResendRegisterCode.setText(String.format("%s 后重新获取",
                                    Long.toString(end)));
                        } else {
                            stopTimer();
                            mResendRegisterCode.setText("重新发送验证码");
                            mResendRegisterCode.setClickable(true);
                        }
                    }
                });
            }
        };
    }

    private void startTimer() {
        mStart = System.currentTimeMillis();
        // A new Timer each time, because a cancelled Timer cannot be scheduled again. The one
        // still counting, as when a resend's answer restarts the countdown, is cancelled first.
        stopTimer();
        timer = new Timer();
        initializeTimerTask();
        // The first tick runs immediately and then every 1000 ms, so the label shows 60 without
        // waiting a second.
        timer.schedule(timerTask, 0, 1000);
        mResendRegisterCode.setClickable(false);
    }

    /**
     * Does nothing when no timer is running; clearing the field lets both startTimer and the final
     * tick call it.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reached from the send request's success for both the first send and resends. It switches
     * from the entry layout to the code layout and restarts the countdown.
     */
    private void updateRegisterCodeUi() {
        mRegisterCodeLayout.setVisibility(View.GONE);
        mVerifyCodeLayout.setVisibility(View.VISIBLE);
        startTimer();
    }

    /**
     * Uses the input field's text at call time as the target, so a resend goes to whatever the
     * field holds then.
     */
    private void sendRegisterCodeReq() {
        UserService service = mRestAdapter.create(UserService.class);
        Callback<Notice> callback = new Callback<Notice>() {
            @Override
            public void success(Notice msg, Response response) {
                updateRegisterCodeUi();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Turns both buttons back on, because either one may have started this request.
                mResendRegisterCode.setClickable(true);
                mSendRegisterCodeBtn.setClickable(true);
                Common.showErrorTips(mContext, retrofitError);
            }
        };
        service.SendRegisterVerificationCode(mMobileOrEmail.getText().toString(), callback);
    }

    private void sendVerifyRegisterCodeReq() {
        // Verifies the typed code for the same mobile input. Success hands that input to the host;
        // failure shows the error and re-enables confirm.
        mConfirm.setClickable(false);
        UserService service = mRestAdapter.create(UserService.class);
        Callback<Notice> callback = new Callback<Notice>() {
            @Override
            public void success(Notice msg, Response response) {
                // A verified code passes the same input on to the next step, unless this step was
                // left or its screen turned meanwhile: the activity it knew can no longer move on.
                if (!isAdded()) return;
                mSignUpCallback.onSignUpClicked(mMobileOrEmail.getText().toString());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Common.showErrorTips(mContext, retrofitError);
                mConfirm.setClickable(true);
            }
        };
        service.VerifyRegisterCode(
                mMobileOrEmail.getText().toString(),
                mRegisterCode.getText().toString(), callback);
    }

    public interface SignInClickedListener{
        public void OnSignInClicked();
    }
    /**
     * Receives the mobile number or email that passed this step.
     */
    public interface SignUpClickedListener {
        public void onSignUpClicked(String mobile_or_email);
    }
}
