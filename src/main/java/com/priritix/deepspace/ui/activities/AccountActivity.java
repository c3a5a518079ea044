/*
 * Shows the signed-in user's mobile, email, Weibo and Weixin bindings and starts the flow for any
 * that is missing. The profile is read from PrefHelper into mCurrentUser, and updateUi shows an
 * unbound row and makes this activity its click listener. onClick starts BindingActivity for a
 * result for mobile or email, a Weibo SSO login, or a Weixin auth request. Results come back
 * through onActivityResult, through AuthListener and then bindWb, or through onNewIntent, and each
 * of these refreshes the screen with updateUi. signOut asks the server first and clears local
 * state only once the server answers success.
 */
package com.priritix.deepspace.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.priritix.deepspace.R;
import com.priritix.deepspace.StartUpActivity;
import com.priritix.deepspace.account.UpdatePasswordActivity;
import com.priritix.deepspace.apis.UserApi;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.Sign;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Authority;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.service.UserService;
import com.priritix.deepspace.utils.PrefHelper;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     * Profile shown on screen; onActivityResult changes its email or mobile in memory, while
     * bindWb replaces the whole object with the one the server returns.
     */
    User mCurrentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(3.6f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The profile is read here and again in onNewIntent. Other changes arrive through
        // onActivityResult or bindWb, and both of these call updateUi again.
        mCurrentUser = PrefHelper.getUserProfile(this);
        updateUi();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // WXEntryActivity brings this screen back after a Weixin binding, with the new profile saved.
        mCurrentUser = PrefHelper.getUserProfile(this);
        updateUi();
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

    @Override
    public void onClick(View v) {
        // Built before the switch but used only by the mobile and email branches.
        Intent intent = new Intent(this, BindingActivity.class);
        switch (v.getId()) {
            case R.id.mobile_direction:
                intent.putExtra(BindingActivity.BINDING_TITLE, getString(R.string.binding_mobile));
                intent.putExtra(BindingActivity.BINDING_TYPE, BindingActivity.MOBILE);
                // The mobile request uses requestCode MOBILE (1), while email below uses
                // EMAIL (0). onActivityResult tells them apart by these codes, so they must stay
                // distinct.
                startActivityForResult(intent, BindingActivity.MOBILE);
                break;
            case R.id.email_direction:
                intent.putExtra(BindingActivity.BINDING_TITLE, getString(R.string.binding_email));
                intent.putExtra(BindingActivity.BINDING_TYPE, BindingActivity.EMAIL);
                startActivityForResult(intent, BindingActivity.EMAIL);
                break;
            case R.id.wb_direction:
                // The handler is kept in a field so onActivityResult can hand it the SSO result;
                // each tap replaces any earlier handler.
                mSsoHandler = new SsoHandler(this, new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
                        "https://api.weibo.com/oauth2/default.html",
                        "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
                mSsoHandler.authorize(new AuthListener());
                break;
            case R.id.wx_direction:
                // Created on the first Weixin tap and reused on later ones.
                if (mWeixinAPI == null) {
                    mWeixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
                }
                // Without the Weixin app installed a tip is shown and no request is sent.
                if (!mWeixinAPI.isWXAppInstalled()) {
                    Common.showTips(this, getString(R.string.wx_not_install));
                } else {
                    // The app is registered before sendReq; the "wx_binding" state travels with
                    // the request, and the answer reaches this screen again through onNewIntent.
                    mWeixinAPI.registerApp("YOUR_WEIXIN_APP_ID");
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wx_binding";
                    mWeixinAPI.sendReq(req);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null data means nothing changes, not even the SSO callback; a BindingActivity closed by
        // back without setResult returns no data.
        if (data != null) {
            switch (requestCode) {
                // Request code 0 stores the email and 1 the mobile; any other code leaves both
                // fields as they are.
                case BindingActivity.EMAIL:
                    mCurrentUser.email = data.getStringExtra(BindingActivity.BINDING_VALUE);
                    break;
                case BindingActivity.MOBILE:
                    mCurrentUser.mobile = data.getStringExtra(BindingActivity.BINDING_VALUE);
                    break;
            }
            // Every request code is passed to the SSO handler once one exists, since only it knows
            // which results belong to it.
            if (mSsoHandler != null) {
                mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
            // Refreshes the rows so a newly bound mobile or email hides its row.
            updateUi();
        }
    }


    /**
     * Named with a capital letter so a layout click handler can reference it by this exact name.
     */
    public void UpdatePassword(View v) {
        startActivity(new Intent(this, UpdatePasswordActivity.class));
    }

    /**
     * Local sign-out and stopping the player happen only after the server answers success. On
     * failure the user stays signed in and the error is shown.
     */
    public void signOut(View v) {
        // A new adapter is built on each call, pointing at Global.HOST.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Global.HOST).build();
        Callback<Notice> cb = new Callback<Notice>() {
            @Override
            public void success(Notice n, Response response) {
                PrefHelper.signOut(AccountActivity.this);
                Intent i = new Intent(AccountActivity.this, StartUpActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so back from StartUpActivity
                // cannot return to this signed-out screen.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The player service is stopped before the start-up screen opens, so playback does
                // not outlive the session.
                stopService(new Intent(AccountActivity.this, PlayerService.class));
                startActivity(i);
            }

            @Override
            public void failure(RetrofitError e) {
                e.printStackTrace();
                Common.showErrorTips(AccountActivity.this, e);
            }
        };
        UserService service = restAdapter.create(UserService.class);
        // Sends the stored auth token and the device udid from Authority.
        service.SignOut(PrefHelper.getAuthenticationToken(this), Authority.getUdid(getContentResolver()), cb);
    }

    /**
     * For mobile and email the value text is set, and an empty value shows its row with this
     * activity as listener, while a set value hides the row. Weibo and Weixin work the same way on
     * their flags, and a bound account also writes the "binding" string into its value label. A
     * listener is attached only while its row is shown.
     */
    private void updateUi() {
        ((TextView) findViewById(R.id.mobile_value)).setText(mCurrentUser.mobile);
        if (Common.isEmpty(mCurrentUser.mobile)) {
            View v = findViewById(R.id.mobile_direction);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        } else {
            findViewById(R.id.mobile_direction).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.email_value)).setText(mCurrentUser.email);
        if (Common.isEmpty(mCurrentUser.email)) {
            View v = findViewById(R.id.email_direction);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        } else {
            findViewById(R.id.email_direction).setVisibility(View.GONE);
        }
        if (Common.isFalse(mCurrentUser.is_binding_weibo)) {
            View v = findViewById(R.id.wb_direction);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        } else {
            findViewById(R.id.wb_direction).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.wb_value)).setText(getString(R.string.binding));
        }
        if (Common.isFalse(mCurrentUser.is_binding_weixin)) {
            View v = findViewById(R.id.wx_direction);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        } else {
            findViewById(R.id.wx_direction).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.wx_value)).setText(getString(R.string.binding));
        }
    }

    /**
     * Sends the Weibo uid as openid with its access token; success replaces mCurrentUser with the
     * server's user, saves it and redraws, while failure shows the error and leaves the profile
     * unchanged.
     */
    private void bindWb(String uid, String accessToken) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Global.HOST).build();
        UserApi api = restAdapter.create(UserApi.class);
        Sign.WB wb = new Sign.WB();
        wb.openid = uid;
        wb.access_token = accessToken;
        Callback<User.WrapUser> callback = new Callback<User.WrapUser>() {
            @Override
            public void success(User.WrapUser wu, Response response) {
                mCurrentUser = wu.user;
                PrefHelper.saveAuthorityUser(AccountActivity.this, mCurrentUser);
                updateUi();
            }

            @Override
            public void failure(RetrofitError e) {
                Common.showErrorTips(AccountActivity.this, e);
            }
        };
        api.bindWB(PrefHelper.getAuthenticationToken(this), wb, callback);
    }

    private SsoHandler mSsoHandler;
    private IWXAPI mWeixinAPI;

    /**
     * 微博认证授权回调类。
     * 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用 {@link SsoHandler#authorizeCallBack} 后，
     * 该回调才会被执行。
     * 2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
     */
    private class AuthListener implements WeiboAuthListener {

        /**
         * A null or invalid token ends the flow with no request and no message to the user.
         */
        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken != null && accessToken.isSessionValid()) {
                bindWb(accessToken.getUid(), accessToken.getToken());
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // The exception message is shown as a short toast.
            e.printStackTrace();
            Toast.makeText(AccountActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            // Cancelling Weibo auth only shows a toast; the screen is not redrawn.
            Toast.makeText(AccountActivity.this, R.string.wb_auth_canceled, Toast.LENGTH_SHORT).show();
        }
    }
}
