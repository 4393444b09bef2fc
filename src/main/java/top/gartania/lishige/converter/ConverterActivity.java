/*
 * Converts a typed value between units of length, weight or temperature. Category chips pick the
 * unit list shown in both spinners, and any change to the value, either spinner or the category
 * runs convert, which writes the result line. Length and weight scale through a shared base unit
 * using FACTORS; temperature converts to Celsius and then to the target unit.
 */
package top.gartania.lishige.converter;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;

import top.gartania.lishige.ui.Screen;
import top.gartania.lishige.util.Ui;

/**
 * 单位换算：长度、重量、温度。
 */
public class ConverterActivity extends Activity {

    private static final String[] CATS = {"长度", "重量", "温度"};
    /**
     * Rows follow CATS order and columns match the FACTORS entries for the same category.
     */
    private static final String[][] UNITS = {
            {"米", "千米", "厘米", "毫米", "英寸", "英尺"}, {"千克", "克", "斤", "磅"}, {"摄氏度", "华氏度", "开尔文"}};
    /** How many metres or kilograms one unit is. 温度 is not a ratio and goes through 摄氏度 instead. */
    private static final double[][] FACTORS = {{1, 1000, 0.01, 0.001, 0.0254, 0.3048}, {1, 0.001, 0.5, 0.45359237}};

    /**
     * Selects the row of UNITS and FACTORS; index 2 is temperature, which convert handles by
     * formula.
     */
    private int cat;
    private final TextView[] chips = new TextView[CATS.length];
    private EditText value;
    private Spinner from, to;
    private TextView result;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.statusBar(this, Ui.ACCENT);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.BG);
        page.addView(Screen.topBar(this, "单位换算", v -> finish()));

        LinearLayout tabs = new LinearLayout(this);
        tabs.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), 0);
        for (int i = 0; i < CATS.length; i++) {
            int idx = i;
            chips[i] = Ui.text(this, CATS[i], 13.5f, Ui.TEXT, true);
            chips[i].setGravity(Gravity.CENTER);
            chips[i].setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            chips[i].setOnClickListener(v -> setCat(idx));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
            tabs.addView(chips[i], lp);
        }
        page.addView(tabs);

        LinearLayout card = Screen.card(this);
        value = new EditText(this);
        value.setHint("输入数值");
        value.setText("1");
        value.setTextSize(18);
        value.setTextColor(Ui.TEXT);
        // Signed decimal input so negative temperatures can be typed.
        value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        card.addView(value);
        from = new Spinner(this);
        to = new Spinner(this);
        card.addView(from);
        card.addView(Ui.text(this, "换算为", 11.5f, Ui.TEXT_SUB, false));
        card.addView(to);
        result = Ui.text(this, "", 22, Ui.ACCENT, true);
        result.setPadding(0, Ui.dp(this, 12), 0, 0);
        card.addView(result);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.setMargins(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), 0);
        page.addView(card, clp);
        setContentView(page);

        AdapterView.OnItemSelectedListener l = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { convert(); }
            public void onNothingSelected(AdapterView<?> p) {}
        };
        from.setOnItemSelectedListener(l);
        to.setOnItemSelectedListener(l);
        value.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int c, int a) {}
            public void afterTextChanged(Editable s) { convert(); }
        });
        // Called after the listeners are attached so the first convert fills the result line.
        setCat(0);
    }

    private void setCat(int c) {
        cat = c;
        for (int i = 0; i < chips.length; i++) {
            chips[i].setTextColor(i == c ? 0xFFFFFFFF : Ui.TEXT_SUB);
            chips[i].setBackground(Ui.round(i == c ? Ui.ACCENT : Ui.SURFACE, Ui.dpf(this, 16), Ui.LINE, Ui.dpf(this, 1)));
        }
        // Fresh adapters on every category switch, so both selections start again from the first
        // unit.
        from.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, UNITS[c]));
        to.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, UNITS[c]));
        // The target defaults to the second unit, e.g. 1 米 shows as 0.001 千米.
        to.setSelection(1);
        convert();
    }

    private void convert() {
        int f = from.getSelectedItemPosition(), t = to.getSelectedItemPosition();
        try {
            // Empty text or a lone "-" fails BigDecimal parsing and falls through to the prompt
            // below.
            double v = new BigDecimal(value.getText().toString().trim()).doubleValue(), r;
            if (cat == 2) {
                // Temperature goes through Celsius, e.g. 212 华氏度 gives (212−32)×5/9 = 100, and 开尔文
                // then adds 273.15 for 373.15.
                double c = f == 0 ? v : f == 1 ? (v - 32) * 5 / 9 : v - 273.15;
                r = t == 0 ? c : t == 1 ? c * 9 / 5 + 32 : c + 273.15;
            } else {
                // Scales to the base unit and back, e.g. 2 斤 to 磅 is 2×0.5/0.45359237 ≈
                // 2.204622622.
                r = v * FACTORS[cat][f] / FACTORS[cat][t];
            }
            // Ten significant digits hide the binary rounding, so 1 英寸 gives 2.54 厘米.
            result.setText(new BigDecimal(r).round(new MathContext(10)).stripTrailingZeros().toPlainString() + " " + UNITS[cat][t]);
        } catch (NumberFormatException e) {
            result.setText("请输入数字");
        }
    }
}
