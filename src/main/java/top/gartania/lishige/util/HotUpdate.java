/*
 * Asks the server which hotfix and release exist for the installed version code. A hotfix is
 * downloaded, checked against its SHA-256 and unpacked into the app's private engine directory.
 * The applied hotfix id is kept in Prefs so that each id is installed only once. Both checks
 * return false or null on any failure instead of throwing.
 */
package top.gartania.lishige.util;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

import top.gartania.lishige.net.Api;

/** 热更新（无需重装）+ 安卓免审更换版本（软件自更新）。均从云端拉取，App 无需修改代码。 */
public final class HotUpdate {
    private HotUpdate() {
    }

    public static int versionCode(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Fallback for when the package lookup fails, so the query still sends a version code.
            return 1;
        }
    }

    public static String versionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0.0";
        }
    }

    /** 检测并应用热更新；返回是否有更新被解压。须在子线程调用。 */
    public static boolean checkAndApply(Context c) {
        try {
            JSONObject r = Api.get("/api/v1/sys/client/latest?platform=android&version_code="
                    + versionCode(c), false);
            JSONObject hf = r.optJSONObject("hotfix");
            if (hf == null) return false;
            long id = hf.optLong("id", 0);
            // Only a strictly newer id passes: with 5 stored, a server id of 5 is skipped and 6 is
            // applied.
            if (id <= 0 || id <= Prefs.hotfix(c)) return false;
            String url = hf.optString("url", "");
            String sha = hf.optString("sha256", "");
            if (url.isEmpty()) return false;
            byte[] zip = Api.download(url);
            // An empty hash is refused just like a mismatch, so nothing is unpacked without a
            // matching checksum.
            if (sha.isEmpty() || !sha.equalsIgnoreCase(Api.sha256(zip))) return false;

            File engine = new File(c.getFilesDir(), "engine");
            Zip.unzip(zip, engine, "engine/");          // 仅替换 engine/，保留用户数据
            // The id is stored only after the unzip has succeeded; if unpacking throws, the old id
            // stays and the same hotfix is tried again on the next check.
            Prefs.setHotfix(c, id);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 查询安卓免审最新版本；无更新返回 null。须在子线程调用。 */
    public static JSONObject checkRelease(Context c) {
        try {
            JSONObject r = Api.get("/api/v1/sys/client/latest?platform=android&version_code="
                    + versionCode(c), false);
            // Returns null when the response has no "release" object.
            return r.optJSONObject("release");
        } catch (Exception e) {
            return null;
        }
    }
}
