package top.gartania.lishige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

import top.gartania.lishige.net.Api;
import top.gartania.lishige.util.HotUpdate;
import top.gartania.lishige.util.Prefs;
import top.gartania.lishige.util.Zip;

public class StartupTest extends AppTest {

    private static MainActivity boot() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    @Test
    public void coldStartTakesConfigAndHotfixThenShowsSignIn() throws Exception {
        LoginActivity l = next(boot(), LoginActivity.class);
        assertTrue(texts(l).contains("一阁纳百器 · 校园版"));
        assertEquals("理事阁热更新测试包 v1", new String(Files.readAllBytes(new File(app.getFilesDir(), "engine/hello.txt").toPath()), "UTF-8").trim());
        assertEquals(1, Prefs.hotfix(app));
    }

    @Test
    public void storedTokenRoutesByTheKindOfFailure() throws Exception {
        login();
        next(boot(), HomeActivity.class);
        Prefs.setToken(app, "stale");
        next(boot(), LoginActivity.class);
        assertEquals("", Prefs.token(app));
        Prefs.setToken(app, "kept");
        backend.stop();
        next(boot(), HomeActivity.class);
        assertEquals("kept", Prefs.token(app));
        Prefs.clear(app);
        assertTrue(texts(next(boot(), LoginActivity.class)).contains("启动时网络异常："));
    }

    @Test
    public void hotUpdateSkipsAnOldIdAndABadOrMissingChecksum() throws Exception {
        Prefs.setHotfix(app, 1);
        assertFalse(HotUpdate.checkAndApply(app));
        String zip = Api.BASE + "/hotfix/1.zip";
        Api.BASE = serve(200, "{\"ok\":true,\"data\":{\"hotfix\":{\"id\":2,\"url\":\"" + zip + "\",\"sha256\":\"00\"}}}");
        assertFalse(HotUpdate.checkAndApply(app));
        Api.BASE = serve(200, "{\"ok\":true,\"data\":{\"hotfix\":{\"id\":2,\"url\":\"" + zip + "\"}}}");
        assertFalse(HotUpdate.checkAndApply(app));
        assertFalse(new File(app.getFilesDir(), "engine").exists());
        assertEquals(1, Prefs.hotfix(app));
    }

    @Test
    public void apiUnwrapsTheEnvelopeAndReportsEachFailure() throws Exception {
        assertEquals("一阁纳百器 · 校园版", Api.get("/api/v1/sys/config", false).getJSONObject("brand").getString("slogan"));
        assertEquals("ERR_AUTH", error(() -> Api.get("/api/v1/auth/me", true)).code);
        Api.token = "nobody";
        assertTrue(error(() -> Api.get("/api/v1/catalog", true)).isAuth());
        assertEquals("ERR_NOT_FOUND", error(() -> Api.download("/hotfix/nothing")).code);
        Api.BASE = serve(502, "<html>bad gateway</html>");
        Api.ApiError e = error(() -> Api.get("/x", false));
        assertEquals("ERR_FORMAT", e.code);
        assertEquals("服务器返回异常（HTTP 502）", e.getMessage());
        assertEquals("ERR_HTTP", error(() -> Api.download("/x")).code);
        Api.BASE = serve(200, "{\"data\":{}}");
        assertEquals("ERR", error(() -> Api.get("/x", false)).code);
    }

    @Test
    public void zipSkipsEntriesThatLeaveTheFolder() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (String n : new String[]{"engine/ok.txt", "engine/../evil.txt", "/abs.txt"}) {
                z.putNextEntry(new ZipEntry(n));
                z.write(1);
            }
        }
        File dir = Files.createTempDirectory("zip").toFile();
        File out = new File(dir, "engine");
        assertEquals(1, Zip.unzip(bo.toByteArray(), out, "engine/"));
        assertTrue(new File(out, "ok.txt").exists());
        assertEquals(1, dir.list().length);
    }

    /** A server of its own on a free port that answers every request with status and body. */
    private static String serve(int status, String body) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            byte[] b = body.getBytes("UTF-8");
            x.sendResponseHeaders(status, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    private interface Call { Object run() throws Exception; }

    private static Api.ApiError error(Call c) throws Exception {
        try {
            c.run();
        } catch (Api.ApiError e) {
            return e;
        }
        throw new AssertionError("no error");
    }
}
