/*
 * Runs a roll call over one roster. onCreate picks the start path: with a report_id it fetches the
 * report, takes the roster name from it and then loads the roster; otherwise it loads the roster
 * named by the "name" extra. fill copies roster, class details and any saved statuses into the
 * fields and the roster, results and reasons collections, which render, pick, report and upload
 * then share. A student with no entry in results counts as PRESENT; tapping a row changes it, and
 * report builds the text that upload posts together with the raw statuses.
 */
package top.gartania.lishige.attendance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import top.gartania.lishige.net.Api;
import top.gartania.lishige.ui.Screen;
import top.gartania.lishige.util.Ui;

/**
 * Roll call for one roster: a status per student, class details, the report text and its upload. Opened with "name" (the
 * roster) or with "report_id" to reopen and update an uploaded report.
 */
public class AttendanceActivity extends Activity {
    /**
     * Index order is shared with the key lists in fill and upload (date, place, class, course,
     * teacher, counselor), so a reorder here must be made there too.
     */
    private static final String[] LABELS={"上课时间","上课地点","上课班级","所上课程","授课老师","辅导员"};
    private final EditText[] fields=new EditText[LABELS.length];
    /**
     * Statuses and reasons are keyed by student name, so two students with the same name share one
     * entry.
     */
    private final List<Student> roster=new ArrayList<>();private final Map<String,Status> results=new HashMap<>();private final Map<String,String> reasons=new HashMap<>();
    /**
     * reportId stays 0 until the first upload returns an id; upload sends it as "id".
     */
    private String name;private long reportId;private JSONObject timetable;private LinearLayout body,listBox;private TextView msg;
    @Override protected void onCreate(Bundle b){super.onCreate(b);Ui.statusBar(this,Ui.ACCENT);setContentView(build());
        name=getIntent().getStringExtra("name");reportId=getIntent().getLongExtra("report_id",0);
        // Both loaders run on worker threads and reach fill, which reveals the form.
        if(reportId>0)loadReport();else loadRoster(null);}

