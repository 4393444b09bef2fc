package top.gartania.lishige.attendance;

import android.content.Context;
import android.content.Intent;

import top.gartania.lishige.module.NativeModule;

public class AttendanceModule implements NativeModule {
    @Override public String slug(){return "attendance";}@Override public String title(){return "点名";}
    /**
     * The nativeId argument is passed unchanged as the "name" extra of the launch intent.
     */
    @Override public Intent buildIntent(Context c,String nativeId){
        Intent it=new Intent(c,AttendanceActivity.class);it.putExtra("name",nativeId);return it;
    }
}
