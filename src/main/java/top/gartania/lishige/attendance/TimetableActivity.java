/*
 * Shows a fixed period-time table followed by a weekly course grid built from the JSON passed in
 * the "timetable" intent extra. onCreate parses that extra into the timetable field before build
 * runs, because weekTable reads it while laying out the grid. The grid looks up days, then day
 * number "1" to "5", then period key. A missing level, or a missing or malformed extra, yields an
 * empty cell drawn as a dash.
 */
package top.gartania.lishige.attendance;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import top.gartania.lishige.ui.Screen;
import top.gartania.lishige.util.Ui;

public class TimetableActivity extends Activity {
    private static final String[] DAYS={"周一","周二","周三","周四","周五"};
    /**
     * PERIODS entries double as the keys looked up inside each day object, and TIMES matches them
     * by index.
     */
    private static final String[] PERIODS={"1-2","3-4","5-6","7-8","晚自习"};
    private static final String[] TIMES={"08:10-09:40","10:00-11:30","13:50-15:20","15:40-17:10","19:00-20:30"};
    private static final String[] SLOT_NAMES={"上午","上午","下午","下午","晚上"};
    private JSONObject timetable;
    @Override protected void onCreate(Bundle b){super.onCreate(b);Ui.statusBar(this,Ui.ACCENT);
        String raw=getIntent().getStringExtra("timetable");
        // Malformed JSON is swallowed and leaves the field null, so the screen still opens with an
        // all-dash grid.
        try{timetable=raw==null?null:new JSONObject(raw);}catch(Exception ignore){timetable=null;}
        setContentView(build());}
    private View build(){
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Ui.BG);
        root.addView(Screen.appBar(this,"课表",v->finish(),null));
        ScrollView scroll=new ScrollView(this);
        LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,20));
        scroll.addView(body,new FrameLayout.LayoutParams(-1,-2));root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        body.addView(title("上课时间表"));
        body.addView(timeTable());
        body.addView(title("2026级大数据一班 · 周课表"));
        // The grid is 46dp plus five 88dp columns, 486dp in all, which can exceed the screen
        // width; the horizontal scroller lets it overflow.
        HorizontalScrollView hs=new HorizontalScrollView(this);hs.setHorizontalScrollBarEnabled(false);
        hs.addView(weekTable());body.addView(hs);
        body.addView(note("课表数据来自服务器，管理员调整后重新打开即生效"));
        return root;
    }
    private TextView title(String s){TextView t=Ui.text(this,s,13,Ui.TEXT,true);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=Ui.dp(this,10);p.bottomMargin=Ui.dp(this,6);t.setLayoutParams(p);return t;}
    private TextView note(String s){TextView t=Ui.text(this,s,10,Ui.TEXT_HINT,false);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=Ui.dp(this,8);t.setLayoutParams(p);return t;}
    private View timeTable(){
        LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setBackground(Ui.round(0xffffffff,Ui.dpf(this,10),0xffd6e2f5,Ui.dpf(this,1)));
        // These rows are hard-coded and ignore the server timetable; only the clock ranges are
        // shared with TIMES.
        String[][] rows={{"上午","1-2 节",TIMES[0]},{"上午","3-4 节",TIMES[1]},{"下午","5-6 节",TIMES[2]},{"下午","7-8 节",TIMES[3]},{"晚上","晚自习",TIMES[4]}};
        // The 1.2, 1.3 and 1.6 weights split each row's width among slot, period and time.
        // Separators go between rows but not after the last one.
        for(int i=0;i<rows.length;i++){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.addView(cell(rows[i][0],30,true),new LinearLayout.LayoutParams(0,-2,1.2f));row.addView(cell(rows[i][1],30,true),new LinearLayout.LayoutParams(0,-2,1.3f));row.addView(cell(rows[i][2],30,false),new LinearLayout.LayoutParams(0,-2,1.6f));box.addView(row);if(i<rows.length-1)box.addView(line());}
        return box;
    }

    private View weekTable(){
        LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setBackground(Ui.round(0xffffffff,Ui.dpf(this,10),0xffd6e2f5,Ui.dpf(this,1)));
        LinearLayout head=new LinearLayout(this);head.setOrientation(LinearLayout.HORIZONTAL);head.setBackgroundColor(0xffeaf1fb);
        // Header widths of 46dp and 88dp match the row cells below, so the columns line up.
        head.addView(headCell("节次",1),new LinearLayout.LayoutParams(Ui.dp(this,46),-2));
        for(String d:DAYS)head.addView(headCell(d,1),new LinearLayout.LayoutParams(Ui.dp(this,88),-2));
        box.addView(head);box.addView(line());
        // The expected shape is {"days":{"1":{"1-2":{"course","teacher","place"}}}}; optJSONObject
        // returns null at any missing level instead of throwing.
        JSONObject daysObj=timetable==null?null:timetable.optJSONObject("days");
        for(int p=0;p<PERIODS.length;p++){
            LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setBackgroundColor(p%2==0?0xffffffff:0xfff8fbff);
            LinearLayout left=new LinearLayout(this);left.setOrientation(LinearLayout.VERTICAL);left.setGravity(Gravity.CENTER);left.setPadding(Ui.dp(this,4),Ui.dp(this,8),Ui.dp(this,4),Ui.dp(this,8));
            // substring(0,5) keeps only the start time, so "08:10-09:40" becomes "08:10".
            left.addView(Ui.text(this,PERIODS[p],10,Ui.TEXT,true));left.addView(Ui.text(this,TIMES[p].substring(0,5),8,Ui.TEXT_HINT,false));row.addView(left,new LinearLayout.LayoutParams(Ui.dp(this,46),-1));
            // Day keys are the strings "1" to "5", matching DAYS by position d-1.
            for(int d=1;d<=5;d++){JSONObject day=daysObj==null?null:daysObj.optJSONObject(String.valueOf(d));JSONObject cell=day==null?null:day.optJSONObject(PERIODS[p]);row.addView(courseCell(cell),new LinearLayout.LayoutParams(Ui.dp(this,88),-2));}
            box.addView(row);box.addView(line());
        }
        return box;
    }

    private TextView headCell(String s,float weight){TextView t=Ui.text(this,s,10,0xff2c4a7a,true);t.setGravity(Gravity.CENTER);t.setPadding(Ui.dp(this,4),Ui.dp(this,8),Ui.dp(this,4),Ui.dp(this,8));return t;}
    private View courseCell(JSONObject cell){
        LinearLayout holder=new LinearLayout(this);holder.setOrientation(LinearLayout.VERTICAL);holder.setPadding(Ui.dp(this,4),Ui.dp(this,6),Ui.dp(this,4),Ui.dp(this,6));
        String course=cell==null?"":cell.optString("course","");String teacher=cell==null?"":cell.optString("teacher","");String place=cell==null?"":cell.optString("place","");
        // An empty or missing course shows a dash even if place or teacher is set.
        if(course.isEmpty()){holder.addView(Ui.text(this,"—",10,Ui.TEXT_HINT,false));return holder;}
        // Entries named "自习" or "晚自习" are drawn non-bold in the secondary color; all other courses
        // are bold.
        boolean selfStudy="自习".equals(course)||"晚自习".equals(course);TextView name=Ui.text(this,course,9.5f,selfStudy?Ui.TEXT_SUB:Ui.TEXT,!selfStudy);name.setMaxLines(3);holder.addView(name);
        // Place and teacher are joined with " · " only when both exist. For example, place "A101"
        // with no teacher gives just "A101", and the line is skipped when both are empty.
        StringBuilder sub=new StringBuilder();if(!place.isEmpty())sub.append(place);if(!teacher.isEmpty()){if(sub.length()>0)sub.append(" · ");sub.append(teacher);}
        if(sub.length()>0){TextView info=Ui.text(this,sub.toString(),8,Ui.TEXT_HINT,false);info.setMaxLines(2);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,-2);p.topMargin=Ui.dp(this,3);holder.addView(info,p);}return holder;
    }

    private TextView cell(String s,int height,boolean bold){TextView t=Ui.text(this,s,10,bold?Ui.TEXT:Ui.TEXT_SUB,bold);t.setGravity(Gravity.CENTER);t.setPadding(Ui.dp(this,4),Ui.dp(this,9),Ui.dp(this,4),Ui.dp(this,9));return t;}
    /**
     * The 0.6dp thickness is converted to pixels and clamped to at least 1, so the divider never
     * vanishes on low-density screens.
     */
    private View line(){View v=new View(this);v.setBackgroundColor(0xffd6e2f5);v.setLayoutParams(new LinearLayout.LayoutParams(-1,Math.max(1,Ui.dp(this,0.6f))));return v;}
}
