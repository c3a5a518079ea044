/*
 * Holds app-wide constants: API hosts, SharedPreferences names and keys, acoustics quality values,
 * and sign-in settings for WeChat and Weibo. HOST and SEARCH_HOST are non-final, and Route reads
 * them every time it builds an adapter.
 */
package com.priritix.deepspace.providers;

public class Global {

    // Global variable
    public static String HOST = "https://api.radio.example";

    public static String SEARCH_HOST = "https://api.radio.example";

    // Avatar uploads (Qiniu)
    public static String UPLOAD_HOST = "https://upload.radio.example";

    public static String USER_PROFILE = "UserProfile";

    // Yufm Authentication-Token
    public final static String AUTHENTICATION_TOKEN_KEY = "AuthenticationToken";
    /**
     * Authority.getAuthenticationToken compares response header names against this same text.
     */
    public final static String AUTHENTICATION_TOKEN_VALUE = "X-Yufm-Authentication-Token";

    // 电波时钟
    public final static String RADIO_TIMER_KEY = "RadioTimerKey";
    public final static String RADIO_TIMER_VALUE = "RadioTimerValue";

    // Acoustics
    public final static int MODE_PRIVATE = 0x0000;
    public final static String ACOUSTICS_KEY = "acoustics_key";
    public final static String ACOUSTICS_VALUE = "acoustics_value";

    /**
     * These quality values match the method names in AudioParams; Common.getAcousticsValue falls
     * back to ACOUSTICS_HQ.
     */
    public final static String ACOUSTICS_HQ = "high";
    public final static String ACOUSTICS_SQ = "low";
    public final static String ACOUSTICS_MQ = "normal";

    public final static String ACOUSTICS_DEFAULT = ACOUSTICS_MQ;
    public final static String ACOUSTICS_AUTO =  "mini";

    /**
     * 微信注册
     */
    public static final String WX_SIGN_IN = "wx_sign_in";
    public static final String WX_BINDING = "wx_binding";


    /**
     * 微信参数
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * WEIBO参数
     */
    public static final String WB_APP_KEY = "YOUR_WB_APP_KEY";      // 应用的APP_KEY
    public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";    // 应用的回调页
    public static final String SCOPE ="email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";
    // 应用申请的高级权限
}
