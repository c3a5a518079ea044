/*
 * Request bodies for sign-in and account calls, each pairing credentials with a Device. Custom and
 * ResetPassword are filled through their constructors, In through setters, and WB, WX and Up by
 * writing fields directly.
 */
package com.priritix.deepspace.models;

public class Sign {

    public static class Custom {
        public Device device;
        public Custom(Device d) { device = d; }
    }

    public static class ResetPassword {
        public User user;
        public ResetPassword(User u) { user = u; }
    }

    public static class WB {
        public String user_id;
        public String access_token;
        public String openid;
        public Device device;
    }

    /**
     * WX is the body UserApi.bindWX sends and WB the one bindWB sends; their device must be set by
     * the caller, since neither class builds one.
     */
    public static class WX {
        public String user_id;
        public String code;
        public Device device;
    }

    public static class Up {
        public User user;
        public String user_id;
        public Device device;
    }

    public static class In {
        public String username;
        public String password;
        public Device device;

        public void setDevice(Device d) { device = d; }
        public void setUsername(String u) { username = u; }
        public void setPassword(String p) { password = p; }
    }
}
