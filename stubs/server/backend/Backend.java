/*
 * Stands in for the app's own backend (Global.HOST / Global.SEARCH_HOST) and for Qiniu's form upload
 * (Global.UPLOAD_HOST), which can't be had. A small working server on the JDK's com.sun.net.httpserver
 * and Gson, run in the same process by the tests and the start: the contract is read off the client,
 * the catalog (channels, labels, radios, tracks, gene subjects) comes from
 * data.json beside this file, and the audio and images it hands out are placeholders it makes itself
 * (a short silent WAV, solid-colour PNGs). No SMS, mail or outside host: verification codes are read
 * through lastCode().
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Backend implements HttpHandler {

    public static final String TOKEN_HEADER = "X-Yufm-Authentication-Token";
    /** Length of the silent audio every track URL serves, also sent as Track.duration. */
    public static final int MEDIA_MS = 2000;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    // ---- what the server holds; public fields so tests can read (and set up) them ----

    public static class User {
        public String id, username, email, mobile, udid, tasted_at, avatar_url, background_url, put_policy;
        /** MD5 hex as the app sends it; null for visitors and Weibo/WeChat users until they set one. */
        public String password;
        /** Weibo openid / WeChat identity bound to this user, or null. */
        public String weibo, weixin;
        /** 0 for registered users, > 0 for anonymous (visitor) users. */
        public int device_id;
        public boolean is_vip;
        public int offline_radios_count_limit = 5;
    }

    public static class Radio {
        public String id, name, description, owner, color, created_at, remix_of;
        public List<String> tracks = new ArrayList<String>();
        /** Cities it is meant for in the now-playing list; empty = everywhere. */
        public List<String> cities = new ArrayList<String>();
        /** Ids of the users who like it. */
        public Set<String> likers = new LinkedHashSet<String>();
        public int can_remix = 1, forks_count;
    }

    public static class Track {
        public String id, n, atn, color;
    }

    public static class Offline {
        public String id, radio_id, uid;
    }

    static class Channel { String id, name, color; List<String> labels; }
    static class Label { String id, name, color; List<String> radios; }
    static class Gene { int id; String tid, color; }
    static class Data {
        List<User> users; List<Channel> channels; List<Label> labels; List<Radio> radios; List<Track> tracks;
        List<Gene> gene; Map<String, List<Track>> imports;
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[20];
    private final Data data;

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Radio> radios = new LinkedHashMap<String, Radio>();
    private final Map<String, Track> tracks = new LinkedHashMap<String, Track>();
    private final List<String> catalog = new ArrayList<String>();                    // radios of the data file
    private final Map<String, String> tokens = new HashMap<String, String>();        // token -> uid
    private final Map<String, List<String>> lists = new HashMap<String, List<String>>(); // uid -> own, remixed and liked radios
    private final Map<String, Set<String>> trackLikes = new HashMap<String, Set<String>>();
    private final Map<String, Map<String, Integer>> answers = new HashMap<String, Map<String, Integer>>();
    private final List<Offline> offlines = new ArrayList<Offline>();
    private final Map<String, String> codes = new HashMap<String, String>();         // "register:<mobile>" -> code
    private final Set<String> verified = new HashSet<String>();
    private final Map<String, String> lastCodes = new HashMap<String, String>();     // mobile or email -> code
    private final Map<String, int[]> matches = new HashMap<String, int[]>();         // "<uid>:<type>" -> {match, error}
    private final Map<String, String> bitrates = new HashMap<String, String>();
    private final Map<String, String> offlineBitrates = new HashMap<String, String>();
    private final Map<String, Integer> cursors = new HashMap<String, Integer>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<String, Map<String, String>>();
    private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
    private final byte[] wav = wav();

    private String appVersion = "0.9.6", downloadUrl;
    private boolean critical;
    private int failStatus;
    private String failPath, lastError;
    private int seq, deviceSeq;

    // ---- public API ----

    /** Listens on a free loopback port. */
    public static Backend start() throws IOException {
        Backend b = new Backend();
        b.server.start();
        return b;
    }

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this);
        server.setExecutor(pool);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        downloadUrl = base + "/download";
        random.nextBytes(secret);
        Reader in = new InputStreamReader(Backend.class.getResourceAsStream("data.json"), UTF8);
        try {
            data = gson.fromJson(in, Data.class);
        } finally {
            in.close();
        }
        for (User u : data.users) {
            users.put(u.id, u);
            setUp(u);
        }
        for (Track t : data.tracks) tracks.put(t.id, t);
        for (Radio r : data.radios) {
            r.created_at = now();
            radios.put(r.id, r);
            catalog.add(r.id);
            list(r.owner).add(r.id);
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;", for Global.HOST, SEARCH_HOST and UPLOAD_HOST. */
    public String url() { return base; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The next /v1/ request (whose path starts with path, if given) answers status with a Notice error. */
    public synchronized void failNext(int status) { failNext(null, status); }
    public synchronized void failNext(String path, int status) { failPath = path; failStatus = status; }

    /** What init returns as app_version; version null leaves it out; downloadUrl null keeps the server's page. */
    public synchronized void setAppVersion(String version, boolean critical, String downloadUrl) {
        this.appVersion = version;
        this.critical = critical;
        this.downloadUrl = downloadUrl == null ? base + "/download" : downloadUrl;
    }

    /** Test set-up: a registered user with a plain-text password (stored as the app's MD5). */
    public synchronized User register(String username, String email, String mobile, String password) {
        User u = newUser();
        u.username = username;
        u.email = email;
        u.mobile = mobile;
        u.password = password == null ? null : md5(password);
        return u;
    }

    /** Test set-up: a fresh token for that user, as sign in would give. */
    public synchronized String newToken(String uid) { return issue(users.get(uid)); }

    public synchronized User user(String id) { return users.get(id); }
    /** A registered user by username, email or mobile. */
    public synchronized User findUser(String login) { return byLogin(login); }
    public synchronized User userOfToken(String token) { return token == null ? null : users.get(tokens.get(token)); }
    public synchronized List<User> users() { return new ArrayList<User>(users.values()); }

    public synchronized Radio radio(String id) { return radios.get(id); }
    /** The radios a user's list shows (own, remixed, liked), in list order. */
    public synchronized List<Radio> radiosOf(String uid) {
        List<Radio> out = new ArrayList<Radio>();
        for (String id : list(uid)) out.add(radios.get(id));
        return out;
    }
    public synchronized Set<String> likedTracks(String uid) { return new LinkedHashSet<String>(likes(uid)); }
    /** Gene answers: track id -> choise (1 up, 2 down). */
    public synchronized Map<String, Integer> geneAnswers(String uid) { return new LinkedHashMap<String, Integer>(answers(uid)); }
    public synchronized List<Offline> offlines(String uid) {
        List<Offline> out = new ArrayList<Offline>();
        for (Offline o : offlines) if (o.uid.equals(uid)) out.add(o);
        return out;
    }
    /** Each feedback's form: email, subject, message. */
    public synchronized List<Map<String, String>> feedbacks() { return new ArrayList<Map<String, String>>(feedbacks); }
    /** Each /v1/genius/next report's form: uid, radioid, trackid, percentage, auto. */
    public synchronized List<Map<String, String>> nextReports() { return new ArrayList<Map<String, String>>(reports); }
    /** The last verification code (or email reset token) issued for that mobile number (or email). */
    public synchronized String lastCode(String mobileOrEmail) { return lastCodes.get(mobileOrEmail); }
    /** The bitrate of that uid's last track request (play, personal, favorite). */
    public synchronized String lastBitrate(String uid) { return bitrates.get(uid); }
    /** The bitrate of that uid's last offline track request. */
    public synchronized String lastOfflineBitrate(String uid) { return offlineBitrates.get(uid); }
    /** Query and form fields of the last request to that /v1/ path. */
    public synchronized Map<String, String> lastParams(String path) { return lastParams.get(path); }
    /** The error text of the last error reply to a /v1/ request. */
    public synchronized String lastError() { return lastError; }
    /** Migration state of a user for type 1 (douban) or 2 (jing): {matchCount, errorCount}, live. */
    public synchronized int[] match(String uid, int type) {
        int[] m = matches.get(uid + ":" + type);
        if (m == null) matches.put(uid + ":" + type, m = new int[2]);
        return m;
    }

    public static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    static class Fail extends Exception {
        final int status;
        Fail(int status, String error) { super(error); this.status = status; }
    }

    static class Req {
        String method, path, token, type, range, text, outToken;
        boolean badJson;
        Map<String, String> f = new LinkedHashMap<String, String>();
        JsonObject json = new JsonObject();
        byte[] body;
        String f(String k) {
            String v = f.get(k);
            return v == null || v.isEmpty() ? null : v;
        }
    }

    static class Reply {
        int status;
        String type;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<String, String>();
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Req q = new Req();
            q.method = ex.getRequestMethod();
            q.path = ex.getRequestURI().getPath();
            q.token = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
            q.type = ex.getRequestHeaders().getFirst("Content-Type");
            q.range = ex.getRequestHeaders().getFirst("Range");
            q.body = readAll(ex.getRequestBody());
            q.text = new String(q.body, UTF8);
            parseForm(ex.getRequestURI().getRawQuery(), q.f);
            if (q.type != null && q.type.contains("x-www-form-urlencoded")) parseForm(q.text, q.f);
            try {
                if (q.type != null && q.type.contains("json") && q.text.trim().startsWith("{"))
                    q.json = new JsonParser().parse(q.text).getAsJsonObject();
            } catch (RuntimeException e) {
                q.badJson = true;
            }
            Reply r;
            synchronized (this) {
                r = dispatch(q);
            }
            for (Map.Entry<String, String> h : r.headers.entrySet())
                exactHeader(ex.getResponseHeaders(), h.getKey(), h.getValue());
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) ex.getResponseBody().write(r.body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private Reply dispatch(Req q) {
        try {
            if (q.path.startsWith("/v1/")) {
                lastParams.put(q.path, q.f);
                if (failStatus != 0 && (failPath == null || q.path.startsWith(failPath))) {
                    int s = failStatus;
                    failStatus = 0;
                    throw new Fail(s, "服务器开小差了，请稍后再试");
                }
                need(!q.badJson, 400, "请求格式错误");
                Reply r = json(200, api(q));
                if (q.outToken != null) r.headers.put(TOKEN_HEADER, q.outToken);
                return r;
            }
            return other(q);
        } catch (Fail e) {
            if (q.path.startsWith("/v1/")) lastError = e.getMessage();
            return json(e.status, map("status", "error", "error", e.getMessage(), "message", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            lastError = "服务器内部错误";
            return json(500, map("status", "error", "error", lastError, "message", String.valueOf(e)));
        }
    }

    private Object api(Req q) throws Fail {
        String k = q.method + " " + q.path;
        switch (k) {
            case "POST /v1/init": return init(q);
            case "POST /v1/users/anonymize": return anonymize(q);
            case "POST /v1/users/sign_up": return signUp(q);
            case "POST /v1/users/sign_in": return signIn(q);
            case "DELETE /v1/users/sign_out":
                tokens.remove(q.token);     // also fine when the token is already gone
                return notice("已退出");
            case "POST /v1/third_parties/weibo": return thirdParty(q, true);
            case "POST /v1/third_parties/weixin": return thirdParty(q, false);
            case "POST /v1/users/weibo": return bind(q, true);
            case "POST /v1/users/weixin": return bind(q, false);
            case "PUT /v1/users": return update(q);
            case "PUT /v1/users/update_password": return updatePassword(q);
            case "POST /v1/users/send_register_verification_code": return sendCode(q, "register");
            case "POST /v1/users/verify_verification_code": return verifyCode(q, "register");
            case "POST /v1/users/send_reset_password_verification_code": return sendCode(q, "reset");
            case "POST /v1/users/verify_reset_password_verification_code": return verifyCode(q, "reset");
            case "POST /v1/users/reset_password_through_mobile": return resetPassword(q);
            case "POST /v1/users/send_email_reset_password_token": return emailReset(q);
            case "POST /v1/users/diff_offline_radios": return diffOffline(q);
            case "POST /v1/genius/now": return nowPlaying(q);
            case "POST /v1/genius/play2":
            case "POST /v1/genius/play": return tracks(q, "play");
            case "POST /v1/genius/radio/personal2":
            case "POST /v1/genius/radio/personal": return tracks(q, "personal");
            case "POST /v1/genius/favorite": return tracks(q, "favorite");
            case "POST /v1/genius/like": return likeTrack(q);
            case "POST /v1/genius/next":
                reports.add(new LinkedHashMap<String, String>(q.f));
                return map();
            case "GET /v1/genius/music/subjects": return subjects();
            case "POST /v1/genius/music/save": return saveGene(q);
            case "POST /v1/genius/explore": return explore();
            case "POST /v1/genius/label": return labels(q);
            case "POST /v1/genius/label/radios": return labelRadios(q);
            case "POST /v1/genius/match": {
                int[] m = match(authed(q).id, parseInt(q.f("type"), 0));
                return map("matchCount", m[0], "errorCount", m[1]);
            }
            case "POST /v1/genius/offline": return offlineTracks(q);
            case "POST /v1/feedbacks": return feedback(q);
        }
        String[] g;
        if ((g = groups(k, "GET /v1/users/([^/]+)/radios")) != null) return userRadios(q, g[1]);
        if ((g = groups(k, "GET /v1/users/([^/]+)/offline_radios")) != null) return offlineRadios(q, g[1]);
        if ((g = groups(k, "GET /v1/radios/([^/]+)")) != null) return map("radio", radio(find(g[1]), viewer(q)));
        if ((g = groups(k, "DELETE /v1/radios/([^/]+)")) != null) return deleteRadio(q, g[1]);
        if ((g = groups(k, "POST /v1/radios/([^/]+)/toggle_like")) != null) return likeRadio(q, g[1]);
        if ((g = groups(k, "POST /v1/radios/([^/]+)/tmp_remix")) != null) return remix(q, g[1]);
        if ((g = groups(k, "POST /v1/radios/([^/]+)/offline")) != null) return requestOffline(q, g[1]);
        if ((g = groups(k, "DELETE /v1/radios/([^/]+)/radio_offlines")) != null) return deleteOffline(q, g[1]);
        throw new Fail(404, "没有这个接口");
    }

    // ---- users ----

    private Object init(Req q) {
        User u = userOfToken(q.token);
        if (u != null) q.outToken = q.token;
        else u = anonymous(str(obj(q.json, "device"), "udid"));
        Map<String, Object> r = map("user", u == null ? null : full(u));
        if (appVersion != null)
            r.put("app_version", map("version", appVersion, "critical", critical, "download_url", downloadUrl));
        return r;
    }

    private Object anonymize(Req q) throws Fail {
        String udid = str(obj(q.json, "device"), "udid");
        need(udid != null, 422, "缺少设备标识");
        User u = anonymous(udid);
        if (u == null) {
            u = newUser();
            u.udid = udid;
            u.device_id = ++deviceSeq;
        }
        return map("user", full(u));
    }

    private Object signUp(Req q) throws Fail {
        JsonObject ju = obj(q.json, "user");
        String name = str(ju, "username"), pw = str(ju, "password"), email = str(ju, "email"), mobile = str(ju, "mobile");
        need(name != null, 422, "用户名不能为空");
        need(pw != null, 422, "密码不能为空");
        need(pw.equals(str(ju, "password_confirmation")), 422, "两次输入的密码不一致");
        need(email != null || mobile != null, 422, "请填写邮箱或手机号");
        if (email != null) need(validEmail(email), 422, "邮箱格式不正确");
        if (mobile != null) need(verified.contains("register:" + mobile), 422, "手机号还没有通过验证");
        checkFree(null, name, email, mobile);
        User u = users.get(str(q.json, "user_id"));
        if (u == null || u.device_id == 0) u = newUser();    // a visitor's account is kept and upgraded
        u.username = name;
        u.email = email;
        u.mobile = mobile;
        u.password = pw;
        u.device_id = 0;
        if (u.udid == null) u.udid = str(obj(q.json, "device"), "udid");
        codes.remove("register:" + mobile);
        verified.remove("register:" + mobile);
        q.outToken = issue(u);
        return map("user", full(u));
    }

    private Object signIn(Req q) throws Fail {
        User u = byLogin(str(q.json, "username"));
        need(u != null && u.password != null && u.password.equals(str(q.json, "password")), 403, "用户名或密码错误");
        q.outToken = issue(u);
        return map("user", full(u));
    }

    /** Weibo sends openid + access_token, WeChat a code; either names the outside account. */
    private Object thirdParty(Req q, boolean weibo) throws Fail {
        String id = str(q.json, weibo ? "openid" : "code");
        need(id != null && (!weibo || str(q.json, "access_token") != null), 422, weibo ? "微博授权失败" : "微信授权失败");
        User u = null;
        for (User x : users.values()) if (id.equals(weibo ? x.weibo : x.weixin)) u = x;
        if (u == null) {
            u = users.get(str(q.json, "user_id"));
            if (u == null || u.device_id == 0) u = newUser();
            u.device_id = 0;
            u.username = freeName((weibo ? "微博用户" : "微信用户") + (id.length() > 6 ? id.substring(id.length() - 6) : id));
            if (weibo) u.weibo = id;
            else u.weixin = id;
            if (u.udid == null) u.udid = str(obj(q.json, "device"), "udid");
        }
        q.outToken = issue(u);
        return map("user", full(u));
    }

    private Object bind(Req q, boolean weibo) throws Fail {
        User me = authed(q);
        String id = str(q.json, weibo ? "openid" : "code");
        need(id != null, 422, weibo ? "微博授权失败" : "微信授权失败");
        for (User x : users.values())
            need(x == me || !id.equals(weibo ? x.weibo : x.weixin), 422, weibo ? "该微博已绑定其他账号" : "该微信已绑定其他账号");
        if (weibo) me.weibo = id;
        else me.weixin = id;
        return map("user", full(me));
    }

    private Object update(Req q) throws Fail {
        User me = authed(q);
        JsonObject ju = obj(q.json, "user");
        String name = str(ju, "username"), email = str(ju, "email"), mobile = str(ju, "mobile"), pw = str(ju, "password");
        if (email != null) need(validEmail(email), 422, "邮箱格式不正确");
        checkFree(me, name, email, mobile);
        if (pw != null) need(me.password == null, 422, "请在修改密码中更改密码");
        if (name != null) me.username = name;
        if (email != null) me.email = email;
        if (mobile != null) me.mobile = mobile;
        if (pw != null) me.password = pw;
        if (str(ju, "avatar_url") != null) me.avatar_url = str(ju, "avatar_url");
        if (str(ju, "background_url") != null) me.background_url = str(ju, "background_url");
        return map("user", full(me));
    }

    private Object updatePassword(Req q) throws Fail {
        User me = authed(q);
        JsonObject ju = obj(q.json, "user");
        if (me.password != null) need(me.password.equals(str(ju, "old_password")), 403, "原密码错误");
        setPassword(me, ju);
        return notice("密码已修改");
    }

    private void setPassword(User u, JsonObject ju) throws Fail {
        String pw = str(ju, "password");
        need(pw != null, 422, "密码不能为空");
        need(pw.equals(str(ju, "password_confirmation")), 422, "两次输入的密码不一致");
        u.password = pw;
    }

    private Object sendCode(Req q, String purpose) throws Fail {
        String m = q.f("mobile");
        need(m != null, 422, "手机号不能为空");
        if (purpose.equals("register")) need(byMobile(m) == null, 422, "该手机号已注册");
        else need(byMobile(m) != null, 404, "该手机号还没有注册");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose + ":" + m, code);
        verified.remove(purpose + ":" + m);
        lastCodes.put(m, code);
        return notice("验证码已发送");
    }

    private Object verifyCode(Req q, String purpose) throws Fail {
        String key = purpose + ":" + q.f("mobile"), code = q.f("verification_code");
        need(code != null && code.equals(codes.get(key)), 422, "验证码错误");
        verified.add(key);
        return notice("验证通过");
    }

    private Object resetPassword(Req q) throws Fail {
        JsonObject ju = obj(q.json, "user");
        String key = "reset:" + str(ju, "mobile"), code = str(ju, "verification_code");
        need(code != null && code.equals(codes.get(key)), 422, "验证码错误");
        User u = byMobile(str(ju, "mobile"));
        need(u != null, 404, "该手机号还没有注册");
        setPassword(u, ju);
        codes.remove(key);
        verified.remove(key);
        return notice("密码已重置");
    }

    private Object emailReset(Req q) throws Fail {
        String e = q.f("email");
        User u = byLogin(e);
        need(u != null && e.equalsIgnoreCase(u.email), 404, "该邮箱还没有注册");
        String t = hex(randomBytes(16));
        codes.put("email:" + e, t);
        lastCodes.put(e, t);
        return notice("重置密码的邮件已发送");
    }

    // ---- radios ----

    private Object nowPlaying(Req q) {
        User v = viewer(q);
        String city = q.f("city");
        List<Object> local = new ArrayList<Object>(), everywhere = new ArrayList<Object>();
        for (String id : catalog) {
            Radio r = radios.get(id);
            if (r.cities.isEmpty()) everywhere.add(radio(r, v));
            else for (String c : r.cities) {
                if (city != null && city.contains(c)) {
                    local.add(radio(r, v));
                    break;
                }
            }
        }
        local.addAll(everywhere);
        return map("total_count", local.size(), "current_page", 1, "per_page", local.size(), "radios", local);
    }

    private Object userRadios(Req q, String uid) throws Fail {
        User owner = users.get(uid);
        need(owner != null, 404, "没有这个用户");
        User v = userOfToken(q.token);
        List<String> ids = list(uid);
        int from = 0;
        if (q.f("start") != null) {
            int i = ids.indexOf(q.f("start"));
            from = i < 0 ? ids.size() : i + 1;
        }
        int to = Math.min(ids.size(), from + parseInt(q.f("per_page"), 8));
        List<Object> out = new ArrayList<Object>();
        for (String id : ids.subList(from, to)) out.add(radio(radios.get(id), v == null ? owner : v));
        return map("total", ids.size(), "radios", out);
    }

    private Object likeRadio(Req q, String id) throws Fail {
        User me = authed(q);
        Radio r = find(id);
        List<String> l = list(me.id);
        if (r.likers.remove(me.id)) {
            if (!me.id.equals(r.owner)) l.remove(r.id);
            return map("status", "unlike");
        }
        r.likers.add(me.id);
        if (!l.contains(r.id)) l.add(0, r.id);
        return map("status", "like");
    }

    private Object remix(Req q, String id) throws Fail {
        User me = authed(q);
        Radio src = find(id);
        need(src.can_remix == 1, 403, "这个电台不能混音");
        Radio r = new Radio();
        r.id = nextId("r", radios);
        r.name = src.name;
        r.description = src.description;
        r.owner = me.id;
        r.color = src.color;
        r.tracks = new ArrayList<String>(src.tracks);
        r.created_at = now();
        r.remix_of = src.id;
        radios.put(r.id, r);
        src.forks_count++;
        list(me.id).add(0, r.id);
        return notice("已混音到我的电台");
    }

    private Object deleteRadio(Req q, String id) throws Fail {
        User me = authed(q);
        Radio r = find(id);
        need(me.id.equals(r.owner), 403, "只能删除自己的电台");
        radios.remove(id);
        catalog.remove(id);
        for (List<String> l : lists.values()) l.remove(id);
        for (Iterator<Offline> it = offlines.iterator(); it.hasNext(); ) if (it.next().radio_id.equals(id)) it.remove();
        return notice("电台已删除");
    }

    // ---- tracks and gene ----

    private Object tracks(Req q, String mode) throws Fail {
        User v = viewer(q);
        if (q.f("bitrate") != null) bitrates.put(q.f("uid"), q.f("bitrate"));
        Radio r = q.f("radioid") == null ? null : find(q.f("radioid"));
        need(r != null || !mode.equals("play"), 422, "缺少电台");
        Set<String> liked = v == null ? Collections.<String>emptySet() : likes(v.id);
        List<String> inRadio = new ArrayList<String>();
        for (String tid : liked) if (r == null || r.tracks.contains(tid)) inRadio.add(tid);
        List<String> pool = mode.equals("play") ? r.tracks : mode.equals("favorite") ? inRadio : personalMix(v);
        return map("tracks", batch(mode + ":" + q.f("uid") + ":" + q.f("radioid"), pool, v), "favorite", !inRadio.isEmpty());
    }

    /** Liked and "up" tracks first, then the rest of the catalog without the "down" ones. */
    private List<String> personalMix(User v) {
        Set<String> mix = new LinkedHashSet<String>();
        Map<String, Integer> a = v == null ? Collections.<String, Integer>emptyMap() : answers(v.id);
        if (v != null) mix.addAll(likes(v.id));
        for (Map.Entry<String, Integer> e : a.entrySet()) if (e.getValue() == 1) mix.add(e.getKey());
        for (String tid : tracks.keySet()) if (!Integer.valueOf(2).equals(a.get(tid))) mix.add(tid);
        return new ArrayList<String>(mix);
    }

    /** Up to 4 tracks, going on where the last call for the same list stopped, round and round. */
    private List<Object> batch(String key, List<String> pool, User v) {
        List<Object> out = new ArrayList<Object>();
        if (pool.isEmpty()) return out;
        Integer at = cursors.get(key);
        int start = at == null ? 0 : at, n = Math.min(4, pool.size());
        for (int i = 0; i < n; i++) out.add(track(pool.get((start + i) % pool.size()), v));
        cursors.put(key, (start + n) % pool.size());
        return out;
    }

    private Object likeTrack(Req q) throws Fail {
        User v = viewer(q);
        need(v != null, 403, "请先登录");
        String tid = q.f("trackid");
        need(tid != null && tracks.containsKey(tid), 404, "没有这首歌");
        Set<String> l = likes(v.id);
        if (l.remove(tid)) return map("status", "unlike");
        l.add(tid);
        return map("status", "like");
    }

    private Object subjects() {
        List<Object> out = new ArrayList<Object>();
        for (Gene g : data.gene) out.add(map("id", g.id, "tid", g.tid, "color", g.color, "url", base + "/media/" + g.tid + ".wav"));
        return map("tracks", out);
    }

    private Object saveGene(Req q) throws Fail {
        User u = users.get(q.f("uid"));
        need(u != null, 404, "没有这个用户");
        need(tracks.containsKey(q.f("trackid")), 404, "没有这首歌");
        answers(u.id).put(q.f("trackid"), parseInt(q.f("choise"), 0));
        if ("true".equals(q.f("finish"))) u.tasted_at = now();
        return map();
    }

    // ---- explore ----

    private Object explore() {
        List<Object> out = new ArrayList<Object>();
        for (Channel c : data.channels)
            out.add(map("id", c.id, "name", c.name, "cover_url", base + "/img/channel/" + c.id + ".png", "can_explore", 1));
        return map("channels", out, "count", out.size());
    }

    private Object labels(Req q) throws Fail {
        Channel c = null;
        for (Channel x : data.channels) if (x.id.equals(q.f("channelid"))) c = x;
        need(c != null, 404, "没有这个频道");
        List<Object> out = new ArrayList<Object>();
        for (String id : c.labels) {
            Label l = label(id);
            out.add(map("id", l.id, "name", l.name, "cover_url", base + "/img/label/" + l.id + ".png", "channel_id", c.id));
        }
        return map("labels", out, "count", out.size());
    }

    private Object labelRadios(Req q) throws Fail {
        Label l = label(q.f("labelid"));
        need(l != null, 404, "没有这个标签");
        User v = viewer(q);
        List<Object> out = new ArrayList<Object>();
        for (String id : l.radios) if (radios.containsKey(id)) out.add(radio(radios.get(id), v));
        return map("total_count", out.size(), "current_page", 1, "per_page", out.size(), "radios", out);
    }

    // ---- offline ----

    private Object requestOffline(Req q, String id) throws Fail {
        User me = authed(q);
        Radio r = find(id);
        List<Offline> mine = offlines(me.id);
        for (Offline o : mine) if (o.radio_id.equals(r.id)) return notice("已在离线列表中");
        need(mine.size() < me.offline_radios_count_limit, 422, "离线电台数量已达上限");
        Offline o = new Offline();
        o.id = "o" + (++seq);
        o.radio_id = r.id;
        o.uid = me.id;
        offlines.add(o);
        return notice("已加入离线列表");
    }

    private Object offlineRadios(Req q, String uid) throws Fail {
        User me = authed(q);
        need(me.id.equals(uid), 403, "只能查看自己的离线电台");
        List<Offline> mine = offlines(uid);
        Collections.reverse(mine);
        int from = 0;
        if (q.f("start") != null) {
            from = mine.size();
            for (int i = 0; i < mine.size(); i++) if (mine.get(i).id.equals(q.f("start"))) from = i + 1;
        }
        List<Object> out = new ArrayList<Object>();
        for (Offline o : mine.subList(from, Math.min(mine.size(), from + 20))) {
            Map<String, Object> r = radio(radios.get(o.radio_id), me);
            r.put("radio_offline_id", o.id);
            out.add(r);
        }
        return map("total", mine.size(), "radio_offlines", out);
    }

    private Object deleteOffline(Req q, String id) throws Fail {
        User me = authed(q);
        boolean gone = false;
        for (Iterator<Offline> it = offlines.iterator(); it.hasNext(); ) {
            Offline o = it.next();
            if (o.uid.equals(me.id) && o.radio_id.equals(id)) {
                it.remove();
                gone = true;
            }
        }
        need(gone, 404, "离线列表里没有这个电台");
        return notice("已从离线列表删除");
    }

    /** The body is a JSON string of comma-joined local radio ids; answers those the user no longer has. */
    private Object diffOffline(Req q) throws Fail {
        User me = authed(q);
        String ids;
        try {
            ids = gson.fromJson(q.text, String.class);
        } catch (RuntimeException e) {
            throw new Fail(422, "参数错误");
        }
        Set<String> mine = new HashSet<String>();
        for (Offline o : offlines(me.id)) mine.add(o.radio_id);
        StringBuilder gone = new StringBuilder();
        for (String id : (ids == null ? "" : ids).split(",")) {
            if (!id.trim().isEmpty() && !mine.contains(id.trim()))
                gone.append(gone.length() == 0 ? "" : ",").append(id.trim());
        }
        return map("radio_ids", gone.toString());
    }

    private Object offlineTracks(Req q) throws Fail {
        Radio r = find(q.f("radioid"));
        User v = viewer(q);
        if (q.f("bitrate") != null) offlineBitrates.put(q.f("uid"), q.f("bitrate"));
        List<Object> out = new ArrayList<Object>();
        int cap = v != null && v.is_vip ? 30 : 20;
        for (String tid : r.tracks.subList(0, Math.min(cap, r.tracks.size()))) {
            Track t = tracks.get(tid);
            out.add(map("tid", t.id, "n", t.n, "atn", t.atn, "url", base + "/media/" + t.id + ".wav",
                    "pic", base + "/img/track/" + t.id + ".png"));
        }
        return map("tracks", out);
    }

    private Object feedback(Req q) throws Fail {
        need(q.f("email") != null && validEmail(q.f("email")), 422, "邮箱格式不正确");
        need(q.f("message") != null, 422, "反馈内容不能为空");
        Map<String, String> f = new LinkedHashMap<String, String>();
        f.put("email", q.f("email"));
        f.put("subject", q.f("subject"));
        f.put("message", q.f("message"));
        feedbacks.add(f);
        return notice("谢谢你的反馈");
    }

    // ---- media, upload, migration login page ----

    private Reply other(Req q) throws Fail {
        String[] g;
        if (q.method.equals("GET") && (g = groups(q.path, "/media/([^/]+)\\.wav")) != null && tracks.containsKey(g[1]))
            return media(q, "audio/wav", wav);
        if (q.method.equals("GET") && (g = groups(q.path, "/img/(\\w+)/([^/]+)\\.png")) != null) {
            String color = imageColor(g[1], g[2]);
            need(color != null, 404, "没有这张图片");
            byte[] png = images.get(color);
            if (png == null) images.put(color, png = png(Integer.parseInt(color.substring(1), 16), 64, 64));
            return media(q, "image/png", png);
        }
        if ((g = groups(q.path, "/migrate/(jing|douban)")) != null && q.method.equals("GET"))
            return html("导入" + (g[1].equals("jing") ? "Jing" : "豆瓣") + "的红心歌曲",
                    (q.f("err_msg") == null ? "" : "<p style=\"color:#c00\">" + esc(q.f("err_msg")) + "</p>")
                    + "<form method=\"post\" action=\"/migrate/" + g[1] + "/login\">"
                    + "<input type=\"hidden\" name=\"user_id\" value=\"" + esc(q.f("user_id")) + "\">"
                    + "<p><input name=\"username\" placeholder=\"账号\"></p>"
                    + "<p><input name=\"password\" type=\"password\" placeholder=\"密码\"></p>"
                    + "<p><button type=\"submit\">登录并导入</button></p></form>");
        if ((g = groups(q.path, "/migrate/(jing|douban)/login")) != null && q.method.equals("POST")) return migrate(q, g[1]);
        if ((g = groups(q.path, "/migrate/(jing|douban)/done")) != null)
            return html("导入已开始", "<p>正在导入你的红心歌曲，完成后可在迁移页查看结果。</p>");
        if (q.path.equals("/download"))
            return html("下载新版本", "<p>新版本 " + esc(appVersion) + " 可以下载了。</p>");
        if ((q.path.isEmpty() || q.path.equals("/")) && q.method.equals("POST")) return upload(q);
        if (q.method.equals("GET") && uploads.containsKey(q.path.substring(1)))
            return media(q, q.path.endsWith(".png") ? "image/png" : "image/jpeg", uploads.get(q.path.substring(1)));
        throw new Fail(404, "找不到 " + q.path);
    }

    /** Form upload as Qiniu's UploadManager sends it: multipart token, key, file (and crc32, x: params). */
    private Reply upload(Req q) throws Fail {
        Map<String, byte[]> parts = multipart(q.type, q.body);
        String token = parts.containsKey("token") ? new String(parts.get("token"), UTF8) : null;
        User u = null;
        // A token is accepted here only when it equals a user's put_policy string exactly. Qiniu
        // instead verifies the token's HMAC-SHA1 signature and its policy deadline.
        for (User x : users.values()) if (token != null && token.equals(x.put_policy)) u = x;
        // Refused with 403 here; Qiniu answers a bad upload token with 401.
        need(u != null, 403, "invalid upload token");
        // The crc32 and x: parts are never checked here; Qiniu rejects a form upload whose crc32
        // field does not match the file.
        byte[] file = parts.get("file");
        need(file != null, 400, "file is missing");
        String hash = etag(file), key = parts.containsKey("key") ? new String(parts.get("key"), UTF8) : hash;
        // The file is kept in memory, an existing key is overwritten, and the file is served back
        // from this same host at /<key>. Qiniu refuses different content under an existing key
        // when the policy names only the bucket, and it serves files from the bucket's domain.
        uploads.put(key, file);
        Reply r = json(200, map("key", key, "hash", hash));
        r.headers.put("X-Reqid", hex(randomBytes(8)));    // Qiniu's client takes a reply without it for a foreign server
        return r;
    }

    /**
     * The login form posts here. Empty fields send the WebView back to the form with err_no/err_msg
     * (MigrationLoginActivity toasts err_msg and stays); otherwise the outside account's red-heart
     * songs (data.json "imports") are matched against the catalog: matches become liked tracks, the
     * counts are the match state, and the redirect to .../done (no err_no) ends the activity.
     */
    private Reply migrate(Req q, String src) {
        String uid = q.f("user_id") == null ? "" : q.f("user_id");
        String back = base + "/migrate/" + src + "?user_id=" + enc(uid);
        if (!users.containsKey(uid)) return redirect(back + "&err_no=2&err_msg=" + enc("用户不存在"));
        if (q.f("username") == null || q.f("password") == null)
            return redirect(back + "&err_no=1&err_msg=" + enc("请输入账号和密码"));
        int[] m = match(uid, src.equals("douban") ? 1 : 2);
        m[0] = m[1] = 0;
        for (Track wanted : data.imports.get(src)) {
            String found = null;
            for (Track t : tracks.values()) if (t.n.equals(wanted.n) && t.atn.equals(wanted.atn)) found = t.id;
            if (found != null) likes(uid).add(found);
            m[found != null ? 0 : 1]++;
        }
        return redirect(base + "/migrate/" + src + "/done?user_id=" + enc(uid));
    }

    private Reply media(Req q, String type, byte[] all) {
        Reply r = new Reply(200, type, all);
        Matcher m = q.range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(q.range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            int len = all.length, from, to;
            if (m.group(1).isEmpty()) {
                from = Math.max(0, len - Integer.parseInt(m.group(2)));
                to = len - 1;
            } else {
                from = Integer.parseInt(m.group(1));
                to = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Integer.parseInt(m.group(2)));
            }
            if (from >= len || from > to) {
                r = new Reply(416, type, new byte[0]);
                r.headers.put("Content-Range", "bytes */" + len);
                return r;
            }
            r = new Reply(206, type, Arrays.copyOfRange(all, from, to + 1));
            r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        r.headers.put("Accept-Ranges", "bytes");
        return r;
    }

    private String imageColor(String kind, String id) {
        if (kind.equals("radio")) return radios.containsKey(id) ? radios.get(id).color : null;
        if (kind.equals("track")) return tracks.containsKey(id) ? tracks.get(id).color : null;
        if (kind.equals("channel")) for (Channel c : data.channels) if (c.id.equals(id)) return c.color;
        if (kind.equals("label")) return label(id) == null ? null : label(id).color;
        if ((kind.equals("avatar") || kind.equals("background")) && users.containsKey(id))
            return String.format("#%06X", ((kind + id).hashCode() & 0x7F7F7F) + 0x404040);
        return null;
    }

    // ---- helpers ----

    private User newUser() {
        User u = new User();
        u.id = nextId("u", users);
        users.put(u.id, u);
        setUp(u);
        return u;
    }

    private void setUp(User u) {
        u.avatar_url = base + "/img/avatar/" + u.id + ".png";
        u.background_url = base + "/img/background/" + u.id + ".png";
        u.put_policy = putPolicy();
    }

    /** A Qiniu-style upload token: access key, HMAC-SHA1 sign and the encoded policy (its client parses it). */
    private String putPolicy() {
        try {
            String policy = b64(("{\"scope\":\"avatars\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 30 * 86400)
                    + ",\"nonce\":\"" + hex(randomBytes(4)) + "\"}").getBytes(UTF8));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return "backend:" + b64(mac.doFinal(policy.getBytes(UTF8))) + ":" + policy;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String nextId(String prefix, Map<String, ?> taken) {
        String id;
        do id = prefix + (++seq); while (taken.containsKey(id));
        return id;
    }

    private String issue(User u) {
        String t = hex(randomBytes(16));
        tokens.put(t, u.id);
        return t;
    }

    private User authed(Req q) throws Fail {
        User u = userOfToken(q.token);
        need(u != null, 403, "请先登录");
        return u;
    }

    /** The token's user, else the uid field (visitors have no token). */
    private User viewer(Req q) {
        User u = userOfToken(q.token);
        return u != null ? u : users.get(q.f("uid"));
    }

    private User anonymous(String udid) {
        for (User u : users.values()) if (u.device_id > 0 && u.udid.equals(udid)) return u;
        return null;
    }

    private User byLogin(String login) {
        if (login == null) return null;
        for (User u : users.values())
            if (u.device_id == 0 && (login.equals(u.username) || login.equalsIgnoreCase(u.email) || login.equals(u.mobile))) return u;
        return null;
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) if (u.device_id == 0 && mobile != null && mobile.equals(u.mobile)) return u;
        return null;
    }

    private void checkFree(User self, String name, String email, String mobile) throws Fail {
        for (User u : users.values()) {
            if (u == self || u.device_id != 0) continue;
            need(name == null || !name.equals(u.username), 422, "用户名已被占用");
            need(email == null || !email.equalsIgnoreCase(u.email), 422, "该邮箱已注册");
            need(mobile == null || !mobile.equals(u.mobile), 422, "该手机号已注册");
        }
    }

    private String freeName(String want) {
        String name = want;
        for (int i = 2; byLogin(name) != null; i++) name = want + "_" + i;
        return name;
    }

    private Radio find(String id) throws Fail {
        Radio r = id == null ? null : radios.get(id);
        need(r != null, 404, "没有这个电台");
        return r;
    }

    private Label label(String id) {
        for (Label l : data.labels) if (l.id.equals(id)) return l;
        return null;
    }

    private List<String> list(String uid) {
        List<String> l = lists.get(uid);
        if (l == null) lists.put(uid, l = new ArrayList<String>());
        return l;
    }

    private Set<String> likes(String uid) {
        Set<String> s = trackLikes.get(uid);
        if (s == null) trackLikes.put(uid, s = new LinkedHashSet<String>());
        return s;
    }

    private Map<String, Integer> answers(String uid) {
        Map<String, Integer> a = answers.get(uid);
        if (a == null) answers.put(uid, a = new LinkedHashMap<String, Integer>());
        return a;
    }

    private Map<String, Object> full(User u) {
        return map("id", u.id, "username", u.username, "email", u.email, "mobile", u.mobile,
                "avatar_url", u.avatar_url, "background_url", u.background_url, "has_password", u.password != null,
                "is_binding_weibo", u.weibo != null, "is_binding_weixin", u.weixin != null, "is_vip", u.is_vip,
                "tasted_at", u.tasted_at, "device_id", u.device_id,
                "offline_radios_count_limit", u.offline_radios_count_limit, "put_policy", u.put_policy);
    }

    private Map<String, Object> radio(Radio r, User viewer) {
        User o = users.get(r.owner);
        return map("id", r.id, "name", r.name, "description", r.description, "cover", base + "/img/radio/" + r.id + ".png",
                "created_at", r.created_at, "likes_count", r.likers.size(), "forks_count", r.forks_count,
                "is_liked", viewer != null && r.likers.contains(viewer.id), "can_remix", r.can_remix,
                "user", map("id", o.id, "username", o.username, "avatar_url", o.avatar_url, "is_vip", o.is_vip,
                        "device_id", o.device_id));
    }

    private Map<String, Object> track(String tid, User v) {
        Track t = tracks.get(tid);
        return map("tid", t.id, "n", t.n, "atn", t.atn, "url", base + "/media/" + t.id + ".wav",
                "pic", base + "/img/track/" + t.id + ".png", "duration", MEDIA_MS, "like", v != null && likes(v.id).contains(t.id));
    }

    private static Map<String, Object> notice(String message) {
        return map("status", "ok", "message", message);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(o).getBytes(UTF8));
    }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body><h3>"
                + esc(title) + "</h3>" + body + "</body></html>").getBytes(UTF8));
    }

    private static Reply redirect(String to) {
        Reply r = new Reply(302, "text/html; charset=utf-8", ("<a href=\"" + esc(to) + "\">continue</a>").getBytes(UTF8));
        r.headers.put("Location", to);
        return r;
    }

    private static void need(boolean ok, int status, String error) throws Fail {
        if (!ok) throw new Fail(status, error);
    }

    private static String[] groups(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount() + 1];
        for (int i = 0; i < g.length; i++) g[i] = m.group(i);
        return g;
    }

    private static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || !e.isJsonPrimitive() || e.getAsString().isEmpty() ? null : e.getAsString();
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static boolean validEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().encodeToString(b); }

    /** Qiniu's hash of a file under 4 MB: 0x16 then its SHA-1, url-safe Base64. */
    private static String etag(byte[] file) {
        try {
            // The single-block form is used for every size here; Qiniu's hash of a file over 4 MB
            // starts with 0x96 and hashes the SHA-1s of its 4 MB blocks.
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(file), out = new byte[21];
            out[0] = 0x16;
            System.arraycopy(sha, 0, out, 1, 20);
            return b64(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes(UTF8), crlf2 = "\r\n\r\n".getBytes(UTF8);
        Pattern name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
        for (int at = indexOf(body, delim, 0); at >= 0; ) {
            int head = at + delim.length, end = indexOf(body, crlf2, head), next = end < 0 ? -1 : indexOf(body, delim, end + 4);
            if (next < 0) break;
            Matcher nm = name.matcher(new String(body, head, end - head, UTF8));
            if (nm.find()) parts.put(nm.group(1), Arrays.copyOfRange(body, end + 4, Math.max(end + 4, next - 2)));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * The JDK's Headers turns "X-Yufm-Authentication-Token" into "X-yufm-authentication-token", but the
     * app (Authority.getAuthenticationToken) and Qiniu's client ("X-Reqid") compare names case by case.
     * So the name goes straight into the Headers' own map, which is written out as it is.
     */
    private static void exactHeader(Headers h, String name, String value) {
        try {
            Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, Headers.class.getDeclaredField("map"));
            @SuppressWarnings("unchecked")
            Map<String, List<String>> map = (Map<String, List<String>>) unsafe.getClass()
                    .getMethod("getObject", Object.class, long.class).invoke(unsafe, h, offset);
            map.put(name, new ArrayList<String>(Collections.singletonList(value)));
        } catch (Exception e) {
            h.set(name, value);
        }
    }

    private static byte[] wav() {
        int n = 8000 * MEDIA_MS / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(UTF8)).putInt(36 + n).put("WAVEfmt ".getBytes(UTF8)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(UTF8)).putInt(n);
        while (b.hasRemaining()) b.put((byte) 128);    // 8-bit PCM silence
        return b.array();
    }

    private static byte[] png(int rgb, int w, int h) throws Fail {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);    // filter: none
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8);
                    raw.write(rgb);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DeflaterOutputStream d = new DeflaterOutputStream(z);
            d.write(raw.toByteArray());
            d.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new Fail(500, "png: " + e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF8));
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}
