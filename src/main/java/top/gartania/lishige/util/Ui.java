/*
 * Shared view helpers. Sizes come from a screen-width factor that is computed on first use and
 * cached. Fonts are loaded once from bundled assets. Icons are decoded on a three-thread pool,
 * kept in a 64-entry memory cache and set on the main thread. Because dp, dpf and text all scale
 * by the same cached factor, a layout built with them shrinks or grows as a whole. The factor,
 * fonts, cache, pool and main handler are static and shared by every caller.
 */
package top.gartania.lishige.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 统一 UI 工具：dp、圆角、字体、主题色、异步图标、全局样式。
 *  设计基准 393dp。屏幕宽度自适应，内容整体再缩约 14%（DENSITY）。 */
public final class Ui {
    private Ui() {
    }


    // 基准设计宽度（dp）；DENSITY 把内容整体再缩约 14%，更紧凑。
    private static final float BASE_WIDTH_DP = 393f;
    /**
     * Applied on top of adapt in dp and dpf; text uses TEXT_SCALE instead.
     */
    private static final float DENSITY = 0.86f;

    // 文字再略微小一点（~8%），信息更紧凑
    private static final float TEXT_SCALE = 0.92f;

    /**
     * 0 means not yet computed; the first value computed is kept for the life of the process.
     */
    private static float ADAPT = 0f;

    public static float adapt(Context c) {
        if (ADAPT == 0f) {
            try {
                DisplayMetrics dm =
                        c.getResources().getDisplayMetrics();
                float dpW = dm.widthPixels / dm.density;           // 当前屏幕宽度（dp）
                float r = dpW / BASE_WIDTH_DP;                      // 相对基准的缩放率
                // 不夸张放缩：限制在 ±14%，大小差异不明显
                ADAPT = Math.max(0.86f, Math.min(1.14f, r));
            } catch (Throwable ignore) {
                ADAPT = 1f;
            }
        }
        return ADAPT;
    }

    /** 字号专用适配：对 adapt 开方，使字号随屏宽的变化更平缓。 */
    public static float textAdapt(Context c) {
        // For example, an adapt of 0.86 becomes about 0.93 and 1.14 becomes about 1.07.
        return (float) Math.sqrt(adapt(c));
    }


    // 全局字体：打包 Noto Sans CJK；加载失败时回退系统默认字体。
    private static Typeface F_REG, F_BOLD;
    private static boolean F_TRIED = false;

    public static Typeface font(Context c, boolean bold) {
        if (!F_TRIED) {
            // The flag is set before loading, so a failed load is not retried on later calls.
            F_TRIED = true;
            try {
                F_REG = Typeface.createFromAsset(c.getApplicationContext().getAssets(),
                        "fonts/NotoSansCJK-Regular.ttc");
                F_BOLD = Typeface.createFromAsset(c.getApplicationContext().getAssets(),
                        "fonts/NotoSansCJK-Bold.ttc");
            } catch (Throwable e) {
                // Both fonts are cleared together, so if either fails to load, both styles fall
                // back to the system defaults.
                F_REG = null;
                F_BOLD = null;
            }
        }
        Typeface t = bold ? F_BOLD : F_REG;
        return t != null ? t : (bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    // 主题色
    public static final int ACCENT = 0xff1b6ef3;// 品牌主色（蓝）
    public static final int ACCENT_2 = 0xff0e9f6e;// 第二强调色（绿）
    public static final int BG = 0xfff2f4f8; // 白灰背景
    public static final int SURFACE = 0xffffffff;  // 卡片纯白（最前层）
    public static final int SURFACE_2 = 0xfff7f9fc;  // 次级层（浅蓝白）
    public static final int TEXT = 0xff17202e; // 正文（深色）
    public static final int TEXT_SUB = 0xff6b7a90;
    public static final int TEXT_HINT = 0xff9aa6b8; // 提示/辅助字（浅灰）
    public static final int LINE = 0xffe5e8ef; // 发丝线（浅灰，低干扰）
    public static final int OK = 0xff12b76a;  // 绿（成功）
    public static final int WARN = 0xfff79009;  // 橙（警示）
    public static final int ERR = 0xfff04438;  // 红（错误）


    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The default LruCache counts entries, so this holds 64 bitmaps whatever their size; asset
     * icons and URL icons share it.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(64);
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);


    public static void runOnUi(Runnable r) {
        // Posting to the main looper lets pool threads update views; the runnable runs later even
        // when posted from the main thread.
        MAIN.post(r);
    }

    public static void runOnUiDelayed(Runnable r, long delay) {
        MAIN.postDelayed(r, delay);
    }


    public static int dp(Context c, float v) {
        float r = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
        // Example: 16dp on a density-3 screen is 48px; times 0.86 gives 41.28, and with adapt 1
        // the cast truncates it to 41px.
        return (int) (r * DENSITY * adapt(c));
    }

    public static float dpf(Context c, float v) {
        float r = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
        return r * DENSITY * adapt(c);
    }


    public static GradientDrawable round(int color, float radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    public static GradientDrawable round(int color, float radiusPx, int strokeColor, float strokePx) {
        GradientDrawable d = round(color, radiusPx);
        // A zero or negative stroke width draws no border; the width is truncated to whole pixels.
        if (strokePx > 0) d.setStroke((int) strokePx, strokeColor);
        return d;
    }

    public static GradientDrawable gradient(int c1, int c2, float radiusPx) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        d.setCornerRadius(radiusPx);
        return d;
    }


    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // Example: 14sp with a textAdapt of 1 becomes 12.88sp.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * TEXT_SCALE * textAdapt(c));// 字号再略缩 + 大小屏适配（用 textAdapt）
        t.setTextColor(color);
        t.setTypeface(font(c, bold));
        return t;
    }


