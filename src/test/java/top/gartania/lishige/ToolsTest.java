/*
 * Robolectric tests that drive each built-in tool module only through its widgets and then check
 * the text on screen. Each test opens its activity with open, which builds the module's intent
 * from ModuleRegistry, and finds inputs with all. Clicks, text reads, dialogs and button presses
 * go through helpers inherited from AppTest. Tests that involve timers or posted callbacks advance
 * the main looper by hand, and the ledger test reopens the activity to check what was kept.
 */
package top.gartania.lishige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import top.gartania.lishige.calculator.CalculatorActivity;
import top.gartania.lishige.converter.ConverterActivity;
import top.gartania.lishige.dabiao.DabiaoActivity;
import top.gartania.lishige.ledger.LedgerActivity;
import top.gartania.lishige.module.ModuleRegistry;
import top.gartania.lishige.notes.NotesActivity;
import top.gartania.lishige.pomodoro.PomodoroActivity;

public class ToolsTest extends AppTest {
    <T extends Activity> T open(Class<T> c, String slug) {
        return Robolectric.buildActivity(c, ModuleRegistry.get(slug).buildIntent(app, "")).setup().get();
    }

    /**
     * Collects every view under v that is an instance of c, depth first with a parent ahead of its
     * children, so index 0 is the first match in layout order. The list is empty when nothing
     * matches.
     */
    static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return out;
    }

    /**
     * Presses one key per character of keys; splitting on the empty string yields single
     * characters, so ÷ and × each count as one key. Returns the third line of the screen text,
     * which these cases treat as the display. Nothing resets the calculator between calls.
     */
    static String calc(Activity a, String keys) {
        for (String k : keys.split("")) click(a, k);
        return texts(a).split("\n")[2];
    }

    @Test public void calculator() {
        CalculatorActivity a = open(CalculatorActivity.class, "calculator");
        assertEquals("0.3", calc(a, "0.1+0.2="));
        assertEquals("3.5", calc(a, "7÷2="));
        assertEquals("14", calc(a, "2+3×4="));
        // Starts with ÷, so it acts on the 14 left by the previous case; dividing by zero shows 错误
        // instead of a number.
        assertEquals("错误", calc(a, "÷0="));
    }

    @Test public void converter() {
        ConverterActivity a = open(ConverterActivity.class, "converter");
        EditText v = all(a.getWindow().getDecorView(), EditText.class).get(0);
        v.setText("1500");
        // The result is checked right after setText, so typing alone updates it without a button
        // press.
        assertTrue(texts(a).contains("1.5 千米"));
        click(a, "温度");
        v.setText("100");
        // 100 turns into 212 华氏度 because 100 × 9/5 + 32 = 212.
        assertTrue(texts(a).contains("212 华氏度"));
        List<Spinner> s = all(a.getWindow().getDecorView(), Spinner.class);
        v.setText("212");
        s.get(0).setSelection(1);
        s.get(1).setSelection(2);
        // The spinner selection callbacks only run once the main looper is idled. 212 °F is (212 −
        // 32) × 5/9 = 100 °C, and adding 273.15 gives 373.15.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(a).contains("373.15 开尔文"));
        v.setText("abc");
        assertTrue(texts(a).contains("请输入数字"));
    }

    @Test public void ledger() {
        LedgerActivity a = open(LedgerActivity.class, "ledger");
        List<EditText> e = all(a.getWindow().getDecorView(), EditText.class);
        e.get(0).setText("0");
        // An amount of 0 is refused with a toast, and nothing is recorded.
        click(a, "记一笔");
        assertEquals("请输入大于 0 的金额", ShadowToast.getTextOfLatestToast());
        click(a, "收入");
        e.get(0).setText("100");
        e.get(1).setText("工资");
        click(a, "记一笔");
        click(a, "支出");
        e.get(0).setText("30.5");
        e.get(1).setText("午饭");
        click(a, "记一笔");
        // A fresh activity has none of the previous one's field state, so the figures below prove
        // the two entries were stored. 100 − 30.5 gives the 69.5 balance, and the later entry, 午饭,
        // is listed above the earlier one.
        a = open(LedgerActivity.class, "ledger");
        String t = texts(a);
        assertTrue(t.contains("收入 100    支出 30.5    结余 69.5"));
        assertTrue(t.indexOf("午饭") < t.indexOf("工资"));
        // The first delete button belongs to the top row, 午饭, so confirming it leaves only the 100
        // income.
        click(a, "删除");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(a).contains("结余 100"));
        assertFalse(texts(a).contains("午饭"));
    }

    @Test public void pomodoro() {
        PomodoroActivity a = open(PomodoroActivity.class, "pomodoro");
        click(a, "开始");
        // Running 25 minutes and one second past the start ends the work period and moves one
        // second into the break. The screen shows this as 04:59, with one finished round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25).plusSeconds(1));
        assertTrue(texts(a).contains("休息\n04:59\n已完成 1 个番茄"));
    }

    @Test public void dabiao() {
        DabiaoActivity a = open(DabiaoActivity.class, "dabiao");
        click(a, "开始");
        // Each lap shows the time since start: the first after 1.5 s, the second after 2.5 s. The
        // newest lap is listed first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        click(a, "计次");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(a, "计次");
        // A click moves Robolectric's clock on a few milliseconds.
        assertTrue(texts(a).matches("(?s).*计次 2    00:02\\.5\\d\n计次 1    00:01\\.5\\d.*"));
    }

    void note(Activity a, String title, String body) {
        // The new-note dialog's first EditText takes the title and the second takes the body; the
        // positive button saves.
        click(a, "＋ 新建");
        List<EditText> e = all(dialog().getWindow().getDecorView(), EditText.class);
        e.get(0).setText(title);
        e.get(1).setText(body);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test public void notes() {
        NotesActivity a = open(NotesActivity.class, "notes");
        note(a, "ab", "cd");
        note(a, "zz", "");
        ((ViewGroup) find(a.getWindow().getDecorView(), "zz").getParent()).getChildAt(1).performClick();
        String t = texts(a);
        assertTrue(t.indexOf("zz") < t.indexOf("ab") && t.contains("取消置顶"));
        EditText s = all(a.getWindow().getDecorView(), EditText.class).get(0);
        // The search box is the first EditText and filters the list as text is typed. Clearing it
        // brings both notes back before the delete.
        s.setText("bc");
        assertFalse(texts(a).contains("ab"));
        s.setText("");
        // zz is pinned at the top, so the first delete button is zz's, and only ab remains.
        click(a, "删除");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(texts(a).contains("zz"));
        assertTrue(texts(a).contains("ab"));
    }
}