    private View build(){
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Ui.BG);
        LinearLayout right=new LinearLayout(this);TextView tt=Screen.ghost(this,"课表"),hi=Screen.ghost(this,"历史");right.addView(tt);right.addView(hi);
        // timetable is null until the roster has loaded, so a tap before that does nothing.
        tt.setOnClickListener(v->{if(timetable!=null){Intent x=new Intent(this,TimetableActivity.class);x.putExtra("timetable",timetable.toString());startActivity(x);}});
        hi.setOnClickListener(v->startActivity(new Intent(this,HistoryActivity.class)));
        root.addView(Screen.appBar(this,"点名",v->finish(),right));
        ScrollView sv=new ScrollView(this);LinearLayout wrap=new LinearLayout(this);wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,12),Ui.dp(this,20));sv.addView(wrap,new FrameLayout.LayoutParams(-1,-2));root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        msg=Ui.text(this,"加载中…",12,Ui.ERR,false);msg.setGravity(Gravity.CENTER);wrap.addView(msg);
        // The form stays hidden until the roster has loaded.
        body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setVisibility(View.GONE);wrap.addView(body);
        LinearLayout info=Screen.card(this);body.addView(info);
        for(int i=0;i<LABELS.length;i++){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.addView(Ui.text(this,LABELS[i],12,Ui.TEXT_SUB,false),new LinearLayout.LayoutParams(Ui.dp(this,72),-2));
            fields[i]=new EditText(this);fields[i].setTextSize(13);fields[i].setSingleLine(true);fields[i].setTextColor(Ui.TEXT);row.addView(fields[i],new LinearLayout.LayoutParams(0,-2,1));info.addView(row);}
        listBox=Screen.card(this);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=Ui.dp(this,10);body.addView(listBox,lp);
        TextView gen=Ui.text(this,"生成汇报",15,0xffffffff,true);gen.setGravity(Gravity.CENTER);gen.setPadding(0,Ui.dp(this,14),0,Ui.dp(this,14));gen.setBackground(Ui.round(Ui.ACCENT,Ui.dpf(this,10)));
        gen.setOnClickListener(v->report());LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(-1,-2);gp.topMargin=Ui.dp(this,12);body.addView(gen,gp);
        return root;}

    /** Reopens an uploaded report: the report first, then its roster by the report's name. */
    private void loadReport(){new Thread(()->{try{JSONObject r=Api.get("/api/v1/attendance/reports/"+reportId,true);name=r.optString("name");loadRoster(r);}catch(Exception e){fail(e);}},"report").start();}

    /**
     * A null name is sent as an empty query value; rep is passed through so fill can tell a new
     * roll call from a reopened report.
     */
    private void loadRoster(JSONObject rep){new Thread(()->{try{JSONObject r=Api.get("/api/v1/attendance/roster?name="+URLEncoder.encode(name==null?"":name,"UTF-8"),true);Ui.runOnUi(()->fill(r,rep));}catch(Exception e){fail(e);}},"roster").start();}

    /** Server errors show the server's message in place of the form; network errors are a toast. */
    private void fail(Exception e){Ui.runOnUi(()->{if(e instanceof Api.ApiError)msg.setText(e.getMessage());else Ui.toast(this,"加载失败："+e.getMessage());});}

    private void fill(JSONObject r,JSONObject rep){timetable=r.optJSONObject("timetable");JSONArray st=r.optJSONArray("students");roster.clear();
        // Null entries in the students array are skipped.
        for(int i=0;st!=null&&i<st.length();i++){JSONObject s=st.optJSONObject(i);if(s!=null)roster.add(new Student(s.optString("name"),s.optString("dorm"),s.optString("tag")));}
        // New roll call: the date field gets today in the Chinese locale with unpadded month and
        // day and the full weekday name; class and counselor come from the roster, and the other
        // fields stay empty.
        if(rep==null){set(0,new SimpleDateFormat("yyyy年M月d日 EEEE",Locale.CHINA).format(new Date()));set(2,r.optString("clazz"));set(5,r.optString("counselor"));}
        else{String[] keys={"date_text","place","clazz","course","teacher","counselor"};for(int i=0;i<keys.length;i++)set(i,rep.optString(keys[i]));
            // Reopened report: every field and the saved statuses and reasons come from the report
            // instead.
            JSONObject res=rep.optJSONObject("results"),rea=rep.optJSONObject("reasons");
            // Statuses are stored by enum name and mapped back through Status.of; a missing object
            // gives a null iterator and the loop is skipped.
            for(Iterator<String> it=res==null?null:res.keys();it!=null&&it.hasNext();){String k=it.next();results.put(k,Status.of(res.optString(k)));}
            for(Iterator<String> it=rea==null?null:rea.keys();it!=null&&it.hasNext();){String k=it.next();reasons.put(k,rea.optString(k));}}
        // The loading message is hidden and the form shown only once data has been filled in.
        msg.setVisibility(View.GONE);body.setVisibility(View.VISIBLE);render();}

    private void set(int i,String v){fields[i].setText(v);}
    /**
     * Values are trimmed before use in the report and upload.
     */
    private String get(int i){return fields[i].getText().toString().trim();}

    /**
     * The list is rebuilt in full after every change.
     */
    private void render(){listBox.removeAllViews();listBox.addView(Ui.text(this,"名单 · "+roster.size()+" 人（点按切换状态）",12,Ui.TEXT_SUB,false));
        for(Student s:roster){Status st=status(s);LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(0,Ui.dp(this,8),0,Ui.dp(this,8));
            LinearLayout who=new LinearLayout(this);who.setOrientation(LinearLayout.VERTICAL);who.addView(Ui.text(this,s.name,14,Ui.TEXT,true));
            // The reason is shown only while the status is OTHER.
            String sub=s.dorm+(s.tag.isEmpty()?"":" · "+s.tag)+(st==Status.OTHER&&reasons.containsKey(s.name)?" · "+reasons.get(s.name):"");who.addView(Ui.text(this,sub,10.5f,Ui.TEXT_HINT,false));row.addView(who,new LinearLayout.LayoutParams(0,-2,1));
            TextView chip=Ui.text(this,st.label,11.5f,st.color,true);chip.setPadding(Ui.dp(this,10),Ui.dp(this,4),Ui.dp(this,10),Ui.dp(this,4));chip.setBackground(Ui.round(st.bg,Ui.dpf(this,12)));row.addView(chip);
            row.setOnClickListener(v->pick(s));Ui.ripple(row);listBox.addView(row);}}

    /**
     * No recorded status means PRESENT.
     */
    private Status status(Student s){Status st=results.get(s.name);return st==null?Status.PRESENT:st;}

    /** OTHER asks for the leave reason; any other status drops it. */
    private void pick(Student s){Status[] all=Status.values();String[] labels=new String[all.length];for(int i=0;i<all.length;i++)labels[i]=all[i].label;
        // The status is stored before the reason dialog opens, so cancelling keeps OTHER with any
        // earlier reason; the cancel button still re-renders to show the change.
        new AlertDialog.Builder(this).setTitle(s.name).setItems(labels,(d,w)->{results.put(s.name,all[w]);if(all[w]!=Status.OTHER){reasons.remove(s.name);render();return;}
            EditText e=new EditText(this);e.setHint("请假原因");e.setText(reasons.get(s.name));
            new AlertDialog.Builder(this).setTitle("请假原因 · "+s.name).setView(e).setPositiveButton("确定",(d2,w2)->{reasons.put(s.name,e.getText().toString().trim());render();}).setNegativeButton("取消",(d2,w2)->render()).show();}).show();}

    private ReportBuilder.Info info(){ReportBuilder.Info in=new ReportBuilder.Info();in.dateText=get(0);in.place=get(1);in.clazz=get(2);in.course=get(3);in.teacher=get(4);in.counselor=get(5);return in;}

    /**
     * The text is built from the current fields and statuses; the dialog offers upload or copy to
     * the clipboard.
     */
    private void report(){String text=ReportBuilder.build(info(),roster,results,reasons);
        new AlertDialog.Builder(this).setTitle("点名汇报").setMessage(text).setPositiveButton("上传",(d,w)->upload(text))
            .setNeutralButton("复制",(d,w)->{getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("点名汇报",text));Ui.toast(this,"已复制");}).show();}

    /** The first upload creates the report; its id is kept, so later uploads update the same one. */
    private void upload(String text){try{JSONObject b=new JSONObject(),res=new JSONObject(),rea=new JSONObject();
            // Every roster student gets an explicit status name, PRESENT defaults included, while
            // reasons are sent only for OTHER.
            for(Student s:roster){res.put(s.name,status(s).name());if(status(s)==Status.OTHER&&reasons.containsKey(s.name))rea.put(s.name,reasons.get(s.name));}
            // An id of 0 asks for a new report; a kept id updates that one.
            b.put("id",reportId).put("name",name).put("date_text",get(0)).put("place",get(1)).put("clazz",get(2)).put("course",get(3)).put("teacher",get(4)).put("counselor",get(5)).put("results",res).put("reasons",rea).put("text",text);
            // The returned id is stored on the UI thread; the outer catch covers failures while
            // building the JSON body.
            new Thread(()->{try{long id=Api.post("/api/v1/attendance/reports",b,true).optLong("id");Ui.runOnUi(()->{reportId=id;Ui.toast(this,"已上传");});}
                catch(Exception e){Ui.runOnUi(()->Ui.toast(this,"上传失败："+e.getMessage()));}},"upload").start();}catch(Exception e){Ui.toast(this,"上传失败："+e.getMessage());}}
}
