/*
 * Lists past attendance reports fetched from the server as tappable cards. build creates the
 * scrolling container and the empty-state hint once. load fetches on a background thread and
 * passes the item array to render on the UI thread, which rebuilds the card list from scratch.
 * Both onCreate and onResume call load, so the list refreshes whenever the screen comes back to
 * the foreground. Tapping a card opens AttendanceActivity with that report's id.
 */
package top.gartania.lishige.attendance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import top.gartania.lishige.net.Api;
import top.gartania.lishige.ui.Screen;
import top.gartania.lishige.util.Ui;

public class HistoryActivity extends Activity {
    /**
     * listBox holds the report cards and empty is the hint shown when there are none; build
     * creates both, and every render reuses them.
     */
    private LinearLayout listBox;private TextView empty;
    @Override protected void onCreate(Bundle b){super.onCreate(b);Ui.statusBar(this,Ui.ACCENT);setContentView(build());load();}
    @Override protected void onResume(){super.onResume();load();}

    private View build(){
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Ui.BG);
        root.addView(Screen.appBar(this,"历史汇报",v->finish(),null));
        ScrollView sv=new ScrollView(this);LinearLayout wrap=new LinearLayout(this);wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,12),Ui.dp(this,20));sv.addView(wrap,new FrameLayout.LayoutParams(-1,-2));root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        listBox=new LinearLayout(this);listBox.setOrientation(LinearLayout.VERTICAL);wrap.addView(listBox);
        empty=Ui.text(this,"还没有上传过汇报",12,Ui.TEXT_HINT,false);empty.setGravity(Gravity.CENTER);empty.setPadding(0,Ui.dp(this,40),0,0);wrap.addView(empty);
        return root;}

    /**
     * The network call runs off the main thread; on any exception the message is shown in a toast
     * and the current list stays as it was.
     */
    private void load(){new Thread(()->{try{JSONObject r=Api.get("/api/v1/attendance/reports?limit=80",true);JSONArray items=r.optJSONArray("items");
        Ui.runOnUi(()->render(items));}catch(Exception e){Ui.runOnUi(()->Ui.toast(this,"加载失败："+e.getMessage()));}},"history").start();}

    /**
     * Clearing first keeps repeated loads from stacking duplicate cards; a null or empty array
     * only shows the hint.
     */
    private void render(JSONArray items){listBox.removeAllViews();if(items==null||items.length()==0){empty.setVisibility(View.VISIBLE);return;}empty.setVisibility(View.GONE);
        for(int i=0;i<items.length();i++){final JSONObject it=items.optJSONObject(i);if(it==null)continue;
            LinearLayout card=Screen.card(this);card.setOrientation(LinearLayout.VERTICAL);
            LinearLayout top=new LinearLayout(this);top.setOrientation(LinearLayout.HORIZONTAL);top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(Ui.text(this,it.optString("course","点名")+" · "+it.optString("date_text",""),13,Ui.TEXT,true),new LinearLayout.LayoutParams(0,-2,1));
            top.addView(Ui.text(this,"›",16,Ui.TEXT_HINT,false));card.addView(top);
            card.addView(Ui.text(this,"应到 "+it.optInt("total")+" · 实到 "+it.optInt("present")+" · 请假 "+it.optInt("leave")+" · 迟到 "+it.optInt("late")+" · 旷课 "+it.optInt("absent")+" · 早退 "+it.optInt("early"),10.5f,Ui.TEXT_SUB,false),blp(-1,-2,-1,5,-1,-1));
            card.addView(Ui.text(this,it.optString("place","")+" · "+it.optString("teacher","")+(it.optString("updated_by","").isEmpty()?"":" · 修改人 "+it.optString("updated_by")),10,Ui.TEXT_HINT,false));
            // optLong yields 0 when the item has no id, and that 0 is still passed on as
            // report_id.
            final long rid=it.optLong("id");
            card.setOnClickListener(v->{Intent x=new Intent(this,AttendanceActivity.class);x.putExtra("report_id",rid);startActivity(x);});
            Ui.ripple(card);listBox.addView(card,blp(-1,-2,-1,-1,-1,8));}
    }

    /**
     * A negative margin argument leaves that margin unset; the others are converted from dp to
     * pixels. For example, blp(-1,-2,-1,5,-1,-1) gives a match-parent, wrap-content box with only
     * a 5dp top margin.
     */
    private LinearLayout.LayoutParams blp(int w,int h,int l,int t,int r,int bo){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,h);if(l>=0)p.leftMargin=Ui.dp(this,l);if(t>=0)p.topMargin=Ui.dp(this,t);if(r>=0)p.rightMargin=Ui.dp(this,r);if(bo>=0)p.bottomMargin=Ui.dp(this,bo);return p;}
}
