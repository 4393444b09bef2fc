// Renumbers the resource types of an aapt-built .ap_ so its ids match the committed R.java: java tools/ResIds.java in.ap_ R.java out.ap_
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class ResIds {
    /**
     * Maps each old type id to its new one. arsc builds it for the last package chunk it reads,
     * and fix reads it, so xml must run only after arsc.
     */
    static int[] map;

    public static void main(String[] a) throws Exception {
        Map<String, Integer> r = new TreeMap<>();
        Map<String, Integer> rType = new HashMap<>();
        // Each "class X" match sets the current class, so the fields after it are keyed X/name.
        // Only lowercase hex values match, so decimal constants are skipped. rType keeps each
        // class's type byte: 0x7f040012 gives 4.
        Matcher m = Pattern.compile("class (\\w+)|int (\\w+) = (0x[0-9a-f]+);").matcher(Files.readString(Path.of(a[1])));
        String cls = null;
        while (m.find()) {
            if (m.group(1) != null) { cls = m.group(1); continue; }
            int id = Integer.parseUnsignedInt(m.group(3).substring(2), 16);
            r.put(cls + "/" + m.group(2), id);
            rType.put(cls, id >> 16 & 0xff);
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        Set<String> stored = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(a[0]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                files.put(e.getName(), in.readAllBytes());
                // Entries read uncompressed are remembered so that the output writes them
                // uncompressed again.
                if (e.getMethod() == ZipEntry.STORED) stored.add(e.getName());
            }
        }
        Map<String, Integer> found = new TreeMap<>();
        // wrap shares the array held in files, so the in-place rewrites are what gets written out.
        arsc(ByteBuffer.wrap(files.get("resources.arsc")).order(ByteOrder.LITTLE_ENDIAN), rType, found);
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            ByteBuffer b = ByteBuffer.wrap(f.getValue()).order(ByteOrder.LITTLE_ENDIAN);
            // Only xml entries of at least 8 bytes whose first 16-bit word is 3 are rewritten; all
            // other files are copied as read.
            if (f.getKey().endsWith(".xml") && b.limit() >= 8 && b.getShort(0) == 3) xml(b);
        }
        List<String> bad = new ArrayList<>();
        for (var e : found.entrySet()) {
            Integer want = r.get(e.getKey());
            if (!e.getValue().equals(want)) bad.add(String.format("%s: arsc 0x%08x, R.java %s", e.getKey(), e.getValue(), want == null ? "missing" : String.format("0x%08x", want)));
        }
        for (String k : r.keySet()) if (!found.containsKey(k)) bad.add(k + ": in R.java, missing from arsc");
        // Any id that differs from R.java, or a name that only one side has, is printed, and the
        // tool exits with 1 before writing anything.
        if (!bad.isEmpty()) {
            bad.forEach(System.out::println);
            System.exit(1);
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(a[2]))) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                ZipEntry e = new ZipEntry(f.getKey());
                byte[] d = f.getValue();
                // resources.arsc is always written uncompressed. ZipOutputStream needs the size,
                // compressed size and CRC set before a stored entry is put.
                if (stored.contains(f.getKey()) || f.getKey().equals("resources.arsc")) {
                    CRC32 crc = new CRC32();
                    crc.update(d);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(d.length);
                    e.setCompressedSize(d.length);
                    e.setCrc(crc.getValue());
                }
                out.putNextEntry(e);
                out.write(d);
                out.closeEntry();
            }
        }
        System.out.println("ResIds: " + found.size() + " resources match R.java");
    }

    static int fix(int v) {
        // Only ids whose top byte is 0x7f get a new type byte. With map[3] = 5, 0x7f030010 becomes
        // 0x7f050010; all other ids pass through unchanged.
        return v >>> 24 == 0x7f ? v & 0xff00ffff | map[v >> 16 & 0xff] << 16 : v;
    }

    static void fixValue(ByteBuffer b, int p) {
        // A value record keeps its kind byte at offset 3 and its data word at offset 4. Only kinds
        // 1 and 2 have that word treated as an id.
        if (b.get(p + 3) == 1 || b.get(p + 3) == 2) b.putInt(p + 4, fix(b.getInt(p + 4)));
    }

    static String str(ByteBuffer b, int pool, int i) {
        // The string's start is the pool start plus the strings offset read at 20, plus its entry
        // in the offset array that follows the pool header.
        int p = pool + b.getInt(pool + 20) + b.getInt(pool + b.getShort(pool + 2) + 4 * i);
        if ((b.getInt(pool + 16) & 0x100) != 0) {
            // With flag 0x100 set, each string begins with a character count, skipped here, then a
            // byte count. Either count takes two bytes when its high bit is set, so 0x81 0x05
            // gives 261.
            p += (b.get(p) & 0x80) != 0 ? 2 : 1;
            int n = b.get(p) & 0xff;
            if ((n & 0x80) != 0) n = (n & 0x7f) << 8 | b.get(++p) & 0xff;
            return new String(b.array(), p + 1, n, StandardCharsets.UTF_8);
        }
        // Otherwise the count is a 16-bit character count, widened to 32 bits when its high bit is
        // set; the byte length is twice the count.
        int n = b.getShort(p) & 0xffff;
        if ((n & 0x8000) != 0) n = (n & 0x7fff) << 16 | b.getShort(p += 2) & 0xffff;
        return new String(b.array(), p + 2, 2 * n, StandardCharsets.UTF_16LE);
    }

    static void arsc(ByteBuffer b, Map<String, Integer> rType, Map<String, Integer> found) {
        // Walks the top-level chunks after the table header, advancing each time by that chunk's
        // own size.
        for (int o = b.getShort(2); o < b.limit(); o += b.getInt(o + 4)) {
            if (b.getShort(o) != 0x0200) continue;
            // The type-name and key-name string pools are found at fixed header offsets; n is the
            // number of type names.
            int tp = o + b.getInt(o + 268), kp = o + b.getInt(o + 276), n = b.getInt(tp + 8);
            String[] names = new String[n + 1];
            map = new int[256];
            boolean[] used = new boolean[n + 2];
            // Type name t is the string at index t − 1. A type that R.java names takes R.java's
            // id; the others stay 0 for now.
            for (int t = 1; t <= n; t++) {
                names[t] = str(b, tp, t - 1);
                map[t] = rType.getOrDefault(names[t], 0);
                if (map[t] > n) throw new IllegalStateException("R.java type id 0x" + Integer.toHexString(map[t]) + " beyond arsc's " + n + " types");
                used[map[t]] = true;
            }
            // Unnamed types take the lowest unused ids in order. For attr, drawable, layout,
            // string with R.java giving layout 2 and string 4, attr gets 1 and drawable gets 3.
            // used has n + 2 slots, so the scan stays in range.
            for (int t = 1, free = 1; t <= n; t++) {
                while (used[free]) free++;
                if (map[t] == 0) used[map[t] = free] = true;
            }
            // Moves each name's offset into the slot of its new id, so string index map[t] − 1
            // still names type t.
            int offs = tp + b.getShort(tp + 2);
            int[] old = new int[n];
            for (int t = 0; t < n; t++) old[t] = b.getInt(offs + 4 * t);
            for (int t = 1; t <= n; t++) b.putInt(offs + 4 * (map[t] - 1), old[t - 1]);
            // Within the package, both chunk kinds get their type byte at offset 8 rewritten, but
            // only 0x0201 chunks have entries to walk.
            for (int c = o + b.getShort(o + 2); c < o + b.getInt(o + 4); c += b.getInt(c + 4)) {
                short ct = b.getShort(c);
                if (ct != 0x0201 && ct != 0x0202) continue;
                int t = b.get(c + 8) & 0xff;
                b.put(c + 8, (byte) map[t]);
                if (ct == 0x0202) continue;
                int count = b.getInt(c + 12), start = c + b.getInt(c + 16);
                for (int i = 0; i < count; i++) {
                    int eo = b.getInt(c + b.getShort(c + 2) + 4 * i);
                    if (eo == -1) continue;
                    int e = start + eo;
                    // Records each entry under its R.java field name, with dots turned into
                    // underscores. The id is the new type byte with the entry index i in the low
                    // 16 bits.
                    found.put(names[t] + "/" + str(b, kp, b.getInt(e + 4)).replace('.', '_'), 0x7f000000 | map[t] << 16 | i);
                    // Entries without flag bit 1 hold one value after the 8-byte header. The
                    // others hold a parent id at 8, a count at 12 and that many 12-byte id/value
                    // records.
                    if ((b.getShort(e + 2) & 1) == 0) { fixValue(b, e + 8); continue; }
                    b.putInt(e + 8, fix(b.getInt(e + 8)));
                    for (int k = 0, p = e + b.getShort(e); k < b.getInt(e + 12); k++, p += 12) {
                        b.putInt(p, fix(b.getInt(p)));
                        fixValue(b, p + 4);
                    }
                }
            }
        }
    }

    static void xml(ByteBuffer b) {
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            // 0x0180 chunks are a plain list of ids after their 8-byte header, and every one is
            // rewritten.
            if (b.getShort(c) == 0x0180) for (int p = c + 8; p < c + b.getInt(c + 4); p += 4) b.putInt(p, fix(b.getInt(p)));
            if (b.getShort(c) != 0x0102) continue;
            int x = c + b.getShort(c + 2);
            // For each attribute of an 0x0102 chunk, the start, record size and count come from
            // its body, and the typed value 12 bytes in is fixed.
            for (int i = 0, p = x + b.getShort(x + 8); i < b.getShort(x + 12); i++, p += b.getShort(x + 10)) fixValue(b, p + 12);
        }
    }
}
