/*
 * Shows a splash while a background thread loads server config, runs the hot update check and
 * validates the stored token. Routing waits for two signals, boot finished and the minimum splash
 * time passed, and either one may arrive second. maybeRoute then runs once, opening HomeActivity
 * for a valid token and LoginActivity otherwise. Any boot error is forwarded to the next screen.
 */
package top.gartania.lishige;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONObject;

import top.gartania.lishige.net.Api;
import top.gartania.lishige.ui.SplashView;
import top.gartania.lishige.util.HotUpdate;
import top.gartania.lishige.util.Prefs;
import top.gartania.lishige.util.Ui;

/**
 * 冷启动入口：品牌闪屏 → 拉 /sys/config → 检查热更新 → 凭证校验 → 路由。
 * 网络故障也照常路由（带错误提示）。
 */
public class MainActivity extends Activity {

    /**
     * This is longer than the 1700 ms splash animation, so the animation can finish before
     * routing.
     */
    private static final long MIN_SPLASH = 1900;   // 闪屏最短时长（毫秒）
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The volatile fields are written on the boot thread and read on the main thread. minElapsed
     * and routed are used only on the main thread.
     */
    private volatile boolean netReady = false;
    private boolean minElapsed = false;
    private boolean routed = false;
    private volatile boolean tokenValid = false;
    private volatile String bootError = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Ui.statusBar(this, Ui.BG);

        SplashView splash = new SplashView(this);
        setContentView(splash);
        splash.start(1700);

        // 先把当前节点同步进 Api（boot 中可能被改写）
        String base = Prefs.base(this);
        // 命中旧的 http:// 默认地址 → 改写为 https，并回写持久化
        if (base.startsWith("http://api.example")
                || base.startsWith("http://admin.example")) {
            base = "https://" + base.substring("http://".length());
            Prefs.setBase(this, base);
        }
        // An empty stored base falls back to the default https base.
        Api.BASE = TextUtils.isEmpty(base) ? "https://api.example" : base;
        Api.token = Prefs.token(this);

        // boot：/sys/config + 热更新（离线也放行）
        new Thread(this::bootstrap, "lsg-boot").start();

        // 闪屏最短时长
        main.postDelayed(() -> { minElapsed = true; maybeRoute(); }, MIN_SPLASH);
    }

    /**
     * Config loads first because it may replace Api.BASE before the token check below.
     */
    private void bootstrap() {
        try {
            JSONObject sys = Api.get("/api/v1/sys/config?platform=android&version_code="
                    + HotUpdate.versionCode(this), false);
            JSONObject brand = sys.optJSONObject("brand");
            JSONObject splash = sys.optJSONObject("splash");
            if (brand != null) {
                // Branding is saved only when a brand object is present. The splash minimum
                // defaults to 1800 ms.
                Prefs.setBranding(this,
                        brand.optString("name", "理事阁"),
                        brand.optString("slogan", "一阁纳百器"),
                        splash != null ? splash.optInt("min_ms", 1800) : 1800);
            }
            Prefs.setPoll(this, sys.optInt("poll_interval", 3));
            String apiBase = sys.optString("api_base", "");
            if (!TextUtils.isEmpty(apiBase)) {
                Api.BASE = apiBase;
                Prefs.setBase(this, apiBase);
            }
        } catch (Exception e) {
            bootError = e.getMessage() == null ? "网络异常" : e.getMessage();
        }
        try { HotUpdate.checkAndApply(this); } catch (Exception e) { /* 热更新失败不影响启动 */ }

        // Without a token, tokenValid stays false and routing goes to login.
        if (!TextUtils.isEmpty(Api.token)) {
            try {
                Api.get("/api/v1/auth/me", true);
                tokenValid = true;
            } catch (Api.ApiError ae) {
                // Only an auth error clears Prefs and the token. Other server errors and network
                // failures keep the session valid, so offline users still reach HomeActivity.
                if (ae.isAuth()) {
                    Prefs.clear(this);
                    Api.token = "";
                }
                tokenValid = !ae.isAuth();
            } catch (Exception e) {
                tokenValid = true;   // 网络问题不清 token
            }
        }
        netReady = true;
        // Posting to the main thread keeps maybeRoute on one thread, the same as the delayed
        // callback.
        main.post(this::maybeRoute);
    }

    private void maybeRoute() {
        // Whichever of the two callbacks comes second passes this check, and routed stops any
        // further run.
        if (routed || !netReady || !minElapsed) return;
        routed = true;
        View root = getWindow().getDecorView();
        // The window fades out over 240 ms, and the end action then starts the next screen.
        root.animate().alpha(0f).setDuration(240).withEndAction(() -> {
            Intent it;
            if (tokenValid && !TextUtils.isEmpty(Api.token)) {
                it = new Intent(this, HomeActivity.class);
            } else {
                it = new Intent(this, LoginActivity.class);
            }
            if (!TextUtils.isEmpty(bootError)) {
                it.putExtra("boot_error", bootError);
            }
            startActivity(it);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing keeps the splash out of the back stack.
            finish();
        }).start();
    }
}
