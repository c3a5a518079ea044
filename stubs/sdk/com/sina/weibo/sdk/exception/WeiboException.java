// Stand-in for Sina Weibo's SDK (com.sina.weibo.sdk), not the SDK itself: only what the app uses.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
