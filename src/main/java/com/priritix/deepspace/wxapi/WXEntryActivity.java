/*
 * Receives the result of a WeChat authorization and acts on it according to the state string sent
 * with the request. On success, state "wx_sign_in" posts the code with device details, saves the
 * returned user and the token from the response headers, then opens PresentActivity. State
 * "wx_binding" posts the code with the stored token, saves only the user and returns to
 * AccountActivity. Failures show an error tip. A non-zero error code or a missing state closes the
 * activity, and it also finishes whenever it stops.
 */
package com.priritix.deepspace.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.priritix.deepspace.PresentActivity;
import com.priritix.deepspace.R;
import com.priritix.deepspace.apis.UserApi;
import com.priritix.deepspace.models.Device;
import com.priritix.deepspace.models.Sign;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Authority;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.service.UserService;
import com.priritix.deepspace.ui.activities.AccountActivity;
import com.priritix.deepspace.utils.PrefHelper;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WXEntryActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);

        handleIntent(getIntent());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing on stop keeps this activity out of the back stack once another screen covers
        // it.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance gets later results here instead of through onCreate, so both paths
        // share handleIntent.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent)
    {
        SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());
        // errCode 0 means the authorization succeeded
        if(resp.errCode == 0 && resp.state != null) {
            // An unknown state matches no case and leaves the activity open until it stops.
            switch (resp.state) {
                case "wx_sign_in": {
                    signUp(resp.code);
                    break;
                }
                case "wx_binding": {
                    binding(resp.code);
                    break;
                }
            }
        }
        else{
            finish();
        }
    }

    private void signUp(String code)
    {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.HOST)
                .build();

        UserService service = restAdapter.create(UserService.class);

        Device d = new Device();
        d.source = Common.getMetadata(this, "InstallChannel");
        d.udid = Authority.getUdid(getContentResolver());

        Sign.WX signUp = new Sign.WX();
        signUp.code = code;
        signUp.device = d;
        User u = PrefHelper.getUserProfile(WXEntryActivity.this);
        // Only a stored profile with a positive device_id supplies its id; otherwise user_id stays
        // unset.
        if(u != null && u.device_id > 0){
            signUp.user_id = u.id;
        }

        Callback<User.WrapUser> callback = new Callback<User.WrapUser>() {
            @Override
            public void success(User.WrapUser wu, Response response) {
                // The token is read from the response headers, not the body, and is saved with the
                // user in one apply.
                PrefHelper.saveAuthority(WXEntryActivity.this, wu.user, Authority.getAuthenticationToken(response.getHeaders()));
                Intent intent = new Intent(WXEntryActivity.this, PresentActivity.class);
                // This path does not call finish; the onStop override closes the activity once
                // PresentActivity covers it.
                startActivity(intent);
            }

            @Override
            public void failure(RetrofitError e) {
                // After a failure the activity stays open until it stops.
                Common.showErrorTips(WXEntryActivity.this, e);
            }
        };

        service.SignUpThroughWX(signUp, callback);
    }

    private void binding(String code)
    {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.HOST)
                .build();

        UserApi api = restAdapter.create(UserApi.class);

        Sign.WX wx = new Sign.WX();
        wx.code = code;

        Callback<User.WrapUser> callback = new Callback<User.WrapUser>() {
            @Override
            public void success(User.WrapUser wu, Response response) {
                PrefHelper.saveAuthorityUser(WXEntryActivity.this, wu.user);
                Intent intent = new Intent(WXEntryActivity.this, AccountActivity.class);
                // REORDER_TO_FRONT brings an existing AccountActivity forward instead of stacking
                // a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                WXEntryActivity.this.finish();
            }

            @Override
            public void failure(RetrofitError e) {
                Common.showErrorTips(WXEntryActivity.this, e);
            }
        };

        // Binding sends the stored token, so it depends on an earlier sign-in; with no token an
        // empty string is sent.
        api.bindWX(PrefHelper.getAuthenticationToken(WXEntryActivity.this), wx, callback);
    }
}
