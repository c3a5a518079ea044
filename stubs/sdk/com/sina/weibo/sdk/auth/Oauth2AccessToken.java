// Stand-in for Sina Weibo's SDK (com.sina.weibo.sdk), not the SDK itself: only what the app uses.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    public static final String KEY_UID = "uid";
    public static final String KEY_ACCESS_TOKEN = "access_token";

    private String mUid;
    private String mAccessToken;

    /**
     * Reads the "uid" and "access_token" values of an authorization result; null for no bundle.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) return null;
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.mUid = bundle.getString(KEY_UID);
        token.mAccessToken = bundle.getString(KEY_ACCESS_TOKEN);
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mAccessToken);
    }

    public String getUid() {
        return mUid;
    }

    public String getToken() {
        return mAccessToken;
    }
}
