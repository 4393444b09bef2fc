/*
 * Unpacks a zip held in memory into a directory, optionally dropping a leading path prefix from
 * each entry name, and returns how many files it wrote. Files at the same path are overwritten,
 * and files that are not in the archive are left in place. An I/O error ends the unzip with an
 * exception after the stream is closed.
 */
package top.gartania.lishige.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** 轻量 ZIP 解压（热更新用，安卓 9+ 无需 java.nio.file）。 */
public final class Zip {
    private Zip() {
    }

    /** 解压到目标目录，可选剥离条目前缀（如 "engine/"）。返回解出的文件数。 */
    public static int unzip(byte[] data, File destDir, String stripPrefix) throws Exception {
        if (!destDir.exists() && !destDir.mkdirs()) throw new Exception("无法创建目录");
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data));
        int count = 0;
        byte[] buf = new byte[16 * 1024];
        ZipEntry e;
        try {
            while ((e = zis.getNextEntry()) != null) {
                String name = e.getName();
                if (stripPrefix != null && name.startsWith(stripPrefix)) {
                    // Example: with the prefix "engine/", "engine/js/app.js" becomes "js/app.js",
                    // and the entry "engine/" becomes empty and is skipped below. Names without
                    // the prefix are kept whole.
                    name = name.substring(stripPrefix.length());
                }
                // 跳过空名、含 ".." 或绝对路径的条目，防止写出目标目录
                if (name.isEmpty() || name.contains("..") || name.startsWith("/")) continue;
                File out = new File(destDir, name);
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    File parent = out.getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    FileOutputStream fos = new FileOutputStream(out);
                    try {
                        int r;
                        while ((r = zis.read(buf)) > 0) fos.write(buf, 0, r);
                    } finally {
                        fos.close();
                    }
                    // Only file entries are counted; directories are not.
                    count++;
                }
            }
        } finally {
            zis.close();
        }
        return count;
    }
}
