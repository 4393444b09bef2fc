/*
 * Shows a screen of notes kept as one JSON array string in the "notes" SharedPreferences file. The
 * whole array is loaded into memory at start and rewritten after every change. render rebuilds the
 * list from the in-memory array each time: pinned notes first, filtered by the search text. Rows,
 * the edit dialog and the delete dialog all refer to notes by their JSONObject or by their index
 * in that array.
 */
package top.gartania.lishige.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import top.gartania.lishige.ui.Screen;
import top.gartania.lishige.util.Ui;

/**
 * 便笺：置顶 + 搜索 + 本地持久化（SharedPreferences JSON）。
 */
public class NotesActivity extends Activity {

    private SharedPreferences sp;
    /**
     * The single in-memory copy of all notes. Row click handlers capture objects from this array,
     * so editing or pinning changes them in place before save() writes the array back.
     */
    private final JSONArray data = new JSONArray();
    private LinearLayout listBox;
    private TextView empty;
    private EditText search;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.statusBar(this, Ui.ACCENT);
        sp = getSharedPreferences("notes", MODE_PRIVATE);
        // Data must be loaded before render, and buildPage must run before render because render
        // uses listBox, search and empty.
        loadData();
        setContentView(buildPage());
        render();
    }

    private View buildPage() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.BG);

        LinearLayout bar = Screen.topBar(this, "便笺", v -> finish());
        TextView add = Screen.ghost(this, "＋ 新建");
        add.setOnClickListener(v -> edit(null, -1));
        bar.addView(add);
        page.addView(bar);

        search = new EditText(this);
        search.setHint("搜索便笺…");
        search.setHintTextColor(0xFF8A96AA);
        search.setTextColor(Ui.TEXT);
        search.setTextSize(13.5f);
        search.setSingleLine(true);
        search.setBackground(Ui.round(0xFFF2F6FC, Ui.dpf(this, 12), Ui.LINE, Ui.dpf(this, 1)));
        search.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        // Sizes -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(-1, -2);
        sp2.setMargins(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 6));
        page.addView(search, sp2);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int c, int a) {}
            // The list is re-filtered on every keystroke.
            public void afterTextChanged(Editable s) { render(); }
        });

        FrameLayout area = new FrameLayout(this);
        // Height 0 with weight 1 lets the list area fill the space left below the bar and search
        // box.
        page.addView(area, new LinearLayout.LayoutParams(-1, 0, 1));
        ScrollView scroll = new ScrollView(this);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 24));
        scroll.addView(listBox, new FrameLayout.LayoutParams(-1, -2));
        area.addView(scroll);
        empty = Ui.text(this, "还没有便笺，点右上角「新建」", 12.5f, 0xFF98A4B8, false);
        empty.setGravity(Gravity.CENTER);
        // The empty hint sits in the same FrameLayout as the list, centred over it, and render
        // toggles its visibility.
        area.addView(empty, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        return page;
    }

    private void loadData() {
        try {
            JSONArray a = new JSONArray(sp.getString("data", "[]"));
            // Entries that are not objects come back null from optJSONObject, and render skips
            // nulls. Corrupt stored text is ignored and leaves the list empty.
            for (int i = 0; i < a.length(); i++) data.put(a.optJSONObject(i));
        } catch (Exception ignored) {}
    }

    /**
     * apply() writes asynchronously, and the full array is serialised each time.
     */
    private void save() { sp.edit().putString("data", data.toString()).apply(); }

    private void render() {
        listBox.removeAllViews();
        // The query is trimmed and lowercased to match the lowercased text built below.
        String q = search == null ? "" : search.getText().toString().trim().toLowerCase();
        int shown = 0;
        // 置顶在前
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject n = data.optJSONObject(i);
                if (n == null) continue;
                boolean pinned = n.optBoolean("pin", false);
                // This reads as (pass == 0) != pinned. On pass 0 an unpinned note gives true !=
                // false and is skipped, so pass 0 shows only pinned notes and pass 1 only unpinned
                // ones. Within each group the array order is kept.
                if (pass == 0 != pinned) continue;
                // Title and body are joined by a line break before matching, case-insensitively,
                // so a query never matches across the two.
                String hay = (n.optString("title") + "\n" + n.optString("body")).toLowerCase();
                if (!q.isEmpty() && !hay.contains(q)) continue;
                // i is the note's position in data, not in the filtered list, so delete removes
                // the right entry even while a search is active.
                listBox.addView(noteRow(n, i));
                shown++;
            }
        }
        empty.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
    }

    private View noteRow(JSONObject n, int idx) {
        LinearLayout card = Screen.card(this);
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // An empty title is shown as the untitled placeholder but stays empty in the stored data.
        TextView title = Ui.text(this, n.optString("title").isEmpty() ? "未命名" : n.optString("title"), 14.5f, Ui.TEXT, true);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView pin = Ui.text(this, n.optBoolean("pin") ? "取消置顶" : "置顶", 11f, Ui.ACCENT, false);
        pin.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
        pin.setOnClickListener(v -> {
            // Toggling mutates the shared object, then saves and rebuilds the list, so the note
            // moves between the pinned and unpinned groups.
            try { n.put("pin", !n.optBoolean("pin")); } catch (Exception ignored) {}
            save(); render();
        });
        TextView del = Ui.text(this, "删除", 11f, Ui.ERR, false);
        del.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
        del.setOnClickListener(v -> confirmDelete(idx));
        head.addView(pin);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2, -2);
        dlp.leftMargin = Ui.dp(this, 4);
        head.addView(del, dlp);
        card.addView(head);
        String body = n.optString("body", "");
        if (!TextUtils.isEmpty(body)) {
            TextView bt = Ui.text(this, body, 12.5f, 0xFF445068, false);
            // The preview is capped at three lines; the full text is seen only in the edit dialog.
            bt.setMaxLines(3);
            bt.setLineSpacing(Ui.dpf(this, 3), 1f);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
            blp.topMargin = Ui.dp(this, 6);
            card.addView(bt, blp);
        }
        TextView time = Ui.text(this, n.optString("time", ""), 10.5f, 0xFF98A4B8, false);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.topMargin = Ui.dp(this, 8);
        card.addView(time, tlp);
        card.setOnClickListener(v -> edit(n, idx));
        Ui.ripple(card);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.bottomMargin = Ui.dp(this, 10);
        card.setLayoutParams(clp);
        return card;
    }

    /**
     * n == null means a new note; otherwise n is the live object from data and is updated in
     * place.
     */
    private void edit(JSONObject n, int idx) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 4));
        EditText t = input("标题", n == null ? "" : n.optString("title"));
        EditText b = input("内容", n == null ? "" : n.optString("body"));
        b.setSingleLine(false);
        b.setMinLines(4);
        b.setGravity(Gravity.TOP);
        b.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        box.addView(label("标题"));
        box.addView(t);
        box.addView(label("内容"));
        box.addView(b);

        new AlertDialog.Builder(this)
                .setTitle(n == null ? "新建便笺" : "编辑便笺")
                .setView(box)
                .setPositiveButton("保存", (dd, w) -> {
                    try {
                        JSONObject target = n;
                        if (target == null) {
                            target = new JSONObject();
                            // Only new notes get a time, stamped as month-day hour:minute. Edits
                            // keep the original stamp, and new notes are appended at the end of
                            // data.
                            target.put("time", new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
                            target.put("pin", false);
                            data.put(target);
                        }
                        // Title and body are trimmed before saving. An all-blank new note is still
                        // created.
                        target.put("title", t.getText().toString().trim());
                        target.put("body", b.getText().toString().trim());
                        save(); render();
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("取消", null).show();
    }

    private TextView label(String s) {
        TextView t = Ui.text(this, s, 11.5f, Ui.TEXT_SUB, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 8);
        t.setLayoutParams(lp);
        return t;
    }

    private EditText input(String hint, String val) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(0xFF8A96AA);
        e.setText(val);
        e.setTextSize(14);
        e.setTextColor(Ui.TEXT);
        e.setBackground(Ui.round(0xFFF2F6FC, Ui.dpf(this, 10), Ui.LINE, Ui.dpf(this, 1)));
        e.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        return e;
    }

    private void confirmDelete(int idx) {
        new AlertDialog.Builder(this)
                .setTitle("删除便笺").setMessage("删除后不可恢复")
                .setPositiveButton("删除", (dd, w) -> {
                    // The kept entries are copied into next and data is emptied one by one,
                    // because the field is final and cannot be reassigned. They are then copied
                    // back, which shifts later indices down by one. render rebuilds every row, so
                    // no stale index remains.
                    JSONArray next = new JSONArray();
                    for (int i = 0; i < data.length(); i++) if (i != idx) next.put(data.opt(i));
                    while (data.length() > 0) data.remove(0);
                    for (int i = 0; i < next.length(); i++) data.put(next.opt(i));
                    save(); render();
                })
                .setNegativeButton("取消", null).show();
    }
}
