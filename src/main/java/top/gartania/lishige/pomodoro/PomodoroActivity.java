package top.gartania.lishige.pomodoro;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import top.gartania.lishige.ui.Screen;
import top.gartania.lishige.util.Ui;

/**
 * 番茄钟：25 分钟专注，5 分钟休息，记完成的番茄数。
 */
public class PomodoroActivity extends Activity {

    private static final long FOCUS = 25 * 60_000L, BREAK = 5 * 60_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private TextView phase, clock, rounds, toggle;
    private boolean running, focus = true;
    /** Time left in the phase; while running it is worked out from end. */
    private long left = FOCUS, end;
    private int done;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.statusBar(this, Ui.ACCENT);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.BG);
        page.addView(Screen.topBar(this, "番茄钟", v -> finish()));

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        phase = Ui.text(this, "", 16, Ui.TEXT_SUB, true);
        clock = Ui.text(this, "", 64, Ui.TEXT, true);
        rounds = Ui.text(this, "", 13, Ui.TEXT_SUB, false);
        box.addView(phase);
        box.addView(clock);
        box.addView(rounds);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setPadding(0, Ui.dp(this, 24), 0, 0);
        toggle = button("开始", Ui.ACCENT);
        toggle.setOnClickListener(v -> {
            if (running) pause(); else start();
        });
        TextView reset = button("重置", Ui.TEXT_SUB);
        reset.setOnClickListener(v -> {
            pause();
            focus = true;
            left = FOCUS;
            show();
        });
        buttons.addView(toggle);
        buttons.addView(reset);
        box.addView(buttons);
        page.addView(box, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
        show();
    }

    private TextView button(String s, int color) {
        TextView t = Ui.text(this, s, 15, 0xFFFFFFFF, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.round(color, Ui.dpf(this, 22)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 110), Ui.dp(this, 44));
        lp.setMargins(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        t.setLayoutParams(lp);
        Ui.ripple(t);
        return t;
    }

    private void start() {
        running = true;
        end = SystemClock.elapsedRealtime() + left;
        tick();
    }

    private void pause() {
        if (running) left = end - SystemClock.elapsedRealtime();
        running = false;
        handler.removeCallbacks(tick);
        show();
    }

    private void tick() {
        handler.removeCallbacks(tick);
        if (!running) return;
        left = end - SystemClock.elapsedRealtime();
        // A loop, since the screen may come back after more than one phase has run out.
        while (left <= 0) {
            if (focus) done++;
            focus = !focus;
            left += focus ? FOCUS : BREAK;
            end += focus ? FOCUS : BREAK;
        }
        show();
        handler.postDelayed(tick, 1000);
    }

    private void show() {
        long s = (left + 999) / 1000;
        phase.setText(focus ? "专注" : "休息");
        clock.setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
        rounds.setText("已完成 " + done + " 个番茄");
        toggle.setText(running ? "暂停" : "开始");
    }

    @Override
    protected void onResume() {
        super.onResume();
        tick();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }
}
