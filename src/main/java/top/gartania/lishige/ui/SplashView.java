package top.gartania.lishige.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import top.gartania.lishige.util.Prefs;
import top.gartania.lishige.util.Ui;

/** 品牌闪屏：字标 + 品牌名 + 标语，居中于背景色上；start 淡入。 */
public class SplashView extends LinearLayout {

    private final TextView badge;

    public SplashView(Context c) {
        super(c);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Ui.BG);
        String brand = Prefs.brand(c);
        badge = Ui.letter(c, brand, 72);
        addView(badge, new LayoutParams(Ui.dp(c, 72), Ui.dp(c, 72)));
        TextView name = Ui.text(c, brand, 26, Ui.TEXT, true);
        LayoutParams np = new LayoutParams(-2, -2);
        np.topMargin = Ui.dp(c, 16);
        addView(name, np);
        TextView slogan = Ui.text(c, Prefs.slogan(c), 13, Ui.TEXT_SUB, false);
        slogan.setLetterSpacing(0.25f);
        LayoutParams sp = new LayoutParams(-2, -2);
        sp.topMargin = Ui.dp(c, 6);
        addView(slogan, sp);
    }

    /** 在 ms 毫秒内淡入，字标同时由小放大。 */
    public void start(int ms) {
        setAlpha(0f);
        animate().alpha(1f).setDuration(ms).start();
        badge.setScaleX(0.8f);
        badge.setScaleY(0.8f);
        badge.animate().scaleX(1f).scaleY(1f).setDuration(ms).start();
    }
}
