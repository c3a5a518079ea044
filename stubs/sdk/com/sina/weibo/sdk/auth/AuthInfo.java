// Stand-in for Sina Weibo's SDK (com.sina.weibo.sdk), not the SDK itself: only what the app uses.
package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * App key, redirect url and scope only matter to the real Weibo service; the stand-in's
 * SsoHandler does not read them.
 */
public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
