package top.gartania.lishige;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;
import top.gartania.lishige.net.Api;
import top.gartania.lishige.util.Prefs;

/** Shared helper: the backend stand-in on a free port with a copy of its data, and the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected Backend backend;
    protected File data;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = File.createTempFile("data", ".json");
        Files.copy(new File("stubs/data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        backend = Backend.start(0, data);
        Api.BASE = "http://127.0.0.1:" + backend.port();
        Api.token = "";
        Prefs.setBase(app, Api.BASE);
    }

    @After
    public void stopBackend() {
        backend.stop();
        data.delete();
    }

    /** Runs the main looper, its clock moving on, until ok holds (10 s at most). */
    public static void until(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 10000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Every text under v, one a line. */
    public static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    public static String texts(Activity a) { return texts(a.getWindow().getDecorView()); }

    /** Clicks the first view under a whose text is s. */
    public static void click(Activity a, String s) { find(a.getWindow().getDecorView(), s).performClick(); }

    public static TextView find(View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /** Waits for a to start an Activity, then creates and shows it. */
    public static <T extends Activity> T next(Activity a, Class<T> cls) {
        Intent[] it = new Intent[1];
        until(() -> (it[0] = shadowOf(a).getNextStartedActivity()) != null);
        if (!cls.getName().equals(it[0].getComponent().getClassName())) throw new AssertionError("started " + it[0].getComponent());
        return Robolectric.buildActivity(cls, it[0]).setup().get();
    }

    /** The dialog on screen, once it shows. */
    public static AlertDialog dialog() {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button and runs what it posts. */
    public static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs 张老师 in through Api and keeps what LoginActivity keeps. */
    protected void login() throws Exception {
        JSONObject r = Api.post("/api/v1/auth/login", new JSONObject().put("username", "张老师").put("password", "lsg12345"), false);
        Api.token = r.getString("token");
        Prefs.setToken(app, Api.token);
        Prefs.setProfile(app, r.getJSONObject("profile"));
        Prefs.setRev(app, r.getLong("catalog_rev"));
    }

    /** Changes the stand-in's data file; it reads it again on the next request. */
    protected void editData(Edit f) throws Exception {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        f.apply(d);
        Files.write(data.toPath(), d.toString().getBytes("UTF-8"));
        data.setLastModified(data.lastModified() + 2000);
    }

    protected interface Edit { void apply(JSONObject d) throws Exception; }
}
