/*
 * Keeps a static table from slug to NativeModule that the launching code consults to find a native
 * screen and build its Intent. The static block fills it once, when the class loads: two module
 * classes from their own packages, then five inline modules. Each inline module opens one Activity
 * and ignores nativeId. Lookups go through get or has.
 */
package top.gartania.lishige.module;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

import top.gartania.lishige.attendance.AttendanceModule;
import top.gartania.lishige.calculator.CalculatorActivity;
import top.gartania.lishige.converter.ConverterActivity;
import top.gartania.lishige.dabiao.DabiaoModule;
import top.gartania.lishige.ledger.LedgerActivity;
import top.gartania.lishige.notes.NotesActivity;
import top.gartania.lishige.pomodoro.PomodoroActivity;

/**
 * 原生模块表：按 slug 注册与查找 NativeModule，保持注册顺序。
 */
public final class ModuleRegistry {

    /**
     * A LinkedHashMap keeps slugs in first-registration order. A later put under the same slug
     * replaces the module but keeps its original position.
     */
    private static final Map<String, NativeModule> MODULES = new LinkedHashMap<>();

    static {
        // These register before any get or has can run, because static initialisation finishes
        // before the class is used.
        register(new AttendanceModule());
        register(new DabiaoModule());
        // Each inline module hard-codes its slug and title and returns a plain explicit Intent, so
        // nativeId has no effect on which screen opens.
        register(new NativeModule() { // 计算器
            @Override public String slug() { return "calculator"; }
            @Override public String title() { return "计算器"; }
            @Override public Intent buildIntent(Context ctx, String nativeId) {
                return new Intent(ctx, CalculatorActivity.class);
            }
        });
        register(new NativeModule() { // 便笺
            @Override public String slug() { return "notes"; }
            @Override public String title() { return "便笺"; }
            @Override public Intent buildIntent(Context ctx, String nativeId) {
                return new Intent(ctx, NotesActivity.class);
            }
        });
        register(new NativeModule() { // 单位换算
            @Override public String slug() { return "converter"; }
            @Override public String title() { return "单位换算"; }
            @Override public Intent buildIntent(Context ctx, String nativeId) {
                return new Intent(ctx, ConverterActivity.class);
            }
        });
        register(new NativeModule() { // 记账本
            @Override public String slug() { return "ledger"; }
            @Override public String title() { return "记账本"; }
            @Override public Intent buildIntent(Context ctx, String nativeId) {
                return new Intent(ctx, LedgerActivity.class);
            }
        });
        register(new NativeModule() { // 番茄钟
            @Override public String slug() { return "pomodoro"; }
            @Override public String title() { return "番茄钟"; }
            @Override public Intent buildIntent(Context ctx, String nativeId) {
                return new Intent(ctx, PomodoroActivity.class);
            }
        });
    }

    private ModuleRegistry() {}

    /**
     * The key comes from module.slug(). Registering a second module with an existing slug silently
     * replaces the first.
     */
    public static void register(NativeModule module) {
        MODULES.put(module.slug(), module);
    }

    /**
     * A null slug returns null directly. An unknown slug also returns null, so callers must
     * null-check before calling buildIntent.
     */
    public static NativeModule get(String slug) {
        return slug == null ? null : MODULES.get(slug);
    }

    public static boolean has(String slug) {
        return MODULES.containsKey(slug);
    }
}
