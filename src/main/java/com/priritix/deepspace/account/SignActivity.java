/*
 * Hosts the sign-in flow in one container and swaps among the sign-in, register-code, sign-up,
 * password-code and reset-password fragments as each calls back through the listener interfaces it
 * implements. It starts on the register-code step when launched with ACTION_SIGN_UP and on sign-in
 * otherwise. Later steps are added on top with back-stack entries, so Back or the home button
 * walks back through them. Weibo sign-in authorizes through SsoHandler, whose result must be
 * forwarded from onActivityResult; a valid token then starts SignUpTask, which sends the uid and
 * token to the server and, on success, saves the returned user and opens PresentActivity.
 */
package com.priritix.deepspace.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.gson.Gson;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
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

public class SignActivity extends ActionBarActivity implements SignInFragment.RegisterCodeClickedListener,
        SignInFragment.ForgotPasswordListener,
        RegisterCodeFragment.SignUpClickedListener,
        RegisterCodeFragment.SignInClickedListener,
        ResetPasswordFragment.ResetPasswordCompletedListener,
        PasswordVerificationCodeFragment.ResetPasswordListener,
        SignInFragment.SignInThroughWBListener {

    /**
     * Intent actions; of the two, only ACTION_SIGN_UP is checked here, where it picks the first
     * fragment.
     */
    public static final String ACTION_SIGN_UP = "com.priritix.deepspace.ACTION_SIGN_UP";
    public static final String ACTION_SIGN_IN = "com.priritix.deepspace.ACTION_SIGN_IN";

    /**
     * Tags and back-stack names for the fragments added to sign_container.
     */
    private final static String SIGN_IN = "Sign_In";
    private final static String REGISTER_CODE = "Register_Code";
    private final static String VERIFICATION_CODE = "Verification_Code";
    private final static String SIGN_UP = "Sign_Up";
    private final static String RESET_PASSWORD = "reset_password";

    private FragmentManager mManager;
    private SignInFragment mSignIn;
    private RegisterCodeFragment mRegisterCode;
    private PasswordVerificationCodeFragment mVerificationCode;
    private SignUpFragment mSignUp;
    private ResetPasswordFragment mResetPassword;

    private SsoHandler mSsoHandler;
    private AuthInfo mAuthInfo;
    /**
     * Set when a Weibo token starts SignUpTask and cleared only when the server request fails.
     * Further authorization results are ignored while a request is pending, and also after one has
     * succeeded.
     */
    private Boolean mSigningInThroughWB = false;//防止多次点击

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign);

        // Fragments and mManager are set up only when the layout contains sign_container.
        if (findViewById(R.id.sign_container) != null) {
            mSignIn = new SignInFragment();
            mRegisterCode = new RegisterCodeFragment();
            mSignUp = new SignUpFragment();
            mVerificationCode = new PasswordVerificationCodeFragment();
            mResetPassword = new ResetPasswordFragment();

            mManager = getSupportFragmentManager();
            // On recreation the fragment manager restores the fragments itself, so none are added
            // again.
            if (savedInstanceState == null) {
                if(ACTION_SIGN_UP.equals(this.getIntent().getAction()))
                    mManager.beginTransaction().add(R.id.sign_container, mRegisterCode).commit();
                else
                    mManager.beginTransaction().add(R.id.sign_container, mSignIn).commit();
            }
        }

        ActionBar actionBar = getSupportActionBar();
        // Enabling home-as-up makes the action-bar arrow arrive in onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(3.6f);
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        // Runs on every stop, for example after SignUpTask opens PresentActivity, so once
        // PrefHelper reports a signed-in user this screen is removed instead of waiting behind.
        super.onStop();

        //已登录则关闭登录界面
        if(PrefHelper.isSignIn(this))
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The up arrow behaves like Back: it pops one fragment step, or closes the activity
            // when the back stack is empty.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRegisterCodeClicked() {
        // Added over sign-in instead of replacing it, with a back-stack entry, so popping shows
        // the sign-in screen still beneath.
        mManager.beginTransaction().add(R.id.sign_container, mRegisterCode, REGISTER_CODE).
                addToBackStack(REGISTER_CODE).commit();
    }

    @Override
    public void OnSignInClicked() {
        // Undoes the latest back-stack entry; for a register-code step added over sign-in, this
        // brings sign-in back.
        mManager.popBackStack();
    }

    //点击下一步回调
    @Override
    public void onSignUpClicked(String mobileOrEmail) {
        Bundle bundle = new Bundle();
        // SignUpFragment reads the mobile or email under its KEY.
        bundle.putString(SignUpFragment.KEY, mobileOrEmail);
        // The same SignUpFragment instance gets new arguments each time before it is added.
        mSignUp.setArguments(bundle);
        mManager.beginTransaction().add(R.id.sign_container, mSignUp, SIGN_UP).
                addToBackStack(SIGN_UP).commit();
    }

    @Override
    public void onForgotPasswordClicked() {
        // This entry has no back-stack name, unlike the register-code and sign-up steps.
        mManager.beginTransaction().add(R.id.sign_container, mVerificationCode, VERIFICATION_CODE).
                addToBackStack(null).commit();
    }

    @Override
    public void onResetPasswordClicked(String mobile, String verificationCode) {
        Bundle bundle = new Bundle();
        bundle.putString(ResetPasswordFragment.KEY, mobile);
        bundle.putString(ResetPasswordFragment.VERIFICATION_CODE, verificationCode);
        mResetPassword.setArguments(bundle);
        FragmentTransaction fragmentTransaction = mManager.beginTransaction();
        // Added to the back stack with a null name, so Back from this step returns to the code step.
        fragmentTransaction.add(R.id.sign_container, mResetPassword, RESET_PASSWORD).addToBackStack(null).commit();
    }

    @Override
    public void onResetPasswordCompleted() {
        // The code and reset steps leave the back stack, so Back from sign-in finishes the activity.
        mManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Replace removes every fragment still in the container before adding sign-in.
        mManager.beginTransaction().replace(R.id.sign_container, mSignIn).commit();
    }

    @Override
    public void signInThroughWB() {
        // 创建授权认证信息
        mAuthInfo = new AuthInfo(this, "YOUR_WB_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        // The handler is kept in a field because onActivityResult must pass the SSO result back to
        // it.
        mSsoHandler = new SsoHandler(this, mAuthInfo);
        // AuthListener gets the outcome: a token bundle, an error, or a cancel.
        mSsoHandler.authorize(new AuthListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            // A request starts only for a parsed token the SDK reports as session-valid, and only
            // while no Weibo sign-up is in flight. Any other result is dropped without a message.
            if (accessToken != null && accessToken.isSessionValid() && !mSigningInThroughWB) {
                mSigningInThroughWB = true;
                // The uid becomes args[0] and the token args[1] in SignUpTask.
                new SignUpTask().execute(accessToken.getUid(),accessToken.getToken());
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            e.printStackTrace();
            // The SDK's error message is shown as a short toast.
            Toast.makeText(SignActivity.this,
                    e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(SignActivity.this,
                    R.string.wb_auth_canceled, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * doInBackground only builds the request and hands it to Retrofit's callback-style call, then
     * returns null at once. The outcome arrives in the callback, so the Long result carries
     * nothing.
     */
    private class SignUpTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... args)  {
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Global.HOST).build();
            UserService service = restAdapter.create(UserService.class);

            Device d = new Device();
            // The device record carries this device's udid and the InstallChannel value read from
            // the app's metadata.
            d.udid = Authority.getUdid(getContentResolver());
            d.source = Common.getMetadata(SignActivity.this, "InstallChannel");

            final Sign.WB signUp = new Sign.WB();
            signUp.openid = args[0];
            signUp.access_token = args[1];
            signUp.device = d;

            //如果当前设备已经注册过账户
            //把现有的用户id加入到signUp中
            User u = PrefHelper.getUserProfile(SignActivity.this);
            // A stored profile links this Weibo sign-up to the existing user only when its
            // device_id is positive. With no stored profile, or a device_id of 0, user_id is left
            // unset.
            if(u != null) {
                if(u.device_id > 0) {
                    signUp.user_id = u.id;
                }
            }

            Callback<User.WrapUser> callback = new Callback<User.WrapUser>() {
                @Override
                public void success(User.WrapUser wrapUser, Response response) {
                    // The authentication token is read from the response headers, not the body,
                    // and saved with the user before PresentActivity starts.
                    PrefHelper.saveAuthority(SignActivity.this,
                            wrapUser.user, Authority.getAuthenticationToken(response.getHeaders()));
                    Intent intent = new Intent(SignActivity.this, PresentActivity.class);
                    // The user is passed to PresentActivity as Gson JSON under "current_user".
                    intent.putExtra("current_user", new Gson().toJson(wrapUser.user));
                    SignActivity.this.startActivity(intent);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Clearing the flag lets the next Weibo authorization start a new request.
                    mSigningInThroughWB = false;
                    Common.showErrorTips(SignActivity.this, retrofitError);
                }
            };

            service.SignUpThroughWB(signUp, callback);
            return null;
        }
    }
}
