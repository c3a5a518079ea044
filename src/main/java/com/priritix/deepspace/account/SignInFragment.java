/*
 * Shows the sign-in form and checks that the username and password are not empty. It then posts
 * them, with the device udid and install channel, through a Retrofit UserService. On success it
 * saves the user and the header token through PrefHelper and opens PresentActivity with the user
 * as JSON. Sign-up, forgot-password and WB taps go to the host activity through the three listener
 * interfaces that onAttach takes from it. The WX button sends its own SendAuth request, and onStop
 * finishes the host once PrefHelper reports a signed-in user.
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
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

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 登录界面
 */
public class SignInFragment extends Fragment {

    TextView mSignUp;
    TextView mSignIn;
    TextView mForgotPassword;
    View mWxSignIn, mWbSignIn, mLayout;
    TextView mUsername, mUsernameError, mPassword, mPasswordError;
    private Context mContext;
    /**
     * Read once in onAttach and copied into the Device of every sign-in request.
     */
    private String udid;
    /**
     * Created on the first WX tap and reused on later taps.
     */
    private IWXAPI mWeixinAPI;

    private RegisterCodeClickedListener mRegisterCodeCallback;
    private ForgotPasswordListener mForgotPasswordCallback;
    private SignInThroughWBListener mSignInThroughWB;

    /**
     * 注册按钮监听
     */
    public interface RegisterCodeClickedListener {
        public void onRegisterCodeClicked();
    }

    /**
     * 忘记密码按钮监听
     */
    public interface ForgotPasswordListener {
        public void onForgotPasswordClicked();
    }

    /**
     * 微博登陆按钮监听
     */
    public interface SignInThroughWBListener {
        public void signInThroughWB();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        udid = Authority.getUdid(activity.getContentResolver());

        try {
            // The host activity is cast to each listener type in turn; the click handlers below
            // call these fields directly.
            mRegisterCodeCallback = (RegisterCodeClickedListener) activity;
            mForgotPasswordCallback = (ForgotPasswordListener) activity;
            mSignInThroughWB = (SignInThroughWBListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // After a success callback has saved the authority and started PresentActivity, this stop
        // finishes the host activity, so going back does not return to the form.
        if (PrefHelper.isSignIn(getActivity())) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        mLayout = inflater.inflate(R.layout.sign_in, container, false);

        mForgotPassword = (TextView) mLayout.findViewById(R.id.forgot_password);
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mForgotPasswordCallback.onForgotPasswordClicked();
            }
        });

        mSignIn = (TextView) mLayout.findViewById(R.id.sign_in);
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        mSignUp = (TextView) mLayout.findViewById(R.id.sign_up);
        mSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mRegisterCodeCallback.onRegisterCodeClicked();
            }
        });

        mPassword = (TextView) mLayout.findViewById(R.id.password);
        mPasswordError = (TextView) mLayout.findViewById(R.id.password_error);
        mUsername = (TextView) mLayout.findViewById(R.id.username);
        mUsernameError = (TextView) mLayout.findViewById(R.id.username_error);

        mWxSignIn = mLayout.findViewById(R.id.sign_in_through_wx);
        mWxSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Created lazily, so the IWXAPI is only built when a user actually chooses WX
                // sign-in.
                if (mWeixinAPI == null) {
                    mWeixinAPI = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID", false);
                }

                // Without the app installed only a tip is shown; otherwise the app id is
                // registered before the auth request is sent.
                if (! mWeixinAPI.isWXAppInstalled()) {
                    Common.showTips(mContext, getString(R.string.wx_not_install));
                } else {
                    mWeixinAPI.registerApp("YOUR_WX_APP_ID");

                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wx_sign_in";
                    mWeixinAPI.sendReq(req);
                }
            }
        });

        mWbSignIn = mLayout.findViewById(R.id.sign_in_through_wb);
        mWbSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mSignInThroughWB.signInThroughWB();
            }
        });

        return mLayout;
    }

    /**
     * 登陆帮助函数
     */
    public void signIn() {

        // The password is checked only when the username is present, so one tap sets at most one
        // new error. For example, with both fields empty only the username error appears.
        if (Common.isEmpty(mUsername.getText())) {
            mUsernameError.setText(getString(R.string.username_empty));
        } else {
            mUsernameError.setText("");

            if (Common.isEmpty(mPassword.getText())) {
                mPasswordError.setText(getString(R.string.password_empty));
            } else {
                mPasswordError.setText("");
                // The button stays disabled while the request is in flight, so repeated taps send
                // no extra requests. Failure enables it again; success leaves it disabled as the
                // app moves on.
                mSignIn.setClickable(false);
                sendSignInReq();
            }
        }
    }

    /**
     * 向后台发送登陆请求
     */
    private void sendSignInReq() {
        // A new adapter and service are built on every attempt, pointing at Global.HOST.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.HOST).build();
        UserService service = restAdapter.create(UserService.class);

        Sign.In signIn = new Sign.In();

        Device d = new Device();
        d.udid = udid;
        // The source is read from the app metadata entry "InstallChannel".
        d.source = Common.getMetadata(mContext, "InstallChannel");

        signIn.setDevice(d);
        signIn.setUsername(mUsername.getText().toString());
        // The typed password goes through Authority.encryptPassword, and only that result is put
        // in the request.
        signIn.setPassword(Authority.encryptPassword(mPassword.getText().toString()));

        Callback<User.WrapUser> callback = new Callback<User.WrapUser>() {
            @Override
            public void success(User.WrapUser wu, Response response) {
                // The token comes from the response headers, not the body, and is stored with the
                // user before the next screen starts.
                PrefHelper.saveAuthority(mContext, wu.user,
                        Authority.getAuthenticationToken(response.getHeaders()));
                Intent intent = new Intent(mContext, PresentActivity.class);
                // The signed-in user goes to PresentActivity as Gson JSON under the "current_user"
                // extra.
                intent.putExtra("current_user", new Gson().toJson(wu.user));
                mContext.startActivity(intent);
            }

            @Override
            public void failure(RetrofitError error) {
                Common.showErrorTips(mContext, error);
                mSignIn.setClickable(true);
            }
        };
        // The call returns at once; Retrofit runs the callback later on the Android main thread,
        // which is why it may touch mSignIn.
        service.SignIn(signIn, callback);
    }
}
