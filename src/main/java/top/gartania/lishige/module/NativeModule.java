package top.gartania.lishige.module;

import android.content.Context;
import android.content.Intent;

/**
 * 原生模块契约：独立 Activity 通过它暴露自己。
 */
public interface NativeModule {
    /** 唯一键，ModuleRegistry 按它注册与查找 */
    String slug();

    /** 展示名 */
    String title();

    /** 构造启动意图；nativeId 为模块子入口标识 */
    Intent buildIntent(Context ctx, String nativeId);
}
