package top.gartania.lishige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import top.gartania.lishige.net.Api;
import top.gartania.lishige.util.Prefs;

public class LoginTest extends AppTest {

    private LoginActivity l;

    @Before
    public void open() { l = Robolectric.buildActivity(LoginActivity.class).setup().get(); }

    /** Types name and password, presses the button and waits until it is free again and text shows. */
    private void submit(String button, String u, String p, String text) {
        View root = l.getWindow().getDecorView();
        edit(root, "姓名").setText(u);
        edit(root, "密码").setText(p);
        click(l, button);
        until(() -> find(root, button) != null && find(root, button).isEnabled() && texts(l).contains(text));
    }

    private static EditText edit(View v, String hint) {
        if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).startsWith(hint)) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void signInKeepsTheSessionAndOpensHome() throws Exception {
        submit("登 录", "张老师", "lsg12345", "登 录");
        next(l, HomeActivity.class);
        assertFalse(Prefs.token(app).isEmpty());
        assertEquals(Api.token, Prefs.token(app));
        assertEquals("张老师", Prefs.profileJson(app).getString("name"));
        assertEquals(1, Prefs.rev(app));
    }

    @Test
    public void signInShowsEachRefusal() {
        submit("登 录", "张老师", "", "请输入用户名和密码");
        submit("登 录", "李四", "pass1234", "申请审核中，请耐心等待管理员通过");
        submit("登 录", "王五", "pass1234", "申请未通过：资料不完整");
        submit("登 录", "赵六", "pass1234", "账号已被停用，请联系管理员");
        for (int i = 0; i < 5; i++) submit("登 录", "张老师", "wrong" + i, "用户名或密码错误");
        submit("登 录", "张老师", "lsg12345", "操作过于频繁，请稍后再试");
        assertEquals("", Prefs.token(app));
    }

    @Test
    public void applyShowsTheQueueNumberThenReturnsToSignIn() {
        click(l, "注册申请");
        submit("提交注册申请", "新老师", "weakpass", "密码至少 8 位，且含字母和数字");
        submit("提交注册申请", "新老师", "pass5678", "提交注册申请");
        AlertDialog d = dialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("第 2 位"));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(l).contains("登 录"));
    }

    @Test
    public void applyAnsweredAfterLeavingShowsNoDialog() {
        click(l, "注册申请");
        l.finish();
        submit("提交注册申请", "新老师", "pass5678", "提交注册申请");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverAddressPointsTheAppAtABackend() {
        String stand = Api.BASE;
        Api.BASE = "http://127.0.0.1:1";
        Prefs.setBase(app, Api.BASE);
        ((View) find(l.getWindow().getDecorView(), "理事阁").getParent().getParent()).performLongClick();
        AlertDialog d = dialog();
        EditText e = edit(shadowOf(d).getView(), "服务器地址");
        assertEquals("http://127.0.0.1:1", e.getText().toString());
        e.setText(stand);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(stand, Prefs.base(app));
        submit("登 录", "张老师", "lsg12345", "登 录");
        next(l, HomeActivity.class);
    }
}
