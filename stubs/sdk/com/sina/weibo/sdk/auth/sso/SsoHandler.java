// Stand-in for Sina Weibo's SDK (com.sina.weibo.sdk), not the SDK itself: only what the app uses.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.Random;
import java.util.UUID;

/**
 * The stand-in grants every authorization itself: authorize() completes on the main looper with
 * a uid and an access token it makes up. No Weibo screen is started, so no result comes back
 * through onActivityResult and authorizeCallBack has nothing to do.
 */
public class SsoHandler {

    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        // Weibo uids are numeric: ten digits, the first not 0.
        values.putString(Oauth2AccessToken.KEY_UID,
                String.valueOf(1000000000L + (long) (new Random().nextDouble() * 9000000000L)));
        values.putString(Oauth2AccessToken.KEY_ACCESS_TOKEN, UUID.randomUUID().toString().replace("-", ""));
        // Only onComplete is ever called here; the Weibo SDK also calls onCancel or
        // onWeiboException when the user cancels or authorization fails.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
