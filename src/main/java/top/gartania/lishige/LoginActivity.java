/*
 * Builds the login and registration screen entirely in code, with one name field and one password
 * field shared by both modes. The tab pair calls setMode, which swaps the hint block, the button
 * label and the tab highlight. Submit runs doLogin or doRegister, depending on the mode. Each of
 * these checks for empty input, sets busy, posts JSON on a worker thread and returns to the UI
 * thread. On success, login stores the session and opens HomeActivity, while registration shows
 * the queue position. Failures pass through friendly into the error line. A long press on the
 * brand header opens the server address editor.
 */
package top.gartania.lishige;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import top.gartania.lishige.net.Api;
import top.gartania.lishige.util.HotUpdate;
import top.gartania.lishige.util.Prefs;
import top.gartania.lishige.util.Ui;

/** 登录/注册页：姓名 + 密码；注册即提交申请（待审核）。代码内构建，零 XML。 */
public class LoginActivity extends Activity {

    /**
     * Both modes read the same two fields, so switching tabs keeps what was typed.
     */
    private EditText etUser, etPass;
    private TextView tabLogin, tabReg, submit, error;
    private LinearLayout loginForm, regForm;
    /**
     * Decides which request submit sends and which label setBusy restores. Only setMode changes
     * it.
     */
    private boolean loginMode = true;
    /**
     * The submit listener checks this flag, so a second tap while a request runs is ignored.
     * setBusy is the only place that sets or clears it.
     */
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.statusBar(this, Ui.BG);
        // Resizing the window when the keyboard opens lets the ScrollView bring the lower fields
        // and the button into view.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // build() must run first, because it assigns the error field that the next lines write to.
        setContentView(build());
        // 启动时网络异常信息
        String be = getIntent().getStringExtra("boot_error");
        // MainActivity adds boot_error only when its config request failed. When the extra is
        // absent or empty, the error line stays blank.
        if (!TextUtils.isEmpty(be)) error.setText("启动时网络异常：" + be);
    }

    private View build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFF5F7FB);

        // 支持小屏滚动
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(this, 16), Ui.dp(this, 28),
                Ui.dp(this, 16), Ui.dp(this, 16));
        // -1 and -2 mean MATCH_PARENT and WRAP_CONTENT. Full width with wrapped height lets the
        // content grow taller than the screen and scroll.
        sv.addView(wrap, new FrameLayout.LayoutParams(-1, -2));

        // 品牌头
        LinearLayout brandRow = new LinearLayout(this);
        brandRow.setOrientation(LinearLayout.HORIZONTAL);
        brandRow.setGravity(Gravity.CENTER_VERTICAL);
        brandRow.setPadding(Ui.dp(this, 14), Ui.dp(this, 14),
                Ui.dp(this, 14), Ui.dp(this, 14));
        brandRow.setBackground(Ui.gradient(Ui.ACCENT, 0xFF4C8DFF,
                Ui.dpf(this, 20)));
        brandRow.addView(Ui.letter(this, "理", 54),
                new LinearLayout.LayoutParams(Ui.dp(this, 54), Ui.dp(this, 54)));

        LinearLayout tbox = new LinearLayout(this);
        tbox.setOrientation(LinearLayout.VERTICAL);
        // Brand and slogan come from Prefs, which MainActivity's startup config fills. They are
        // read once, when the screen is built.
        TextView t1 = Ui.text(this, Prefs.brand(this), 24, 0xFFFFFFFF, true);
        TextView t2 = Ui.text(this, Prefs.slogan(this), 12, 0xFFDCE8FF, false);
        t2.setLetterSpacing(0.25f);
        tbox.addView(t1);
        LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(-2, -2);
        l2.topMargin = Ui.dp(this, 4);
        tbox.addView(t2, l2);
        // Zero width with weight 1 gives the text column all the width left beside the 54dp letter
        // badge.
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(0, -2, 1);
        bLp.leftMargin = Ui.dp(this, 14);
        brandRow.addView(tbox, bLp);
        wrap.addView(brandRow);
        // 长按品牌头：设置服务器地址
        brandRow.setOnLongClickListener(v -> { editServer(); return true; });

        // 表单卡片
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                Ui.dp(this, 14), Ui.dp(this, 14));
        card.setBackground(Ui.round(0xFFFFFFFF,
                Ui.dpf(this, 20), 0xFFE3E9F2, Ui.dpf(this, 1)));
        card.setElevation(0);
        LinearLayout.LayoutParams cd = new LinearLayout.LayoutParams(-1, -2);
        cd.topMargin = Ui.dp(this, 12);
        wrap.addView(card, cd);

        // 标签切换（分段控件）
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBackground(Ui.round(0xFFF4F7FC, Ui.dpf(this, 12)));
        tabs.setPadding(Ui.dp(this, 4), Ui.dp(this, 4),
                Ui.dp(this, 4), Ui.dp(this, 4));
        tabLogin = Ui.text(this, "登录", 14, Ui.TEXT, true);
        tabReg = Ui.text(this, "注册申请", 14, Ui.TEXT_SUB, false);
        tabLogin.setGravity(Gravity.CENTER);
        tabReg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                0, Ui.dp(this, 40), 1);
        tabs.addView(tabLogin, tp);
        // Both tabs have weight 1, so each takes half of the segmented control.
        tabs.addView(tabReg, new LinearLayout.LayoutParams(
                0, Ui.dp(this, 40), 1));
        card.addView(tabs);

        // 公共输入
        card.addView(new View(this), new LinearLayout.LayoutParams(0,
                Ui.dp(this, 2)));

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        etUser = input("姓名（2-24 位，可用中文）", false);
        etPass = input("密码（至少 8 位，含字母和数字）", true);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                -1, Ui.dp(this, 44));
        ip.topMargin = Ui.dp(this, 12);
        form.addView(etUser, ip);
        LinearLayout.LayoutParams ip2 = new LinearLayout.LayoutParams(
                -1, Ui.dp(this, 44));
        ip2.topMargin = Ui.dp(this, 10);
        form.addView(etPass, ip2);
        card.addView(form);

        // 登录说明
        loginForm = new LinearLayout(this);
        loginForm.setOrientation(LinearLayout.VERTICAL);
        TextView hLogin = Ui.text(this,
                "使用管理员已审核通过的账号登录", 11.5f, Ui.TEXT_SUB, false);
        LinearLayout.LayoutParams hp2 = new LinearLayout.LayoutParams(-1, -2);
        hp2.topMargin = Ui.dp(this, 8);
        loginForm.addView(hLogin, hp2);
        card.addView(loginForm);

        // 注册说明
        regForm = new LinearLayout(this);
        regForm.setOrientation(LinearLayout.VERTICAL);
        // It starts hidden because loginMode starts true, and setMode flips it.
        regForm.setVisibility(View.GONE);
        TextView hReg = Ui.text(this,
                "提交后需管理员审核并分配可用软件，通过后用上面的账号密码登录",
                11.5f, Ui.TEXT_SUB, false);
        hReg.setLineSpacing(Ui.dpf(this, 3), 1f);
        LinearLayout.LayoutParams hp3 = new LinearLayout.LayoutParams(-1, -2);
        hp3.topMargin = Ui.dp(this, 8);
        regForm.addView(hReg, hp3);
        card.addView(regForm);

        // 错误提示
        error = Ui.text(this, "", 12, Ui.ERR, false);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2);
        ep.topMargin = Ui.dp(this, 6);
        card.addView(error, ep);

        // 主按钮
        submit = new TextView(this);
        submit.setText("登 录");
        submit.setTextSize(15);
        submit.setTextColor(0xFFFFFFFF);
        submit.setTypeface(Typeface.DEFAULT_BOLD);
        submit.setGravity(Gravity.CENTER);
        submit.setBackground(Ui.round(Ui.ACCENT, Ui.dpf(this, 10)));
        submit.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = Ui.dp(this, 12);
        card.addView(submit, bp);

        // setBusy also disables the view, but the busy check still guards against a click that was
        // already queued.
        submit.setOnClickListener(e -> {
            if (busy) return;
            if (loginMode) doLogin(); else doRegister();
        });

        tabLogin.setOnClickListener(v -> setMode(true));
        tabReg.setOnClickListener(v -> setMode(false));

        root.addView(sv);
        return root;
    }

    /**
     * Both the form and the server dialog use this helper. With pwd set, the password variation
     * masks the typed characters.
     */
    private EditText input(String hint, boolean pwd) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(0xFF8A96AA);
        e.setTextColor(Ui.TEXT);
        e.setTextSize(14.5f);
        e.setSingleLine(true);
        e.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        e.setBackground(Ui.round(0xFFF2F6FC, Ui.dpf(this, 12),
                Ui.LINE, Ui.dpf(this, 1)));
        e.setInputType(pwd
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        return e;
    }

    /**
     * Only the active tab gets the gradient, and passing null removes it from the other. Clearing
     * error stops a message from one mode showing in the other.
     */
    private void setMode(boolean login) {
        loginMode = login;
        loginForm.setVisibility(login ? View.VISIBLE : View.GONE);
        regForm.setVisibility(login ? View.GONE : View.VISIBLE);
        submit.setText(login ? "登 录" : "提交注册申请");
        tabLogin.setTextColor(login ? 0xFFFFFFFF : Ui.TEXT_SUB);
        tabReg.setTextColor(login ? Ui.TEXT_SUB : 0xFFFFFFFF);
        tabLogin.setBackground(login ? Ui.gradient(0xFF2563EB, 0xFF60A5FA,
                Ui.dpf(this, 9)) : null);
        tabReg.setBackground(!login ? Ui.gradient(0xFF2563EB, 0xFF60A5FA,
                Ui.dpf(this, 9)) : null);
        error.setText("");
    }

    private void doLogin() {
        // The name is trimmed but the password is not, so spaces around the password are sent as
        // typed.
        final String u = etUser.getText().toString().trim();
        final String p = etPass.getText().toString();
        // Only emptiness is checked here. The length and character rules in the hints are not
        // enforced locally.
        if (u.isEmpty() || p.isEmpty()) {
            error.setText("请输入用户名和密码"); return;
        }
        // This runs before the thread starts, so the button is already disabled when the request
        // begins.
        setBusy(true, "登录中…");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("username", u);
                body.put("password", p);
                // Device data sent with the login: the stored device id, the model, the OS release
                // and the app version code.
                JSONObject dev = new JSONObject();
                dev.put("id", Prefs.deviceId(this));
                dev.put("model", android.os.Build.MODEL);
                dev.put("os", "Android " + android.os.Build.VERSION.RELEASE);
                dev.put("version_code", HotUpdate.versionCode(this));
                body.put("device", dev);

                // Any exception thrown here, including Api.ApiError, goes to the catch block
                // below. Nothing is stored in that case.
                JSONObject resp = Api.post("/api/v1/auth/login", body, false);
                // optString gives an empty string when token is missing. The profile may be null
                // and catalog_rev defaults to 0, and all three are stored as received.
                String tok = resp.optString("token");
                JSONObject profile = resp.optJSONObject("profile");
                Prefs.setToken(this, tok);
                Prefs.setProfile(this, profile);
                Prefs.setRev(this, resp.optLong("catalog_rev", 0));
                // Api.token is updated in memory as well as in Prefs. MainActivity loads it the
                // same way at startup.
                Api.token = tok;

                // View changes and activity navigation run on the UI thread.
                runOnUiThread(() -> {
                    setBusy(false, null);
                    Intent it = new Intent(this, HomeActivity.class);
                    startActivity(it);
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    // Finishing removes this screen, so Back from HomeActivity does not return to
                    // the login.
                    finish();
                });
            } catch (Exception ex) {
                // The message is built on the worker thread and captured as final for the UI
                // runnable.
                final String msg = friendly(ex);
                runOnUiThread(() -> { setBusy(false, null); error.setText(msg); });
            }
        }, "lsg-login").start();
    }

    private void doRegister() {
        final String u = etUser.getText().toString().trim();
        final String p = etPass.getText().toString();
        // Same emptiness check as login. Only the message restates the password rules.
        if (u.isEmpty() || p.isEmpty()) {
            error.setText("用户名与密码必填（密码至少 8 位，含字母和数字）");
            return;
        }
        setBusy(true, "提交中…");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("username", u);
                body.put("password", p);
                JSONObject resp = Api.post("/api/v1/auth/register", body, false);
                // If the response has no queue_no, the dialog shows position 1.
                int q = resp.optInt("queue_no", 1);
                runOnUiThread(() -> {
                    setBusy(false, null);
                    // A dialog needs a live window. If the screen is finishing or destroyed, the
                    // result is dropped, though busy is still cleared first.
                    if (isFinishing() || isDestroyed()) return;
                    // Acknowledging the dialog switches to login mode with the same name and
                    // password still filled in.
                    new AlertDialog.Builder(this)
                            .setTitle("申请已提交")
                            .setMessage("你的注册申请已进入审核队列（第 " + q + " 位）。"
                                    + "\n管理员通过并分配权限后即可登录使用。")
                            .setPositiveButton("知道了", (d, w) -> setMode(true))
                            .show();
                });
            } catch (Exception ex) {
                final String msg = friendly(ex);
                runOnUiThread(() -> { setBusy(false, null); error.setText(msg); });
            }
        }, "lsg-register").start();
    }

    /**
     * A non-null txt shows a progress label. Null restores the label for the current mode, for
     * example "提交注册申请" when loginMode is false.
     */
    private void setBusy(boolean b, String txt) {
        busy = b;
        submit.setEnabled(!b);
        submit.setAlpha(b ? 0.6f : 1f);
        if (txt != null) submit.setText(txt);
        else submit.setText(loginMode ? "登 录" : "提交注册申请");
    }

    /**
     * Four known server codes get fixed wording, and ERR_REJECTED also appends the server message.
     * Any other ApiError shows its message as is. Any other exception is reported as a network
     * error, with a fallback text when its message is null.
     */
    private String friendly(Exception ex) {
        if (ex instanceof Api.ApiError) {
            Api.ApiError a = (Api.ApiError) ex;
            switch (a.code) {
                case "ERR_PENDING": return "申请审核中，请耐心等待管理员通过";
                case "ERR_REJECTED": return "申请未通过：" + a.getMessage();
                case "ERR_DISABLED": return "账号已被停用，请联系管理员";
                case "ERR_RATE_LIMIT": return "操作过于频繁，请稍后再试";
                default: return a.getMessage();
            }
        }
        return "网络异常：" + (ex.getMessage() == null ? "请检查网络" : ex.getMessage());
    }

    /** 服务器地址：显示当前 Api.BASE，保存后持久化并立即生效。 */
    private void editServer() {
        // The field is prefilled with the current Api.BASE so it can be edited in place.
        EditText e = input("服务器地址，如 http://127.0.0.1:8080", false);
        e.setText(Api.BASE);
        new AlertDialog.Builder(this)
                .setTitle("服务器地址")
                .setView(e)
                .setPositiveButton("保存", (d, w) -> {
                    String b = e.getText().toString().trim();
                    // The trimmed text goes to both Prefs and Api.BASE, so it takes effect now and
                    // on the next start. Cancel changes nothing. If an empty value is saved,
                    // MainActivity falls back to its default base on the next launch.
                    Prefs.setBase(this, b);
                    Api.BASE = b;
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
