/*
 * Builds the home screen in code: a header with the stored profile name and version, a grid of
 * catalog tiles, and buttons for an update check and sign-out. Each onResume starts a poll chain
 * in which load fetches the catalog on a background thread, the UI thread applies the result
 * through render, and next schedules the following load. The gen counter is the state that ends
 * old chains: onResume and onPause both bump it, and a load whose generation no longer matches
 * returns before fetching or rescheduling. An auth error from the catalog request ends the chain
 * by signing out.
 */
package top.gartania.lishige;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import top.gartania.lishige.module.ModuleRegistry;
import top.gartania.lishige.net.Api;
import top.gartania.lishige.util.HotUpdate;
import top.gartania.lishige.util.Prefs;
import top.gartania.lishige.util.Ui;

/** 主页：当前用户 + 管理员分配的软件（轮询目录保持最新）+ 检查更新 + 退出登录。代码内构建，零 XML。 */
public class HomeActivity extends Activity {

    /**
     * Tiles per grid row; render pads the last row up to this count.
     */
    private static final int COLUMNS = 4;
    private LinearLayout grid;
    private TextView hint;
    /**
     * False until the first catalog response in this activity instance, so the first request asks
     * with rev=0 and gets full items even when a rev is already stored.
     */
    private boolean loaded = false;
    /** 每次 onResume/onPause 加一；旧的轮询链发现不一致即停止。 */
    private int gen = 0;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.statusBar(this, Ui.BG);
        setContentView(build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pre-increment so this chain owns the new generation; a later pause or resume bumps it
        // again and the chain stops at its next load.
        load(++gen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Bumping without loading makes any pending delayed load stale, so polling stops while the
        // screen is paused.
        gen++;
    }

    private View build() {
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setBackgroundColor(0xFFF5F7FB);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(this, 16), Ui.dp(this, 28), Ui.dp(this, 16), Ui.dp(this, 16));
        sv.addView(wrap, new FrameLayout.LayoutParams(-1, -2));

        // 用户头
        JSONObject p = Prefs.profileJson(this);
        // Prefers name, then username, then an empty string.
        String name = p.optString("name", p.optString("username", ""));
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        head.setBackground(Ui.gradient(Ui.ACCENT, 0xFF4C8DFF, Ui.dpf(this, 20)));
        head.addView(Ui.letter(this, name, 54), new LinearLayout.LayoutParams(Ui.dp(this, 54), Ui.dp(this, 54)));
        LinearLayout tbox = new LinearLayout(this);
        tbox.setOrientation(LinearLayout.VERTICAL);
        tbox.addView(Ui.text(this, name, 20, 0xFFFFFFFF, true));
        tbox.addView(Ui.text(this, Prefs.brand(this) + " v" + HotUpdate.versionName(this), 12, 0xFFDCE8FF, false));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, -2, 1);
        tl.leftMargin = Ui.dp(this, 14);
        head.addView(tbox, tl);
        wrap.addView(head);

