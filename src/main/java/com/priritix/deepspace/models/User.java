/*
 * Account record used in both directions. It carries the profile data the server returns and the
 * credential fields that setters fill before sign-up, sign-in or profile updates. WrapUser, Init
 * and Binding nest it in the object shapes that requests and replies use.
 */
package com.priritix.deepspace.models;

import org.json.JSONObject;

public class User {

    public String id;
    public String username;
    public String email;
    public String password;
    public String password_confirmation;
    public String nickname;
    public String avatar_url;
    public String background_url;
    public String cave;
    public Integer remain_live_number;
    public Boolean is_binding_weixin;
    public Boolean is_binding_weibo;
    public Boolean confirmed_email;
    public Boolean has_password;
    public String expiration_time_in_words;
    public String tasted_at;
    public String mobile;
    public String verification_code;
    public String old_password;
    public String put_policy;
    public String vip_started_at;
    public String vip_ended_at;
    public Integer offline_radios_count_limit;
    public Boolean is_vip;
    /**
     * Starts at 0 so that isVisitor can unbox it even when nothing has set it.
     */
    public Integer device_id = 0;
    public String mark;
    /**
     * An org.json JSONObject, unlike the Gson JsonElement used for Radio's ext.
     */
    public JSONObject ext;
    public String hex;

    /**
     * Any positive device_id marks a visitor: 0 or -1 gives false, 5 gives true.
     */
    public boolean isVisitor() {
        return device_id > 0;
    }

    public void setEmail(String e) { email = e; }
    public void setMark(String mark) { this.mark = mark; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public void setPassword(String password) { this.password = password; }
    public void setPasswordConfirmation(String pc) { password_confirmation = pc; }
    public void setUsername(String u) { username = u; }
    public void setVerificationCode(String code) { verification_code = code; }

    public static class WrapUser {
        public User user;
    }

    /**
     * Pairs the current AppVersion with the user in one reply.
     */
    public static class Init {
        public AppVersion app_version;
        public User user;
    }

    /**
     * Binding is the body that UserApi.update sends.
     */
    public static class Binding {
        public User user;
    }
}