    public static TextView letter(Context c, String name, int size) {
        TextView l = new TextView(c);
        // Shows the first character of name, or "理" when name is null or empty.
        l.setText(name != null && !name.isEmpty() ? name.substring(0, 1) : "理");
        l.setTextColor(0xffffffff);
        // Here size sets the text in sp and the corner radius below in dp; neither goes through
        // TEXT_SCALE.
        l.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * 0.42f);
        l.setTypeface(font(c, true));
        l.setGravity(Gravity.CENTER); // 使字居中
        int[] palette = new int[]{0xff1e6fff, 0xff3b82f6, 0xff0ea5e9, 0xff2563eb, 0xff0284c7, 0xff4f46e5};
        // The name's hash picks one of the six colors, so the same name always gets the same
        // background.
        int bg = palette[Math.abs((name == null ? "理" : name).hashCode()) % palette.length];
        // Gradient from the picked color to that color mixed 55% toward white.
        l.setBackground(gradient(bg, blend(bg, 0xffffffff, 0.55f), dp(c, size / 2.4f)));
        return l;
    }

    public static int blend(int a, int b, float t) {
        int r = (int) (Color.red(a) * (1 - t) + Color.red(b) * t);
        int g = (int) (Color.green(a) * (1 - t) + Color.green(b) * t);
        int bl = (int) (Color.blue(a) * (1 - t) + Color.blue(b) * t);
        // Mixes each channel linearly and returns an opaque color, since the alpha of both inputs
        // is dropped. With t 0.55, a red channel of 30 blended toward 255 gives 153.
        return Color.rgb(r, g, bl);
    }


    public static void toast(Context c, String s) {
        Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
    }


    public static void ripple(View v) {
        try {
            TypedValue tv = new TypedValue();
            if (v.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
                // Uses the theme's selectable-item background as the foreground, so the view shows
                // touch feedback; any failure leaves the view unchanged.
                v.setForeground(v.getContext().getDrawable(tv.resourceId));
            }
        } catch (Throwable ignore) {
        }
    }


    public static void statusBar(Activity a, int color) {
        Window w = a.getWindow();
        w.setStatusBarColor(color);
        w.setNavigationBarColor(SURFACE);
        // 状态栏图标随背景深浅自动切换（浅底用深色图标，深底用白图标）
        int flags = w.getDecorView().getSystemUiVisibility();
        if (isLightColor(color)) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // SURFACE is white, so the light-navigation flag is set on every call.
        if (isLightColor(SURFACE)) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        w.getDecorView().setSystemUiVisibility(flags);
    }

    // 颜色是否偏浅（亮度>0.62），用于切换状态栏深浅图标
    private static boolean isLightColor(int c) {
        double lum = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255.0;
        // Weighted luminance: BG scores about 0.96 and gets dark icons, while ACCENT scores about
        // 0.39 and gets light icons.
        return lum > 0.62;
    }


    // 有 url 时走网络加载，否则读本地 assets/icons/ 下的 png。
    public static void loadIcon(ImageView v, String url, String localFile) {
        if (url != null && !url.isEmpty()) {
            // A URL takes precedence over the local file.
            loadIcon(v, url);
            return;
        }
        if (localFile != null && !localFile.isEmpty()) {
            // The prefix keeps an asset name from colliding with a URL key in the shared cache.
            String key = "asset:" + localFile;
            Bitmap b = CACHE.get(key);
            if (b != null) {
                v.setImageBitmap(b);
                return;
            }
            POOL.execute(() -> {
                try (InputStream in = v.getContext().getAssets().open("icons/" + localFile + ".png")) {
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    // An icon that fails to decode is neither cached nor shown, so the next call
                    // tries again.
                    if (bmp != null) {
                        CACHE.put(key, bmp);
                        runOnUi(() -> v.setImageBitmap(bmp));
                    }
                } catch (Exception ignore) {
                }
            });
            return;
        }
    }


    public static void loadIcon(ImageView v, String url) {
        // With no URL, nothing is loaded and the view is left unchanged.
        if (url == null || url.isEmpty()) return;
        Bitmap b = CACHE.get(url);
        if (b != null) {
            v.setImageBitmap(b);
            return;
        }
        POOL.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Connect and read are each limited to 8 seconds; any failure, including a
                // timeout, leaves the image unchanged.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("User-Agent", "Lishige-Android/1.0");
                Bitmap bmp;
                try (InputStream in = conn.getInputStream()) {
                    bmp = BitmapFactory.decodeStream(in);
                } finally {
                    // Disconnect runs whether or not the read succeeded.
                    conn.disconnect();
                }
                if (bmp != null) {
                    CACHE.put(url, bmp);
                    runOnUi(() -> v.setImageBitmap(bmp));
                }
            } catch (Exception ignore) {
            }
        });
    }


    public static View spacer(Context c, int dp) {
        View v = new View(c);
        // Zero width and a scaled height, for use as vertical space inside a vertical
        // LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(0, dp(c, dp)));
        return v;
    }


    public static View divider(Context c) {
        View v = new View(c);
        // 发丝线（0.6dp，至少 1px）
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(c, 0.6f)));
        // The height above uses max because dp truncates: at density 1, 0.6 × 0.86 is 0.52, which
        // casts to 0px.
        lp.topMargin = dp(c, 10);
        lp.bottomMargin = dp(c, 10);
        v.setLayoutParams(lp);
        v.setBackgroundColor(LINE);
        return v;
    }
}
