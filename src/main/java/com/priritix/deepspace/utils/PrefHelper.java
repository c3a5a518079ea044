/*
 * Stores app settings and the signed-in session in one private SharedPreferences file. The
 * streaming and offline audio quality are plain strings that default to "high", and the two
 * animation flags start false and can only be set to true here. The session is a token string plus
 * the User serialized to JSON with Gson: saveAuthority writes both, saveAuthorityUser replaces
 * only the profile, signOut removes both, and isSignIn needs both keys present. Every write ends
 * with apply, so it is committed asynchronously.
 */
package com.priritix.deepspace.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.priritix.deepspace.models.User;

public class PrefHelper
{
    public static final String USER_PROFILE_VALUE = "user_profile";
    public static final String CURRENT_USER = "current_user";
    public static final String AUTHENTICATION_TOKEN_VALUE = "X-Yufm-Authentication-Token";

    public static final String INTRO_ANIM_STATE = "intro_anim_state";
    public static final String RED_HEART_MODE_ANIM_STATE = "red_heart_mode_anim_state";

    private static final String USER_PREFERENCES = "user_preferences";
    public static final String ACOUSTICS_KEY = "acoustics_key";
    public static final String ACOUSTICS_VALUE = "acoustics_value";
    public static final String OFFLINE_ACOUSTICS_VALUE = "offline_acoustics_value";

    public static String getAcoustics(Context context) {
        return getSharedPreferences(context).getString(ACOUSTICS_VALUE, "high");
    }

    public static void setAcoustics(Context context, String acoustics) {
        getEditor(context).putString(ACOUSTICS_VALUE, acoustics).apply();
    }

    public static String getOfflineAcoustics(Context context) {
        return getSharedPreferences(context).getString(OFFLINE_ACOUSTICS_VALUE, "high");
    }

    public static void setOfflineAcoustics(Context context, String offlineAcoustics) {
        getEditor(context).putString(OFFLINE_ACOUSTICS_VALUE, offlineAcoustics).apply();
    }

    /**
     *  Whether the introduction animation has already been shown.
     */
    public static Boolean getIntroAnimState(Context context){
        return getSharedPreferences(context).getBoolean(INTRO_ANIM_STATE, false);
    }
    /**
     * Takes no value: the flag can only be turned on, and nothing in this class clears it.
     */
    public static void setIntroAnimState(Context context) {
        getEditor(context).putBoolean(INTRO_ANIM_STATE, true).apply();
    }

    public static Boolean getRedHeartAnimModeState(Context context){
        return getSharedPreferences(context).getBoolean(RED_HEART_MODE_ANIM_STATE, false);
    }
    public static void setRedHeartAnimModeState(Context context){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(RED_HEART_MODE_ANIM_STATE, true);
        editor.apply();
    }

    public static User getUserProfile(Context context){
        SharedPreferences pre = getSharedPreferences(context);
        String value = pre.getString(USER_PROFILE_VALUE, "");
        // An empty string is the missing-profile default, so null means no stored user and Gson is
        // never handed an empty value.
        if(value.equals("")) return null;
        else {
            Gson gson = new Gson();
            return gson.fromJson(value, User.class);
        }
    }

    public static String getAuthenticationToken(Context context){
        SharedPreferences pre = getSharedPreferences(context);
        // Returns an empty string when no token is stored, whereas getUserProfile returns null in
        // that case.
        return pre.getString(AUTHENTICATION_TOKEN_VALUE, "");
    }


    public static void saveAuthority(Context context, User user, String authorityToken)
    {
        // Token and profile share one editor, so a single apply writes both together.
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(AUTHENTICATION_TOKEN_VALUE, authorityToken);

        Gson gson = new Gson();
        editor.putString(USER_PROFILE_VALUE, gson.toJson(user));
        editor.apply();
    }
    /**
     * Leaves the stored token as it is and replaces only the serialized profile.
     */
    public static void saveAuthorityUser(Context context, User user){
        SharedPreferences.Editor editor = getEditor(context);
        Gson gson = new Gson();
        editor.putString(USER_PROFILE_VALUE, gson.toJson(user));
        editor.apply();
    }

    public static void signOut(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(AUTHENTICATION_TOKEN_VALUE);
        editor.remove(USER_PROFILE_VALUE);
        editor.apply();
    }

    public static boolean isSignIn(Context context) {
        SharedPreferences pre = getSharedPreferences(context);
        // Checks only that the keys exist, so a stored empty token still counts as signed in.
        return pre.contains(AUTHENTICATION_TOKEN_VALUE) && pre.contains(USER_PROFILE_VALUE);
    }

    /**
     * Every getter and setter reads this same file, and MODE_PRIVATE limits it to this app.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor, and nothing is saved until the caller calls apply on it.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences pre = getSharedPreferences(context);
        return pre.edit();
    }
}
