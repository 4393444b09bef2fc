package top.gartania.lishige.ledger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import top.gartania.lishige.ui.Screen;
import top.gartania.lishige.util.Ui;

/**
 * 记账本：收入 / 支出 + 合计 + 本地持久化（SharedPreferences JSON）。
 */
public class LedgerActivity extends Activity {

    private SharedPreferences sp;
    private JSONArray data = new JSONArray();
    private boolean income;
    private TextView inChip, outChip, totals;
    private EditText amount, note;
    private LinearLayout listBox;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.statusBar(this, Ui.ACCENT);
        sp = getSharedPreferences("ledger", MODE_PRIVATE);
        try { data = new JSONArray(sp.getString("data", "[]")); } catch (Exception ignored) {}

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.BG);
        page.addView(Screen.topBar(this, "记账本", v -> finish()));
        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 24));
        scroll.addView(box);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout form = Screen.card(this);
        LinearLayout types = new LinearLayout(this);
        outChip = chip("支出", false);
        inChip = chip("收入", true);
        types.addView(outChip);
        types.addView(inChip);
        form.addView(types);
        amount = input("金额");
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        form.addView(amount);
        note = input("备注");
        form.addView(note);
        TextView add = Screen.ghost(this, "记一笔");
        add.setOnClickListener(v -> add());
        form.addView(add);
        box.addView(form);

        totals = Ui.text(this, "", 13, Ui.TEXT_SUB, true);
        totals.setPadding(Ui.dp(this, 4), Ui.dp(this, 14), 0, Ui.dp(this, 8));
        box.addView(totals);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        box.addView(listBox);
        setContentView(page);
        setIncome(false);
        render();
    }

    private TextView chip(String s, boolean in) {
        TextView t = Ui.text(this, s, 13, Ui.TEXT, true);
        t.setPadding(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        t.setOnClickListener(v -> setIncome(in));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = Ui.dp(this, 8);
        t.setLayoutParams(lp);
        return t;
    }

    private void setIncome(boolean in) {
        income = in;
        for (TextView t : new TextView[]{inChip, outChip}) {
            boolean on = (t == inChip) == in;
            t.setTextColor(on ? 0xFFFFFFFF : Ui.TEXT_SUB);
            t.setBackground(Ui.round(on ? (t == inChip ? Ui.OK : Ui.ERR) : Ui.SURFACE_2, Ui.dpf(this, 14)));
        }
    }

    private EditText input(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(0xFF8A96AA);
        e.setTextSize(14);
        e.setTextColor(Ui.TEXT);
        e.setSingleLine(true);
        return e;
    }

    private void add() {
        BigDecimal a;
        try { a = new BigDecimal(amount.getText().toString().trim()); } catch (NumberFormatException e) { a = BigDecimal.ZERO; }
        if (a.signum() <= 0) {
            Ui.toast(this, "请输入大于 0 的金额");
            return;
        }
        try {
            JSONObject e = new JSONObject();
            e.put("type", income ? "收入" : "支出");
            e.put("amount", a.stripTrailingZeros().toPlainString());
            e.put("note", note.getText().toString().trim());
            e.put("time", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
            data.put(e);
        } catch (Exception ignored) {}
        amount.setText("");
        note.setText("");
        save(); render();
    }

    private void save() { sp.edit().putString("data", data.toString()).apply(); }

    private void render() {
        listBox.removeAllViews();
        BigDecimal in = BigDecimal.ZERO, out = BigDecimal.ZERO;
        // Newest first: entries are appended, so walk from the end.
        for (int i = data.length() - 1; i >= 0; i--) {
            JSONObject e = data.optJSONObject(i);
            if (e == null) continue;
            BigDecimal a = new BigDecimal(e.optString("amount", "0"));
            boolean isIn = "收入".equals(e.optString("type"));
            if (isIn) in = in.add(a); else out = out.add(a);
            listBox.addView(row(e, isIn, i));
        }
        totals.setText("收入 " + in.toPlainString() + "    支出 " + out.toPlainString()
                + "    结余 " + in.subtract(out).toPlainString());
    }

    private LinearLayout row(JSONObject e, boolean isIn, int idx) {
        LinearLayout card = Screen.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        String n = e.optString("note");
        left.addView(Ui.text(this, n.isEmpty() ? e.optString("type") : n, 14, Ui.TEXT, true));
        left.addView(Ui.text(this, e.optString("time"), 10.5f, 0xFF98A4B8, false));
        card.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(Ui.text(this, (isIn ? "+" : "-") + e.optString("amount"), 15, isIn ? Ui.OK : Ui.ERR, true));
        TextView del = Ui.text(this, "删除", 11, Ui.ERR, false);
        del.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), 0, Ui.dp(this, 4));
        del.setOnClickListener(v -> confirmDelete(idx));
        card.addView(del);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(this, 10);
        card.setLayoutParams(lp);
        return card;
    }

    private void confirmDelete(int idx) {
        new AlertDialog.Builder(this)
                .setTitle("删除记录").setMessage("删除后不可恢复")
                .setPositiveButton("删除", (dd, w) -> {
                    data.remove(idx);
                    save(); render();
                })
                .setNegativeButton("取消", null).show();
    }
}
