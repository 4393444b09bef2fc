/*
 * Keeps the session token, cached profile JSON, sync revision, applied hotfix id, server base,
 * poll interval, branding and a device id in one private SharedPreferences file. Each setter
 * writes with apply(), so writes are asynchronous. Each getter returns a default when its key is
 * missing.
 */
package top.gartania.lishige.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONObject;

/** 本地持久化：token、登录快照、增量游标、热更新版本、品牌配置等。 */
public final class Prefs {
    private static final String NAME = "lishige";

    private static SharedPreferences sp(Context c) {
        // Going through the application context means every caller reaches the same file, whatever
        // Context it passes.
        return c.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }


    public static String token(Context c) {
        return sp(c).getString("token", "");
    }

    public static void setToken(Context c, String t) {
        sp(c).edit().putString("token", t).apply();
    }

    public static String profile(Context c) {
        return sp(c).getString("profile", "{}");
    }

    public static void setProfile(Context c, JSONObject p) {
        sp(c).edit().putString("profile", p == null ? "{}" : p.toString()).apply();
    }

    public static JSONObject profileJson(Context c) {
        try {
            // A stored value that is not valid JSON yields an empty object instead of an
            // exception.
            return new JSONObject(profile(c));
        } catch (Exception e) {
            return new JSONObject();
        }
    }


    public static long rev(Context c) {
        return sp(c).getLong("rev", 0);
    }

    public static void setRev(Context c, long r) {
        sp(c).edit().putLong("rev", r).apply();
    }


    public static long hotfix(Context c) {
        return sp(c).getLong("hotfix", 0);
    }

    public static void setHotfix(Context c, long v) {
        sp(c).edit().putLong("hotfix", v).apply();
    }


    public static String base(Context c) {
        return sp(c).getString("base", "");
    }

    public static void setBase(Context c, String b) {
        sp(c).edit().putString("base", b).apply();
    }


    public static int poll(Context c) {
        return sp(c).getInt("poll", 3);
    }

    public static void setPoll(Context c, int s) {
        // Clamped so the stored interval is at least 1: setPoll(c, 0) stores 1.
        sp(c).edit().putInt("poll", Math.max(1, s)).apply();
    }


    public static String brand(Context c) {
        return sp(c).getString("brand", "理事阁");
    }

    public static String slogan(Context c) {
        return sp(c).getString("slogan", "一阁纳百器");
    }

    public static int splashMs(Context c) {
        return sp(c).getInt("splash_ms", 1800);
    }

    public static void setBranding(Context c, String brand, String slogan, int ms) {
        // All three branding values go into one edit, so they are written together.
        sp(c).edit().putString("brand", brand).putString("slogan", slogan).putInt("splash_ms", ms).apply();
    }


    public static String deviceId(Context c) {
        String d = sp(c).getString("device", "");
        if (d == null || d.isEmpty()) {
            // Generated once as "android-" plus the first 16 hex digits of a random UUID with its
            // dashes removed. It is then persisted, so later calls return the same id.
            d = "android-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            sp(c).edit().putString("device", d).apply();
        }
        return d;
    }


    public static void clear(Context c) {
        // Only the session keys are removed; the hotfix id, server base, poll interval, branding
        // and device id survive.
        sp(c).edit().remove("token").remove("profile").remove("rev").apply();
    }
}
