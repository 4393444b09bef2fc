/*
 * A four-function calculator: keys append their text to expr, "=" evaluates it, and the display
 * shows either the expression or the result. eval reads numbers and operators left to right in one
 * pass, keeping a running sum and a pending product so × and ÷ bind tighter than + and −. After
 * "=", the done flag decides whether the next key starts fresh or continues from the result.
 */
package top.gartania.lishige.calculator;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;

import top.gartania.lishige.ui.Screen;
import top.gartania.lishige.util.Ui;

/**
 * 计算器：四则运算，先乘除后加减。
 */
public class CalculatorActivity extends Activity {

    /**
     * Each inner array is one keypad row; keys share their row's width equally, so the two-key top
     * row has wider keys.
     */
    private static final String[][] KEYS = {
            {"C", "⌫"}, {"7", "8", "9", "÷"}, {"4", "5", "6", "×"}, {"1", "2", "3", "−"}, {".", "0", "=", "+"}};

    private TextView display;
    /**
     * Holds the raw key text, including the "×", "÷" and "−" signs that eval parses.
     */
    private String expr = "";
    /** Set after "=", so the next digit starts a new expression while an operator goes on from the result. */
    private boolean done;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.statusBar(this, Ui.ACCENT);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.BG);
        page.addView(Screen.topBar(this, "计算器", v -> finish()));

        display = Ui.text(this, "", 34, Ui.TEXT, true);
        display.setHint("0");
        display.setHintTextColor(Ui.TEXT_HINT);
        display.setGravity(Gravity.END | Gravity.BOTTOM);
        display.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16));
        page.addView(display, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout pad = new LinearLayout(this);
        pad.setOrientation(LinearLayout.VERTICAL);
        pad.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 16));
        for (String[] row : KEYS) {
            LinearLayout r = new LinearLayout(this);
            for (String k : row) r.addView(key(k), keyParams());
            pad.addView(r);
        }
        page.addView(pad);
        setContentView(page);
    }

    private TextView key(String k) {
        // Anything other than a digit or "." is styled as an operator, C and ⌫ included.
        boolean op = !Character.isDigit(k.charAt(0)) && !k.equals(".");
        TextView t = Ui.text(this, k, 22, k.equals("=") ? 0xFFFFFFFF : op ? Ui.ACCENT : Ui.TEXT, op);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.round(k.equals("=") ? Ui.ACCENT : Ui.SURFACE, Ui.dpf(this, 14), Ui.LINE, Ui.dpf(this, 1)));
        t.setOnClickListener(v -> press(k));
        Ui.ripple(t);
        return t;
    }

    private LinearLayout.LayoutParams keyParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 60), 1);
        lp.setMargins(Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 5));
        return lp;
    }

    private void press(String k) {
        if (k.equals("C")) {
            expr = "";
        } else if (k.equals("⌫")) {
            if (!expr.isEmpty()) expr = expr.substring(0, expr.length() - 1);
        } else if (k.equals("=")) {
            if (expr.isEmpty()) return;
            String r = eval(expr);
            // An error clears the expression while the display shows the error text; a result
            // stays in expr so an operator can continue from it.
            expr = r == null ? "" : r;
            done = true;
            display.setText(r == null ? "错误" : r);
            return;
        } else {
            // After "=", a digit or "." starts over, while an operator appends, e.g. result 5 then
            // "+" gives "5+".
            if (done && (Character.isDigit(k.charAt(0)) || k.equals("."))) expr = "";
            expr += k;
        }
        // Any non-"=" key clears done, so only the key right after "=" can restart the expression.
        done = false;
        display.setText(expr);
    }

    /** Null when the expression is incomplete or divides by zero. */
    private static String eval(String s) {
        try {
            // A one-element array lets number advance the shared read position.
            int[] p = {0};
            // sum holds finished terms and term the current product, e.g. "2+3×4": term 2, "+"
            // moves it to sum and starts term 3, "×" makes term 12, result 14.
            BigDecimal sum = BigDecimal.ZERO, term = number(s, p);
            while (p[0] < s.length()) {
                char op = s.charAt(p[0]++);
                BigDecimal n = number(s, p);
                // DECIMAL64 rounds to 16 digits, so 1÷3 returns a value instead of failing on a
                // non-terminating quotient.
                if (op == '×') term = term.multiply(n);
                else if (op == '÷') term = term.divide(n, MathContext.DECIMAL64);
                else {
                    sum = sum.add(term);
                    // A minus starts a negated term, e.g. "10−4÷2": sum 10, term −4, then ÷2 makes
                    // −2, result 8.
                    term = op == '+' ? n : n.negate();
                }
            }
            // Trailing zeros are dropped and exponents avoided, e.g. 2.50 shows as 2.5 and 10 as
            // 10 rather than 1E+1.
            return sum.add(term).stripTrailingZeros().toPlainString();
        } catch (ArithmeticException | NumberFormatException e) {
            // An expression ending in an operator reads an empty number and fails parsing;
            // dividing by zero throws ArithmeticException.
            return null;
        }
    }

    /** Reads one number at p, with a leading minus sign allowed (a negative result typed on). */
    private static BigDecimal number(String s, int[] p) {
        int start = p[0];
        // A sign is accepted only at the start of a number, so a negative result such as "-3" can
        // be followed by "×2".
        if (p[0] < s.length() && (s.charAt(p[0]) == '-' || s.charAt(p[0]) == '−')) p[0]++;
        while (p[0] < s.length() && (Character.isDigit(s.charAt(p[0])) || s.charAt(p[0]) == '.')) p[0]++;
        // The keypad minus is turned into an ASCII minus so BigDecimal can parse it.
        return new BigDecimal(s.substring(start, p[0]).replace('−', '-'));
    }
}
