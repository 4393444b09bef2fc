/*
 * Robolectric tests of the roll-call screen against the server that Api talks to. Each test logs
 * in with the inherited login helper, opens AttendanceActivity for a class name and waits with
 * until for the roster to load before acting. Students are marked through row dialogs and reports
 * are uploaded through the report dialog. HistoryActivity is then rebuilt to read back what the
 * server kept. The second test seeds a report with Api.post, so it too needs the login first.
 */
package top.gartania.lishige.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import top.gartania.lishige.AppTest;
import top.gartania.lishige.module.ModuleRegistry;
import top.gartania.lishige.net.Api;

public class AttendanceTest extends AppTest {

    private static final String CLASS = "2026级大数据一班";

    /**
     * The roster loads asynchronously; waiting until 郑九 appears means the rows exist before any
     * click.
     */
    private AttendanceActivity open(Intent it) {
        AttendanceActivity a = Robolectric.buildActivity(AttendanceActivity.class, it).setup().get();
        until(() -> texts(a).contains("郑九"));
        return a;
    }

    /** Sets a student's status through the row's dialog; OTHER also takes the reason. */
    private static void mark(AttendanceActivity a, String student, Status st, String reason) {
        ((View) find(a.getWindow().getDecorView(), student).getParent().getParent()).performClick();
        // The status dialog lists its choices in Status declaration order, so the ordinal selects
        // the matching item.
        shadowOf(dialog()).clickOnItem(st.ordinal());
        // Only a status that asks for a reason opens a second dialog, whose view is a single
        // EditText, so callers pass a reason exactly then.
        if (reason == null) return;
        AlertDialog r = dialog();
        ((EditText) shadowOf(r).getView()).setText(reason);
        press(r, AlertDialog.BUTTON_POSITIVE);
    }

    /** Generates the report, uploads it and returns its text. */
    private static String upload(AttendanceActivity a) {
        click(a, "生成汇报");
        AlertDialog d = dialog();
        String text = shadowOf(d).getMessage().toString();
        // Clearing earlier toasts means the wait below can only end on the toast raised by this
        // upload.
        ShadowToast.reset();
        press(d, AlertDialog.BUTTON_POSITIVE);
        until(() -> "已上传".equals(ShadowToast.getTextOfLatestToast()));
        return text;
    }

    private static String history() {
        // Each call builds a new HistoryActivity, so the list is fetched from the server afresh.
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        until(() -> texts(h).contains("应到"));
        return texts(h);
    }

    @Test
    public void rollCallMakesTheReportAndUploadsIt() throws Exception {
        login();
        AttendanceActivity a = open(ModuleRegistry.get("attendance").buildIntent(app, CLASS));
        assertTrue(texts(a).contains("陈老师"));
        String[] names = {"陈二", "张三", "周七", "吴八", "郑九"};
        // The five named students take the statuses after the first one, in declaration order.
        // Only 郑九 gets a reason, and it appears in the report's leave line. The sixth roster
        // member keeps its initial status.
        for (int i = 0; i < names.length; i++) mark(a, names[i], Status.values()[i + 1], i == 4 ? "病假" : null);
        // The course input is the second child of the row labelled 所上课程.
        EditText course = (EditText) ((ViewGroup) find(a.getWindow().getDecorView(), "所上课程").getParent()).getChildAt(1);
        course.setText("高等数学");
        String text = upload(a);
        // The report text is passed as the failure message, so a mismatch shows the whole report.
        assertTrue(text, text.contains("所上课程：高等数学\n授课老师：\n应到人数：6人\n实到人数：3人\n请假人数：1人 郑九（病假）"));
        assertTrue(history().contains("高等数学 · "));
        assertTrue(history().contains("应到 6 · 实到 3 · 请假 1 · 迟到 2 · 旷课 1 · 早退 1"));
    }

    @Test
    public void anUploadedReportReopensAndIsUpdated() throws Exception {
        login();
        // Seeds a saved report directly: id 0 makes it a new report, with 吴八 absent and 郑九 on
        // leave for 事假.
        JSONObject res = new JSONObject().put("吴八", "ABSENT").put("郑九", "OTHER");
        Api.post("/api/v1/attendance/reports", new JSONObject().put("id", 0).put("name", CLASS).put("course", "大学英语")
                .put("results", res).put("reasons", new JSONObject().put("郑九", "事假")), true);
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        until(() -> texts(h).contains("大学英语"));
        ((View) find(h.getWindow().getDecorView(), "›").getParent().getParent()).performClick();
        AttendanceActivity a = next(h, AttendanceActivity.class);
        until(() -> texts(a).contains("旷课"));
        assertTrue(texts(a).contains("事假"));
        // Marking 吴八 present clears the only absence, so the re-uploaded report shows 0 absent.
        mark(a, "吴八", Status.PRESENT, null);
        String text = upload(a);
        assertTrue(text, text.contains("所上课程：大学英语") && text.contains("旷课人数：0人"));
        // Generating the report again and pressing the neutral button copies its text to the
        // clipboard, which must equal the uploaded text.
        press(dialogAfter(a), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(text, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        String list = history();
        // The upload replaces the seeded report instead of adding one: 旷课 1 is gone and the entry
        // names 张老师 as editor.
        assertTrue(list, list.contains("旷课 0") && list.contains("修改人 张老师") && !list.contains("旷课 1"));
    }

    private static AlertDialog dialogAfter(AttendanceActivity a) {
        click(a, "生成汇报");
        return dialog();
    }

    @Test
    public void theBarOpensTimetableAndHistoryAndAnUnknownRosterShowsWhy() throws Exception {
        login();
        AttendanceActivity a = open(ModuleRegistry.get("attendance").buildIntent(app, CLASS));
        click(a, "课表");
        String t = texts(next(a, TimetableActivity.class));
        assertTrue(t, t.contains("高等数学") && t.contains("A101 · 孙老师"));
        click(a, "历史");
        next(a, HistoryActivity.class);
        // A class name with no roster shows the not-found message on screen in place of rows.
        AttendanceActivity none = Robolectric.buildActivity(AttendanceActivity.class, ModuleRegistry.get("attendance").buildIntent(app, "无此班")).setup().get();
        until(() -> texts(none).contains("未找到名单：无此班"));
    }
}
