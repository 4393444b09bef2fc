package top.gartania.lishige.dabiao;

import android.content.Context;
import android.content.Intent;

import top.gartania.lishige.module.NativeModule;

/**
 * 打表（秒表）模块，nativeId 不用。
 */
public class DabiaoModule implements NativeModule {
    @Override public String slug() { return "dabiao"; }
    @Override public String title() { return "打表"; }
    @Override public Intent buildIntent(Context c, String nativeId) {
        return new Intent(c, DabiaoActivity.class);
    }
}
