// Stand-in for the app's backend (not the real server): serves the app's API from stubs/data.json, state in memory.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {

    private final HttpServer server;
    private final File file;
    private JSONObject data;
    private long loadedAt = -1, loadedLen = -1;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> registered = new LinkedHashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final TreeMap<Long, JSONObject> reports = new TreeMap<>();

    @SuppressWarnings("serial")
    private static final class Err extends RuntimeException {
        final int http;
        final String code;

        Err(int http, String code, String msg) {
            super(msg);
            this.http = http;
            this.code = code;
        }
    }

    private Backend(int port, File file) throws IOException {
        this.file = file;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
    }

    public static Backend start(int port, File data) throws IOException {
        Backend b = new Backend(port, data);
        b.server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] a) throws IOException {
        Backend b = start(Integer.parseInt(a[0]), new File(a.length > 1 ? a[1] : "stubs/data.json"));
        System.out.println("backend on http://127.0.0.1:" + b.port());
    }

    private JSONObject data() throws Exception {
        if (file.lastModified() != loadedAt || file.length() != loadedLen) {
            loadedAt = file.lastModified();
            loadedLen = file.length();
            data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return data;
    }

    private void handle(HttpExchange ex) throws IOException {
        int http = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object r;
            synchronized (this) {
                r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex),
                        ex.getRequestHeaders().getFirst("Authorization"), body(ex));
            }
            if (r instanceof byte[]) {
                out = (byte[]) r;
                type = "application/zip";
            } else {
                out = new JSONObject().put("ok", true).put("data", r).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Err e) {
            http = e.http;
            out = fail(e.code, e.getMessage());
        } catch (Exception e) {
            http = 500;
            out = fail("ERR_SERVER", "服务器错误：" + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(http, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] fail(String code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", false);
        m.put("code", code);
        m.put("msg", msg);
        return new JSONObject(m).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        } catch (Exception e) {
            throw new Err(400, "ERR_PARAM", "请求格式错误");
        }
    }

    private Object route(String method, String path, Map<String, String> q, String auth, JSONObject body) throws Exception {
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (get && path.equals("/api/v1/sys/config")) return data().getJSONObject("config");
        if (get && path.equals("/api/v1/sys/client/latest")) return latest(num(q.get("version_code"), 0));
        JSONObject hf = data().optJSONObject("hotfix");
        if (get && hf != null && path.equals("/hotfix/" + hf.optLong("id") + ".zip")) return zip(hf);
        if (post && path.equals("/api/v1/auth/register")) return register(body);
        if (post && path.equals("/api/v1/auth/login")) return login(body);
        if (get && path.equals("/api/v1/auth/me")) return new JSONObject().put("profile", profile(me(auth)));
        if (get && path.equals("/api/v1/catalog")) return catalog(me(auth), num(q.get("rev"), -1));
        if (post && path.equals("/api/v1/attendance/reports")) return saveReport(me(auth), body);
        if (get && path.equals("/api/v1/attendance/roster")) {
            me(auth);
            return roster(q.getOrDefault("name", ""));
        }
        if (get && path.equals("/api/v1/attendance/reports")) {
            me(auth);
            return listReports(num(q.get("limit"), 20));
        }
        if (get && path.startsWith("/api/v1/attendance/reports/")) {
            me(auth);
            JSONObject r = reports.get(num(path.substring("/api/v1/attendance/reports/".length()), 0));
            if (r == null) throw notFound();
            return r;
        }
        throw notFound();
    }

    /** The caller's user from the bearer token, as the data file has it now. */
    private JSONObject me(String auth) throws Exception {
        String name = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7).trim());
        JSONObject user = name == null ? null : user(name);
        if (user == null) throw new Err(401, "ERR_AUTH", "登录已失效，请重新登录");
        return user;
    }

    private static Err notFound() {
        return new Err(404, "ERR_NOT_FOUND", "资源不存在");
    }

    private static long num(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return def;
        }
    }

    private JSONObject latest(long versionCode) throws Exception {
        JSONObject r = new JSONObject();
        JSONObject hf = data().optJSONObject("hotfix");
        if (hf != null) {
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(zip(hf))) sha.append(String.format("%02x", b));
            r.put("hotfix", new JSONObject().put("id", hf.optLong("id"))
                    .put("url", "http://127.0.0.1:" + port() + "/hotfix/" + hf.optLong("id") + ".zip")
                    .put("sha256", sha.toString()));
        }
        JSONObject rel = data().optJSONObject("release");
        if (rel != null && rel.optLong("version_code") > versionCode) r.put("release", rel);
        return r;
    }

    /** Zips the hotfix folder; entries are paths relative to it, in a fixed order with file times, so the bytes repeat. */
    private static byte[] zip(JSONObject hf) throws IOException {
        File dir = new File(hf.optString("dir")).getAbsoluteFile();
        List<File> files = new ArrayList<>();
        collect(dir, files);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bo)) {
            for (File f : files) {
                ZipEntry e = new ZipEntry(dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
                e.setTime(f.lastModified());
                zos.putNextEntry(e);
                zos.write(Files.readAllBytes(f.toPath()));
                zos.closeEntry();
            }
        }
        return bo.toByteArray();
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        java.util.Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) collect(f, out);
            else out.add(f);
        }
    }

    private JSONObject user(String name) throws Exception {
        JSONArray users = data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString("username").equals(name)) return users.getJSONObject(i);
        }
        return registered.get(name);
    }

    private static JSONObject profile(JSONObject u) throws Exception {
        return new JSONObject().put("username", u.optString("username"))
                .put("name", u.optString("name")).put("role", u.optString("role"));
    }

    private JSONObject register(JSONObject b) throws Exception {
        String name = b.optString("username").trim(), pw = b.optString("password");
        int n = name.codePointCount(0, name.length());
        if (n < 2 || n > 24) throw new Err(400, "ERR_PARAM", "姓名需 2-24 位");
        if (pw.length() < 8 || !pw.matches(".*[A-Za-z].*") || !pw.matches(".*[0-9].*")) {
            throw new Err(400, "ERR_PARAM", "密码至少 8 位，且含字母和数字");
        }
        if (user(name) != null) throw new Err(400, "ERR_EXISTS", "该用户名已被注册");
        registered.put(name, new JSONObject().put("username", name).put("password", pw).put("name", name)
                .put("role", "teacher").put("status", "pending").put("rev", 1).put("tools", new JSONArray()));
        int queue = registered.size();
        JSONArray users = data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString("status").equals("pending")) queue++;
        }
        return new JSONObject().put("queue_no", queue);
    }

    private JSONObject login(JSONObject b) throws Exception {
        String name = b.optString("username");
        if (failures.getOrDefault(name, 0) >= 5) throw new Err(429, "ERR_RATE_LIMIT", "尝试次数过多，请稍后再试");
        JSONObject u = user(name);
        if (u == null || !u.optString("password").equals(b.optString("password"))) {
            failures.merge(name, 1, Integer::sum);
            throw new Err(400, "ERR_LOGIN", "用户名或密码错误");
        }
        failures.remove(name);
        switch (u.optString("status")) {
            case "pending": throw new Err(403, "ERR_PENDING", "账号正在审核中，请耐心等待");
            case "rejected": throw new Err(403, "ERR_REJECTED", u.optString("reason", "注册申请未通过"));
            case "approved": break;
            default: throw new Err(403, "ERR_DISABLED", "账号已停用，请联系管理员");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, name);
        return new JSONObject().put("token", token).put("profile", profile(u)).put("catalog_rev", u.optLong("rev"));
    }

    private JSONObject catalog(JSONObject u, long rev) throws Exception {
        JSONObject r = new JSONObject().put("rev", u.optLong("rev"));
        if (rev == u.optLong("rev")) return r;
        JSONObject tools = data().getJSONObject("tools");
        JSONArray slugs = u.optJSONArray("tools"), items = new JSONArray();
        for (int i = 0; slugs != null && i < slugs.length(); i++) {
            JSONObject t = tools.optJSONObject(slugs.getString(i));
            if (t == null) continue;
            items.put(new JSONObject().put("slug", slugs.getString(i)).put("title", t.optString("title"))
                    .put("native_id", t.optString("native_id")).put("icon", t.optString("icon")));
        }
        return r.put("items", items);
    }

    private JSONObject roster(String name) throws Exception {
        JSONObject r = name.isEmpty() ? null : data().getJSONObject("rosters").optJSONObject(name);
        if (r == null) throw new Err(404, "ERR_NOT_FOUND", "未找到名单：" + name);
        return new JSONObject().put("name", name).put("clazz", r.optString("clazz"))
                .put("counselor", r.optString("counselor")).put("students", r.optJSONArray("students"))
                .put("timetable", r.optJSONObject("timetable"));
    }

    private JSONObject saveReport(JSONObject user, JSONObject b) throws Exception {
        long id = b.optLong("id", 0);
        if (id > 0 && !reports.containsKey(id)) throw notFound();
        JSONObject results = b.optJSONObject("results");
        if (results == null) results = new JSONObject();
        Map<String, Integer> c = new HashMap<>();
        for (Iterator<String> it = results.keys(); it.hasNext(); ) c.merge(results.optString(it.next()), 1, Integer::sum);
        if (id <= 0) id = reports.isEmpty() ? 1 : reports.lastKey() + 1;
        b.put("id", id).put("results", results);
        if (b.optJSONObject("reasons") == null) b.put("reasons", new JSONObject());
        b.put("total", results.length())
                .put("present", c.getOrDefault("PRESENT", 0) + c.getOrDefault("LATE_PRESENT", 0) + c.getOrDefault("EARLY_LEAVE", 0))
                .put("leave", c.getOrDefault("OTHER", 0))
                .put("late", c.getOrDefault("LATE_ABSENT", 0) + c.getOrDefault("LATE_PRESENT", 0))
                .put("absent", c.getOrDefault("ABSENT", 0))
                .put("early", c.getOrDefault("EARLY_LEAVE", 0))
                .put("updated_by", reports.containsKey(id) ? user.optString("name") : "");
        reports.put(id, b);
        return new JSONObject().put("id", id);
    }

    private JSONObject listReports(long limit) throws Exception {
        JSONArray items = new JSONArray();
        String[] keys = {"id", "course", "date_text", "total", "present", "leave", "late", "absent", "early", "place", "teacher", "updated_by"};
        for (JSONObject r : reports.descendingMap().values()) {
            if (items.length() >= limit) break;
            JSONObject it = new JSONObject();
            for (String k : keys) it.put(k, r.opt(k) == null ? "" : r.opt(k));
            items.put(it);
        }
        return new JSONObject().put("items", items);
    }
}