        // 软件宫格
        TextView sec = Ui.text(this, "我的软件", 14, Ui.TEXT, true);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-1, -2);
        sl.topMargin = Ui.dp(this, 16);
        sl.bottomMargin = Ui.dp(this, 8);
        wrap.addView(sec, sl);
        grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        grid.setBackground(Ui.round(Ui.SURFACE, Ui.dpf(this, 20), 0xFFE3E9F2, Ui.dpf(this, 1)));
        wrap.addView(grid);
        hint = Ui.text(this, "暂无可用软件，请等待管理员分配", 12, Ui.TEXT_HINT, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, Ui.dp(this, 24), 0, Ui.dp(this, 24));
        hint.setVisibility(View.GONE);
        // The hint lives inside the grid, so render must add it back after clearing the grid.
        grid.addView(hint, new LinearLayout.LayoutParams(-1, -2));

        // 底部操作
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(-1, -2);
        al.topMargin = Ui.dp(this, 16);
        wrap.addView(actions, al);
        TextView update = button("检查更新", Ui.ACCENT);
        update.setOnClickListener(v -> checkUpdate());
        TextView logout = button("退出登录", Ui.ERR);
        logout.setOnClickListener(v -> signOut());
        actions.addView(update, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0, -2, 1);
        ll.leftMargin = Ui.dp(this, 10);
        actions.addView(logout, ll);
        return sv;
    }

    private TextView button(String s, int color) {
        TextView t = Ui.text(this, s, 14, color, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        t.setBackground(Ui.round(Ui.SURFACE, Ui.dpf(this, 10), Ui.LINE, Ui.dpf(this, 1)));
        Ui.ripple(t);
        return t;
    }

    /** 拉目录：本页首次带 rev=0 取全量，之后带已存 rev，无变化时服务端不回 items。 */
    private void load(int g) {
        // Stale chains stop here, e.g. resume sets gen to 3, pause makes it 4, and the delayed
        // load(3) returns without fetching or scheduling again.
        if (g != gen) return;
        // The rev is read on the UI thread before the worker starts, so the request uses the value
        // current at scheduling time.
        final long rev = loaded ? Prefs.rev(this) : 0;
        new Thread(() -> {
            try {
                JSONObject r = Api.get("/api/v1/catalog?rev=" + rev, true);
                runOnUiThread(() -> {
                    loaded = true;
                    // Keeps the sent rev when the response has none.
                    Prefs.setRev(this, r.optLong("rev", rev));
                    JSONArray items = r.optJSONArray("items");
                    // No items means nothing changed, so the current grid is left as is.
                    if (items != null) render(items);
                    // The next poll is scheduled after success and after ordinary failures; the
                    // auth branch below returns without it, which ends the chain.
                    next(g);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (e instanceof Api.ApiError && ((Api.ApiError) e).isAuth()) {
                        signOut();
                        return;
                    }
                    Ui.toast(this, "目录刷新失败：" + e.getMessage());
                    next(g);
                });
            }
        }, "lsg-catalog").start();
    }

    private void next(int g) {
        // The poll setting is multiplied by 1000, e.g. 30 gives 30000; the same generation is
        // carried forward so load can reject it if the screen paused meanwhile.
        Ui.runOnUiDelayed(() -> load(g), Prefs.poll(this) * 1000L);
    }

    private void render(JSONArray items) {
        grid.removeAllViews();
        grid.addView(hint);
        LinearLayout row = null;
        int n = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // Items with no object or with a slug unknown to ModuleRegistry are skipped without
            // counting, so the remaining tiles fill rows without gaps.
            if (it == null || !ModuleRegistry.has(it.optString("slug"))) continue;
            if (n % COLUMNS == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row);
            }
            row.addView(tile(it), new LinearLayout.LayoutParams(0, -2, 1));
            n++;
        }
        // 末行补空位，保持列宽一致
        while (n % COLUMNS != 0) {
            row.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
            n++;
        }
        hint.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
    }

    private View tile(JSONObject it) {
        String slug = it.optString("slug");
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        ImageView icon = new ImageView(this);
        Ui.loadIcon(icon, it.optString("icon", ""), slug);
        t.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        // The catalog title wins; otherwise the module's own title is used, and get is only
        // reached for slugs that passed the has check in render.
        TextView title = Ui.text(this, it.optString("title", ModuleRegistry.get(slug).title()), 12, Ui.TEXT, false);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 6);
        t.addView(title, lp);
        t.setOnClickListener(v -> startActivity(
                ModuleRegistry.get(slug).buildIntent(this, it.optString("native_id", ""))));
        Ui.ripple(t);
        return t;
    }

    private void checkUpdate() {
        new Thread(() -> {
            JSONObject rel = HotUpdate.checkRelease(this);
            runOnUiThread(() -> {
                // A null release is reported as already up to date.
                if (rel == null) {
                    Ui.toast(this, "已是最新版本");
                    return;
                }
                // The check ran off the UI thread, so the activity may be finishing or destroyed
                // by now; the dialog is skipped in that case.
                if (isFinishing() || isDestroyed()) return;
                new AlertDialog.Builder(this)
                        .setTitle("发现新版本 " + rel.optString("version_name"))
                        .setMessage(rel.optString("notes"))
                        .setPositiveButton("下载", (d, w) -> startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(rel.optString("url")))))
                        .setNegativeButton("稍后", null)
                        .show();
            });
        }, "lsg-release").start();
    }

    private void signOut() {
        // Clears the stored prefs and empties the static token, then opens login and finishes this
        // screen so back does not return to it.
        Prefs.clear(this);
        Api.token = "";
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
