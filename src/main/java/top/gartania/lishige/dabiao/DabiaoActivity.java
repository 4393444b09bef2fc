/*
 * A stopwatch with laps. The shown time is always derived from base plus the monotonic clock since
 * startedAt, so it keeps counting correctly across pauses of the screen. tick repaints the clock
 * and the toggle label and, while running, reposts itself on the main-thread handler every 30 ms;
 * onPause removes the pending tick and onResume starts it again. Laps are prepended so the newest
 * sits on top.
 */
package top.gartania.lishige.dabiao;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import top.gartania.lishige.ui.Screen;
import top.gartania.lishige.util.Ui;

/**
 * 打表：秒表，计次（新的在上）。
 */
public class DabiaoActivity extends Activity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can match the posted runnable.
     */
    private final Runnable tick = this::tick;
    private TextView clock, toggle;
    private LinearLayout laps;
    private boolean running;
    /** Time run before the last start; while running, the time since startedAt is added. */
    private long base, startedAt;
    /**
     * Numbers laps from 1; reset returns it to 0.
     */
    private int lapCount;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.statusBar(this, Ui.ACCENT);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.BG);
        page.addView(Screen.topBar(this, "打表", v -> finish()));

        clock = Ui.text(this, format(0), 56, Ui.TEXT, true);
        clock.setGravity(Gravity.CENTER);
        clock.setPadding(0, Ui.dp(this, 36), 0, Ui.dp(this, 20));
        page.addView(clock, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        toggle = button("开始", Ui.ACCENT);
        toggle.setOnClickListener(v -> {
            // Pausing folds the run time into base before running flips, because elapsed reads
            // running; starting only records the new start time.
            if (running) base = elapsed(); else startedAt = SystemClock.elapsedRealtime();
            running = !running;
            // Refreshes the label and starts or stops the repaint loop for the new state.
            tick();
        });
        TextView lap = button("计次", Ui.ACCENT_2);
        lap.setOnClickListener(v -> {
            // Laps are only taken while running.
            if (!running) return;
            TextView t = Ui.text(this, "计次 " + ++lapCount + "    " + format(elapsed()), 15, Ui.TEXT, false);
            t.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), Ui.dp(this, 10));
            // Index 0 puts the newest lap first.
            laps.addView(t, 0);
        });
        TextView reset = button("重置", Ui.TEXT_SUB);
        reset.setOnClickListener(v -> {
            // Reset also stops the watch, so tick repaints 00:00.00 and posts nothing.
            running = false;
            base = 0;
            lapCount = 0;
            laps.removeAllViews();
            tick();
        });
        buttons.addView(toggle);
        buttons.addView(lap);
        buttons.addView(reset);
        page.addView(buttons);

        ScrollView scroll = new ScrollView(this);
        laps = new LinearLayout(this);
        laps.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(laps);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, 0, 1);
        slp.topMargin = Ui.dp(this, 16);
        page.addView(scroll, slp);
        setContentView(page);
    }

    private TextView button(String s, int color) {
        TextView t = Ui.text(this, s, 15, 0xFFFFFFFF, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.round(color, Ui.dpf(this, 22)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 44));
        lp.setMargins(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
        t.setLayoutParams(lp);
        Ui.ripple(t);
        return t;
    }

    private long elapsed() {
        // While running adds time since the last start, e.g. base 5000 and started 1200 ms ago
        // gives 6200.
        return base + (running ? SystemClock.elapsedRealtime() - startedAt : 0);
    }

    private static String format(long ms) {
        // Minutes are not wrapped, e.g. 83456 ms shows as 01:23.45.
        return String.format(Locale.US, "%02d:%02d.%02d", ms / 60000, ms / 1000 % 60, ms / 10 % 100);
    }

    private void tick() {
        // Clearing first keeps at most one tick pending, since clicks and onResume also call tick.
        handler.removeCallbacks(tick);
        clock.setText(format(elapsed()));
        toggle.setText(running ? "暂停" : "开始");
        if (running) handler.postDelayed(tick, 30);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tick();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops repainting while paused; elapsed still counts because it reads the clock.
        handler.removeCallbacks(tick);
    }
}
