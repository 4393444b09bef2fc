/*
 * Sends JSON requests and downloads for the native screens over HttpURLConnection. url turns a
 * path into a full address: it prefixes BASE and upgrades public http hosts to https. open then
 * adds timeouts, Accept, User-Agent and, when asked, the Bearer header built from the shared
 * token. request unwraps the {ok,code,msg,data} reply into its data object, and download returns
 * raw bytes. Both turn failures into ApiError. BASE and token are mutable static state read on
 * every call.
 */
package top.gartania.lishige.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 原生模块统一网络层（HttpURLConnection + org.json）：
 *  - 相对路径补 BASE，外网 http 地址升级为 https
 *  - 信封 {ok,code,msg,data} 在此统一解包，上层拿到直接是 data；失败抛 ApiError（isAuth 表示鉴权失效）
 */
public final class Api {

    /**
     * The value BASE starts with and can be reset to.
     */
    public static final String DEFAULT_BASE = "https://app.example";

    /** 前厅基址；可运行时切换 */
    public static volatile String BASE = DEFAULT_BASE;

    /** Bearer token */
    public static volatile String token = "";

    private Api() {}

    /**
     * The 172.x checks together cover 172.16 through 172.31: four startsWith prefixes, a regex for
     * 172.20 to 172.29, then two more prefixes. String.matches must match the whole host, hence
     * the trailing ".*".
     */
    private static boolean isLocalHost(String host) {
        return host.equals("10.0.2.2")
                || host.equals("127.0.0.1")
                || host.equals("localhost")
                || host.startsWith("192.168.")
                || host.startsWith("172.16.")
                || host.startsWith("172.17.")
                || host.startsWith("172.18.")
                || host.startsWith("172.19.")
                || host.matches("172\\.2[0-9]\\..*")
                || host.startsWith("172.30.")
                || host.startsWith("172.31.");
    }

    /**
     * 外网 http 地址升级为 https；本地/局域网地址保持不变。
     */
    private static String upgrade(String u) {
        // Only plain http is touched; https and any other scheme pass through unchanged.
        if (!u.startsWith("http://")) return u;
        String rest = u.substring("http://".length());
        String host = rest.split("[/?#:]")[0].toLowerCase();
        if (isLocalHost(host)) return u;
        return "https://" + rest;
    }

    /** 相对路径补前厅基址；绝对 URL 只做 https 升级 */
    public static String url(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) return upgrade(path);
        // The '/' is inserted when missing, so "user/me" and "/user/me" both resolve to BASE +
        // "/user/me".
        return upgrade(path.startsWith("/") ? BASE + path : BASE + "/" + path);
    }

    private static HttpURLConnection open(String path, String method, boolean auth, int timeoutMs) throws Exception {
        // The same timeout value serves for both connecting and reading, so a slow body can fail
        // just like an unreachable host.
        HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "Lishige-Android/1.0");
        // The Authorization header is added only when auth is requested and the token is
        // non-empty. Otherwise the request goes out anonymously.
        if (auth && token != null && token.length() > 0) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        return conn;
    }

    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 统一请求入口：信封解包后直接返回 data。
     * 业务失败抛 ApiError；ERR_AUTH 表示登录失效。
     */
    public static JSONObject request(String method, String path, JSONObject body, boolean auth) throws Exception {
        HttpURLConnection conn = open(path, method, auth, 12000);
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                // The body must be written before getResponseCode, which sends the request.
                try (OutputStream os = conn.getOutputStream()) { os.write(data); }
            }
            int http = conn.getResponseCode();
            // For status 400 and above the body is on the error stream. A null stream becomes "",
            // which fails JSON parsing below and surfaces as ERR_FORMAT.
            InputStream is = http >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = is == null ? "" : readAll(is);
            JSONObject resp;
            try {
                resp = new JSONObject(text);
            } catch (Exception e) {
                throw new ApiError("ERR_FORMAT", "服务器返回异常（HTTP " + http + "）", http);
            }
            // A reply without ok=true is a business failure even when HTTP succeeded. The code
            // defaults to "ERR" and the message to a generic text.
            if (!resp.optBoolean("ok", false)) {
                throw new ApiError(resp.optString("code", "ERR"),
                        resp.optString("msg", "请求失败"), http);
            }
            JSONObject data = resp.optJSONObject("data");
            // A missing or non-object data field yields an empty object, so callers never receive
            // null.
            return data != null ? data : new JSONObject();
        } finally {
            conn.disconnect();
        }
    }

    public static JSONObject get(String path, boolean auth) throws Exception {
        return request("GET", path, null, auth);
    }

    public static JSONObject post(String path, JSONObject body, boolean auth) throws Exception {
        // A null body is replaced with {}, so every POST sends a JSON body and Content-Type. GET
        // passes null and sends no body.
        return request("POST", path, body == null ? new JSONObject() : body, auth);
    }

    /**
     * 下载资源字节（带鉴权头）：成功返回原始字节，
     * 失败抛 ApiError（有后端 JSON 信封则带 code/msg）。
     */
    public static byte[] download(String path) throws Exception {
        HttpURLConnection conn = open(path, "GET", true, 30000);
        try {
            int http = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (http != 200) {
                String text = conn.getErrorStream() == null ? "" : readAll(conn.getErrorStream());
                String code = "ERR_HTTP";
                String msg = "资源下载失败（HTTP " + http + "）";
                try {
                    JSONObject resp = new JSONObject(text);
                    code = resp.optString("code", code);
                    msg = resp.optString("msg", msg);
                } catch (Exception ignore) {}
                throw new ApiError(code, msg, http);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /** SHA-256 十六进制；失败返回空串 */
    public static String sha256(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder sb = new StringBuilder();
            // Formatting a negative byte with %02x gives its unsigned value, for example -1
            // becomes "ff". A 32-byte digest therefore yields 64 lowercase hex characters.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** 标准错误壳；isAuth() 表示鉴权失效（ERR_AUTH） */
    public static class ApiError extends Exception {
        public final String code;
        public final int http;

        public ApiError(String code, String msg, int http) {
            // When msg is null the code doubles as the exception message, and a null code is
            // stored as "ERR". This keeps isAuth and callers free of null checks.
            super(msg == null ? code : msg);
            this.code = code == null ? "ERR" : code;
            this.http = http;
        }

        public boolean isAuth() { return "ERR_AUTH".equals(code); }
    }
}
