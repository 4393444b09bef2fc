package top.gartania.lishige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import top.gartania.lishige.attendance.AttendanceActivity;
import top.gartania.lishige.net.Api;
import top.gartania.lishige.notes.NotesActivity;
import top.gartania.lishige.util.Prefs;

public class HomeTest extends AppTest {

    private HomeActivity open() throws Exception {
        login();
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        until(() -> texts(h).contains("便笺"));
        return h;
    }

    private static void tap(HomeActivity h, String title) { ((View) find(h.getWindow().getDecorView(), title).getParent()).performClick(); }

    @Test
    public void homeListsTheUsersToolsAndOpensThem() throws Exception {
        HomeActivity h = open();
        String t = texts(h);
        for (String s : new String[]{"张老师", "v1.0.0", "点名", "打表", "计算器", "便笺", "单位换算", "记账本", "番茄钟"}) assertTrue(s, t.contains(s));
        tap(h, "便笺");
        next(h, NotesActivity.class);
        tap(h, "点名");
        Intent it = shadowOf(h).getNextStartedActivity();
        assertEquals(AttendanceActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("2026级大数据一班", it.getStringExtra("name"));
    }

    @Test
    public void aPollShowsANewlyAssignedToolAndAnExpiredTokenSignsOut() throws Exception {
        editData(d -> d.getJSONArray("users").getJSONObject(0).put("tools", new JSONArray().put("notes")));
        HomeActivity h = open();
        assertFalse(texts(h).contains("计算器"));
        editData(d -> d.getJSONArray("users").getJSONObject(0).put("rev", 2).getJSONArray("tools").put("calculator"));
        until(() -> texts(h).contains("计算器"));
        assertEquals(2, Prefs.rev(app));
        Api.token = "expired";
        next(h, LoginActivity.class);
        assertEquals("", Prefs.token(app));
    }

    @Test
    public void checkForUpdateOffersTheNewReleaseOrSaysNone() throws Exception {
        HomeActivity h = open();
        click(h, "检查更新");
        AlertDialog d = dialog();
        assertEquals("发现新版本 1.1.0", shadowOf(d).getTitle().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/download/lishige-1.1.0.apk", view.getDataString());
        editData(x -> x.getJSONObject("release").put("version_code", 1));
        click(h, "检查更新");
        until(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signOutForgetsTheToken() throws Exception {
        HomeActivity h = open();
        click(h, "退出登录");
        next(h, LoginActivity.class);
        assertEquals("", Prefs.token(app));
        assertEquals("", Api.token);
    }
}
