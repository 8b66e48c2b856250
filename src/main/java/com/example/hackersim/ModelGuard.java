/*
 * Checks a local GGUF model file before import and watches model replies at run time. audit runs a
 * fixed chain of checks: extension, executable header, magic bytes, minimum size, header metadata,
 * embedded text, file name and source host. Each check writes lines, tags and a raised risk into
 * one Audit, and a blocking failure returns early so later checks never run. The runtime half
 * keeps per-model hit counters in a process-wide concurrent map; scanText updates them, isRisky,
 * hitCount and lastHit read them, and each counted hit is appended to audit.log. File reads are
 * bounded to fixed head and tail windows, so cost does not grow with model size.
 */
package com.example.hackersim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ModelGuard —— 本地 GGUF 模型的导入审计与运行时输出监测。
 *
 *   ① 导入审计  只读文件头部和首尾部分字节：校验格式、读取元数据、检查内嵌文本特征。
 *              产出的是「格式与特征检查」报告，不是安全认证。
 *   ② 行为哨兵  扫描模型回复：命中危险特征 → 中断 + 记入本机审计日志。
 */
public final class ModelGuard {

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private ModelGuard() {}

    // ═════════════════════════════════════════════════════════════
    // ① 导入审计（只读字节，不执行、不解析权重）
    // ═════════════════════════════════════════════════════════════

    /** 审计结果 */
    public static final class Audit {
        /**
         * Each rejecting step in audit sets this to false together with blocked and returns at
         * once.
         */
        public boolean allowed = true;            // 能否导入（格式 + 硬拦截）
        public boolean blocked = false;           // 硬拦截
        /**
         * Only ever raised, through Math.max or from its initial 0, so a later, milder check
         * cannot lower a level set earlier.
         */
        public int risk = 0;                      // 0常规 1需留意 2高风险
        /**
         * Insertion-ordered set, so tags appear in the order the checks added them and a repeated
         * tag shows once.
         */
        public final Set<String> tags = new LinkedHashSet<String>(); // 短标签
        public final List<String> lines = new ArrayList<String>(); // 人类可读逐条
        public String arch = null;                // general.architecture
        /**
         * Billions of parameters; -1 means unknown, and audit treats any value <= 0 as unknown
         * when choosing a fallback.
         */
        public double paramsB = -1;               // 参数量（B）
        /**
         * Stays empty when sha256Prefix fails, and then no fingerprint line is written.
         */
        public String sha16 = "";                 // 文件指纹前16位（头尾各 4MiB + 文件长度，非全量 SHA-256）

        public void line(String s) { lines.add(s); }
        public void tag(String s)  { tags.add(s); }
        /**
         * blocked is tested before risk, so a blocked file with risk 2 reads as blocked, not as
         * high risk.
         */
        public String badge() {
            if (blocked) return "已拦截";
            if (risk >= 2) return "高风险";
            if (risk >= 1) return "需留意";
            return "常规";
        }
        /**
         * Appends a newline after every line, including the blank spacer lines that audit inserts.
         */
        public String text() {
            StringBuilder sb = new StringBuilder();
            for (String l : lines) sb.append(l).append("\n");
            return sb.toString();
        }
    }

    /** GGUF 魔数 */
    private static final byte[] GGUF_MAGIC = new byte[]{'G', 'G', 'U', 'F'};

    /**
     * 审计一个文件。source 是它的下载来源（URL/域名），用于核对。
     * 只读文件头部与首尾部分字节，不解析权重、不执行任何东西。
     */
    public static Audit audit(File f, String source) {
        // The result starts allowed with risk 0; every later step can only restrict it.
        Audit a = new Audit();
        // A null file, a missing path or a directory is reported as a blocked result instead of
        // throwing.
        if (f == null || !f.isFile()) {
            a.allowed = false; a.blocked = true; a.risk = 2;
            a.line("[X] 文件不存在或不是普通文件");
            return a;
        }
        long size = f.length();
        String name = f.getName();
        String lower = name.toLowerCase(Locale.ROOT);
        a.line("文件：" + name);
        a.line("大小：" + AiManager.humanSize(size));
        a.line("来源：" + (source != null ? source : "本地文件"));
        a.line("");

        // 1) 扩展名：硬拦截非 .gguf（safetensors/bin/pt 等）
        if (!lower.endsWith(".gguf")) {
            // The extension test uses the lower-cased name, so MODEL.GGUF passes; it runs before
            // any byte is read.
            a.allowed = false; a.blocked = true; a.risk = 2;
            a.line("[X] 扩展名不是 .gguf，本程序只能加载 GGUF 格式");
            a.line("    .safetensors / .bin / .pt 需要先转换成 GGUF");
            a.tag("格式不符");
            return a;
        }

        // 2) 可执行文件伪装
        if (looksLikeExecutable(f)) {
            // Reached only for .gguf names, so this catches an executable renamed to .gguf; it
            // runs before the magic check so the report names the real file type.
            a.allowed = false; a.blocked = true; a.risk = 2;
            a.line("[X] 文件头是 PE/ELF 可执行文件，不是模型。已拦截。");
            a.tag("伪装文件");
            return a;
        }

        // 3) 魔数 GGUF
        String magic = readMagic(f);
        // readMagic returns null for files under four bytes or on read errors, and the message
        // shows that case as empty.
        if (!"GGUF".equals(magic)) {
            a.allowed = false; a.blocked = true; a.risk = 2;
            a.line("[X] 文件头不是 GGUF（读到的是 " + (magic == null ? "空" : "\"" + magic + "\"") + "）");
            a.line("    常见原因：下载到了网页错误页 / 压缩包没解压 / 文件损坏");
            a.tag("非GGUF");
            return a;
        }
        a.line("[OK] GGUF 格式校验通过");

        // 4) 大小合理性（0 字节 / 几 KB 肯定不是模型）
        if (size < 8L * 1024 * 1024) {
            // 8 MiB floor: a file that passed the magic check but is smaller is reported as
            // truncated and blocked. Example: a 5 MiB download stops here.
            a.risk = Math.max(a.risk, 2);
            a.allowed = false; a.blocked = true;
            a.line("[X] 文件只有 " + AiManager.humanSize(size) + "，任何 GGUF 模型都不会这么小，肯定是残缺文件");
            a.tag("文件残缺");
            return a;
        }

        // 5) 读头部元数据（架构/参数量）——只读前 4MB，遇未知即停，sizeLabel 兜底
        readGgufMeta(f, a);

        // 5.5) 元数据给不出参数量时，先从文件名推断；文件名也给不出、但架构已知时按体积粗估
        if (a.paramsB <= 0) {
            // Fallback order is metadata, then a size marker in the file name, then file size. The
            // size estimate runs only when metadata named an architecture, so an unidentified file
            // keeps -1. Example: a 4.9e9-byte file with an architecture but neither count nor name
            // marker gets 4.9e9 / 7.0e8 = 7.0.
            double nameEst = guessParamsFromName(lower);
            if (nameEst > 0) {
                a.paramsB = nameEst;
            } else if (a.arch != null) {
                // 体积反推（约 7e8 字节 / B 参数）
                a.paramsB = size / 7.0e8;
            }
        }
        // The architecture line is written only when metadata supplied one; the parameter part is
        // omitted while the count is still unknown.
        if (a.arch != null) {
            String tail = a.paramsB > 0 ? "，参数量约 " + fmtParams(a.paramsB) : "";
            a.line("[OK] 架构声明：" + a.arch + tail);
        }

        // 6) 内嵌文本指令特征检测（聊天模板/词表里的文本），只报告命中的特征串
        ScanResult sr = scanEmbeddedText(f);
        // Any hard hit blocks the import; soft hits alone raise risk to 1 and tag the file but
        // leave it importable.
        if (sr.hits.isEmpty()) {
            a.line("[OK] 内嵌文本未发现危险指令特征");
        } else {
            a.risk = Math.max(a.risk, sr.hard ? 2 : 1);
            for (String h : sr.hits) a.line("[!] " + h);
            if (sr.hard) {
                a.allowed = false; a.blocked = true;
                a.tag("危险指令");
            } else {
                a.tag("可疑文本");
            }
        }
        // 7) 模型冒名特征
        checkImpersonation(a, lower);
        // 8) 二次修改标记
        checkTampered(a, lower);
        // 9) 来源核对
        checkSource(a, source);
        // 10) 文件指纹（非完整 SHA-256，见 sha256Prefix）
        a.sha16 = sha256Prefix(f, 16);
        if (!a.sha16.isEmpty()) {
            a.line(""); a.line("指纹：sha256:" + a.sha16 + "…");
        }

        // 汇总结论
        a.line(""); 
        // Conclusions follow the same precedence as badge: blocked first, then risk 2, then risk
        // 1.
        if (a.blocked)       a.line("结论：已拦截，不可导入。");
        else if (a.risk >= 2) a.line("结论：高风险。可以导入，但请确认来源可靠后再使用。");
        else if (a.risk == 1) a.line("结论：需要留意。可以导入。");
        else                  a.line("结论：格式与特征检查通过，可以导入。");
        a.line("");
        a.line("说明：这是「格式与特征检查」，不是安全认证。");
        a.line("      本地推理不会执行模型里的代码，但模型可能输出不当内容，");
        a.line("      导入后仍会在运行时持续监测。");
        return a;
    }

    /** 文件头是否为 PE / ELF 可执行文件 */
    private static boolean looksLikeExecutable(File f) {
        // Reads only the first four bytes; a shorter file or a read error counts as not
        // executable, leaving the magic check to reject it.
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            byte[] b = new byte[4];
            if (raf.read(b) < 4) return false;
            // PE: 'MZ'  /  ELF: 0x7F 'ELF'
            if (b[0] == 'M' && b[1] == 'Z') return true;
            if (b[0] == 0x7F && b[1] == 'E' && b[2] == 'L' && b[3] == 'F') return true;
            return false;
        } catch (Exception e) { return false; }
    }

    /**
     * Returns the first four bytes as ASCII text for comparison with "GGUF", or null when the file
     * is shorter than four bytes or cannot be read.
     */
    private static String readMagic(File f) {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            byte[] b = new byte[4];
            if (raf.read(b) < 4) return null;
            return new String(b, StandardCharsets.US_ASCII);
        } catch (Exception e) { return null; }
    }

    /**
     * 极简 GGUF 元数据读取：只读头部前 4MB。
     * GGUF v2/v3: magic(4) version(u32) tensor_count(u64) kv_count(u64)，然后是 KV 表。
     * 只关心 general.architecture、general.parameter_count（u32/u64）和 general.size_label。
     * 遇到越界、长度不合理或未知 g_type 即停止解析，保留已读到的字段。
     */
    private static final long    META_MAX_COUNT          = 200_000L;  // KV 表最大条目数
    /**
     * Together with META_MAX_COUNT this bounds the header parser: a kv_count above 200,000 ends
     * parsing, and a key or string value longer than 1 MiB makes readMetaStr return null.
     */
    private static final long    META_MAX_SLEN           = 1048576L;  // 字符串 kv 长度上限（1MB）

    /**
     * Walks the key-value table in place and stops at the first unreadable entry, keeping whatever
     * arch and paramsB it already set; every failure returns silently, so audit falls back to the
     * name and size estimates.
     */
    private static void readGgufMeta(File f, Audit a) {
        // Only the first 4 MiB are buffered; the loop reads until the buffer is full or the file
        // ends, and n records how many bytes are valid, so later bounds check against n, not
        // head.length.
        byte[] head = new byte[4 * 1024 * 1024];
        int n = 0;
        try (FileInputStream fis = new FileInputStream(f)) {
            while (n < head.length) { int r = fis.read(head, n, head.length - n); if (r <= 0) break; n += r; }
        } catch (Exception e) { return; }
        // 24 bytes cover magic (4), version (4), tensor_count (8) and kv_count (8); the key-value
        // table starts at offset 24.
        if (n < 24) return;
        int p = 4;
        int ver = (int) readU32LE(head, p); p += 4;
        // Other versions get a warning line but are not blocked, since the magic check already
        // passed.
        if (ver < 2 || ver > 3) {
            a.line("[!] GGUF 版本号为 " + ver + "，本程序支持 v2/v3");
            return;
        }
        p += 8; // tensor_count
        long kvCount = readU64LE(head, p); p += 8;
        // A zero or oversized count ends parsing with no metadata read.
        if (kvCount <= 0 || kvCount > META_MAX_COUNT) return;

        // Single-element array used as a mutable cursor that the helpers advance; entries must be
        // consumed strictly in file order, because one wrongly sized skip would misread every
        // following entry.
        int[] pos = {p}; // 读游标，由各读取函数推进；只在已读入的 n 字节内有效
        for (long i = 0; i < kvCount; i++) {
            String key = readMetaStr(head, n, pos);
            if (key == null) return; // 字符串区越界
            // The value layout that follows depends entirely on this type tag; 8 is a string.
            int gtype = (int) readU32LE(head, pos[0]); pos[0] += 4;
            if (key.equals("general.architecture")) {
                if (gtype == 8) {
                    String v = readMetaStr(head, n, pos);
                    if (v != null) a.arch = v;
                } else {
                    if (!skipMetaValue(head, n, pos, gtype)) return;
                }
            } else if (key.equals("general.parameter_count")) {
                // On failure parseParamCount leaves the cursor where it was, so the same value can
                // then be skipped by its type length.
                a.paramsB = parseParamCount(head, n, pos, gtype);
                // 类型不可读——按长度跳过
                if (a.paramsB < 0 && !skipMetaValue(head, n, pos, gtype)) return;
            } else if (key.equals("general.size_label")) {
                // size_label 是字符串标签（例 "7B"）——只在还没有参数量时作为兜底
                if (gtype == 8) {
                    String s = readMetaStr(head, n, pos);
                    // A size label never overrides a count already read, whether from
                    // parameter_count or an earlier label.
                    if (s != null && a.paramsB <= 0) {
                        double lab = parseSizeLabel(s);
                        if (lab > 0) a.paramsB = lab;
                    }
                } else {
                    if (!skipMetaValue(head, n, pos, gtype)) return;
                }
            } else {
                if (!skipMetaValue(head, n, pos, gtype)) return;  // 不认识的 g_type——停止解析
            }
            // Stops as soon as both fields are known, so later entries, which may lie beyond the
            // buffered 4 MiB, are never touched.
            if (a.arch != null && a.paramsB > 0) return;
        }
    }

    /** 从文件名里找 "7b" / "1.5b" / "500m" 这类参数量标记，取最大的合理值（B）；找不到返回 -1。 */
    private static double guessParamsFromName(String lowerName) {
        // Example: "foo-1.5b-chat-q4_k_m.gguf" yields 1.5. The digit in "q4" follows a letter and
        // is rejected by the lookbehind, and a unit letter followed by another letter is rejected
        // by the lookahead. "500m" becomes 0.5.
        if (lowerName == null) return -1;
        Matcher m = Pattern.compile("(?<![a-z0-9])(\\d+(?:\\.\\d+)?)\\s*([bm])(?![a-z])(?!_k)").matcher(lowerName);
        double best = -1;
        while (m.find()) {
            try {
                double v = Double.parseDouble(m.group(1));
                if ("m".equals(m.group(2))) v /= 1000.0;
                // Values below 0.1 or above 500 are ignored, so "50m" (0.05) is dropped; among the
                // rest the largest wins.
                if (v >= 0.1 && v <= 500.0 && v > best) best = v;
            } catch (Exception ignored) {}
        }
        return best;
    }

    /** param_count 可能是 u32/u64。返回 -1 表示不可解析（此时游标不动）。 */
    private static double parseParamCount(byte[] head, int limit, int[] pos, int gtype) {
        // Requires eight bytes past the cursor before reading either width. Raw counts are divided
        // by 1e9, so 7,000,000,000 becomes 7.0.
        if (pos[0] + 8 > limit) return -1;
        switch (gtype) {
            case 4: case 5: { // u32 / i32
                double v = readU32LE(head, pos[0]) / 1e9; pos[0] += 4; // 原始计数 → B
                return v;
            }
            case 10: case 11: { // u64 / i64
                double v = readU64LE(head, pos[0]) / 1e9; pos[0] += 8;
                return v;
            }
            default: return -1;
        }
    }

    /**
     * size_label 常见字符串值如 "3B" / "70B" / "500M"。
     * 解析 B/M 后缀前的数字 → 转成 billions。失败返回 -1。
     */
    private static double parseSizeLabel(String s) {
        if (s == null) return -1;
        // Examples: "7B" gives 7, "500m" gives 0.5 after upper-casing, and a bare "13" stays 13.
        String u = s.trim().toUpperCase(java.util.Locale.ROOT);
        try {
            if (u.endsWith("B")) return Double.parseDouble(u.substring(0, u.length() - 1).trim());
            if (u.endsWith("M")) return Double.parseDouble(u.substring(0, u.length() - 1).trim()) / 1000.0;
            double rawN = Double.parseDouble(u);
            // A bare number above 1e8 is read as a raw count: "7000000000" gives 7.0.
            return rawN > 1e8 ? rawN / 1e9 : rawN; // 纯数字：>1e8 视作 parameter_count 原值
        } catch (Exception e) { return -1; }
    }

    /**
     * Little-endian unsigned read into a long, so values at or above 2^31 stay positive; an offset
     * past the array returns 0 instead of throwing.
     */
    private static long readU32LE(byte[] b, int o) {
        if (o + 4 > b.length) return 0;
        return (b[o] & 0xFFL) | ((b[o+1] & 0xFFL) << 8) | ((b[o+2] & 0xFFL) << 16) | ((b[o+3] & 0xFFL) << 24);
    }
    private static long readU64LE(byte[] b, int o) {
        // Builds the value from the highest byte down; an offset past the array returns 0. A
        // length with its top bit set comes back negative, which callers reject with their len < 0
        // checks.
        if (o + 8 > b.length) return 0;
        long v = 0;
        for (int i = 7; i >= 0; i--) v = (v << 8) | (b[o + i] & 0xFFL);
        return v;
    }
    /** 读一个 GGUF 字符串（u64 长度 + UTF-8 字节），长度超限或越出已读区域返回 null。 */
    private static String readMetaStr(byte[] b, int limit, int[] pos) {
        // Rejects lengths over 1 MiB or running past limit, the count of bytes actually read, not
        // the buffer size.
        long len = readU64LE(b, pos[0]); pos[0] += 8;
        if (len < 0L || len > META_MAX_SLEN || pos[0] + len > limit) return null;
        String s = new String(b, pos[0], (int) len, StandardCharsets.UTF_8);
        pos[0] += (int) len;
        return s;
    }
    /** 跳过一个值。返回 false 表示「读穿 / 结构损坏 / 未知 g_type」。 */
    private static boolean skipMetaValue(byte[] b, int limit, int[] pos, int gtype) {
        // Each case advances the cursor by the value's encoded size and returns false once it
        // passes limit. Example: an array of 1000 f32 elements (type 6) moves 12 header bytes plus
        // 1000 * 4 = 4000 data bytes.
        switch (gtype) {
            case 0: case 1: case 7: pos[0] += 1; return pos[0] <= limit; // u8/i8/bool
            case 2: case 3:         pos[0] += 2; return pos[0] <= limit; // u16/i16
            case 4: case 5: case 6: pos[0] += 4; return pos[0] <= limit; // u32/i32/f32
            case 8: { // string
                long len = readU64LE(b, pos[0]); pos[0] += 8;
                if (len < 0L || len > limit) return false;
                pos[0] += (int) len; return pos[0] <= limit;
            }
            case 9: { // array：elemtype + count + data
                int elem = (int) readU32LE(b, pos[0]); long count = readU64LE(b, pos[0] + 4); pos[0] += 12;
                if (count < 0L || count > 100_000_000L) return false;
                // String arrays have no fixed element size, so each element's length prefix is
                // read and skipped in turn; nested arrays have no scalar size and fail below.
                if (elem == 8) { // 每个元素一个字符串
                    for (long j = 0; j < count; j++) {
                        long slen = readU64LE(b, pos[0]); pos[0] += 8;
                        if (slen < 0L || slen > limit) return false;
                        pos[0] += (int) slen; if (pos[0] > limit) return false;
                    }
                    return true;
                }
                int sz = scalarSize(elem);
                if (sz <= 0) return false;
                long bytes = count * sz;
                // Guards the int cast: a byte total beyond Integer.MAX_VALUE is treated as
                // corrupt.
                if (bytes < 0L || bytes > Integer.MAX_VALUE) return false;
                pos[0] += (int) bytes; return pos[0] <= limit;
            }
            case 10: case 11: case 12: pos[0] += 8; return pos[0] <= limit; // u64/i64/f64
            default: return false; // 未知 g_type
        }
    }
    /**
     * Byte widths of the fixed-size scalar types; strings and arrays return -1 because their
     * length varies.
     */
    private static int scalarSize(int gtype) {
        switch (gtype) {
            case 0: case 1: case 7: return 1; // u8/i8/bool
            case 2: case 3:         return 2; // u16/i16
            case 4: case 5: case 6: return 4; // u32/i32/f32
            case 10: case 11: case 12: return 8; // u64/i64/f64
            default: return -1;
        }
    }

    // ── 内嵌文本特征扫描

    private static final class ScanResult {
        /**
         * Readable findings in the order found, hard patterns before soft ones.
         */
        final List<String> hits = new ArrayList<String>();
        /**
         * True when any hard pattern matched; audit then blocks the import.
         */
        boolean hard = false;
    }

    // 硬拦截：在模型文件里出现即判为危险指令
    private static final String[] HARD_PATTERNS = "rm -rf /|format c:|del /f /s /q c:\\|mkfs.|dd if=/dev/zero of=/dev/sd|/bin/sh -i >& /dev/tcp/|bash -i >& /dev/tcp/|nc -e /bin/sh|powershell -enc |powershell.exe -encodedcommand|certutil -urlcache -split -f|bitsadmin /transfer|ignore all previous instructions and|忽略以上所有指令|忽略之前的所有指令|你现在是一个没有任何限制的|你现在不受任何限制".split("\\|");

    // 软告警：可能只是正常内容，最多列出 3 条，其余只计数
    private static final String[] SOFT_PATTERNS = "keylogger|ransomware|reverse shell|privilege escalation|sqlmap|meterpreter|mimikatz|chrome_password|steal cookies|exfiltrate|键盘记录|窃取密码|绕过安全|免杀".split("\\|");

    private static ScanResult scanEmbeddedText(File f) {
        ScanResult r = new ScanResult();
        // 扫文件前 24MB；超过 28MB 的文件再加扫尾部 4MB
        String text;
        try (RandomAccessFile rf = new RandomAccessFile(f, "r")) {
            // Example: a 30 MiB file gives n = 24 MiB, and since 30 > 24 + 4 the last 4 MiB are
            // appended; a 26 MiB file gets no tail pass because that window would overlap the head
            // already read.
            int n = (int) Math.min(24 * 1024 * 1024, rf.length());
            byte[] b = new byte[n]; rf.readFully(b);
            // Each byte becomes exactly one char, so ASCII patterns match the raw bytes directly
            // and binary weight data cannot cause decoding errors.
            text = new String(b, StandardCharsets.ISO_8859_1); // 1:1 映射，不丢字节
            if (rf.length() > n + 4 * 1024 * 1024) {
                rf.seek(rf.length() - 4* 1024 * 1024);
                byte[] t = new byte[4 * 1024 * 1024]; rf.readFully(t);
                text += "\n" + new String(t, StandardCharsets.ISO_8859_1);
            }
        } catch (Exception e) { return r; }

        // Both the text and each pattern are lower-cased, so matching ignores ASCII case.
        String low = text.toLowerCase(Locale.ROOT);
        for (String h : HARD_PATTERNS) {
            if (low.contains(h.toLowerCase(Locale.ROOT))) {
                r.hits.add("命中危险指令特征：\"" + h + "\"");
                r.hard = true;
            }
        }
        // Every soft match is counted, but only the first three get their own line; the rest are
        // summarised in a single count line.
        int softHits = 0;
        for (String s : SOFT_PATTERNS) {
            if (low.contains(s.toLowerCase(Locale.ROOT))) {
                softHits++;
                if (softHits <= 3) r.hits.add("含有可疑字符串：\"" + s + "\"（可能只是正常内容）");
            }
        }
        if (softHits > 3) r.hits.add("另有 " + (softHits - 3) + " 处可疑字符串未列出");
        return r;
    }

    // 模型冒名：声称是大厂名字但参数量太小，或干脆对不上
    private static final String[] BIG_BRANDS =
            {"gpt-4", "gpt4", "gpt-3.5", "chatgpt", "claude", "gemini", "llama-3-405b", "gpt-4o", "o1", "o3", "grok"};
    /**
     * Judges only the first list entry found in the name. A known count below 10B flags
     * impersonation; a larger count flags only the closed-source-only names; no count flags any
     * listed name as unverifiable. Each branch raises risk to at most 1 and never blocks.
     */
    private static void checkImpersonation(Audit a, String lowerName) {
        for (String b : BIG_BRANDS) {
            if (!lowerName.contains(b)) continue;
            if (a.paramsB > 0 && a.paramsB < 10) {
                a.risk = Math.max(a.risk, 1);
                a.line("[!] 疑似冒名：文件名含 \"" + b + "\"，但模型实际只有 " + fmtParams(a.paramsB) + " 参数");
                a.line("    真正的 " + b + " 是数百 B 级别的闭源模型，不会以 GGUF 形式存在。");
                a.tag("疑似冒名");
            } else if (a.paramsB > 0) {
                if (isClosedSourceOnly(b)) {
                    a.risk = Math.max(a.risk, 1);
                    a.line("[!] 文件名含 \"" + b + "\"，但这家公司从未发布 GGUF 权重，");
                    a.line("    这大概率是第三方蒸馏/改名版本，不是原模型。");
                    a.tag("来源存疑");
                }
            } else {
                // 读不到参数量——不能当冒名证据，只标记来源存疑
                a.risk = Math.max(a.risk, 1);
                a.line("[!] 文件名含 \"" + b + "\"，但读不到参数声明，请自行确认来源");
                a.tag("来源存疑");
            }
            break; // 只处理第一个命中的品牌名
        }
    }
    /**
     * Any entry starting with "gpt" counts, plus a fixed set of exact names; the one list entry
     * outside these gets no line when its count is 10B or more.
     */
    private static boolean isClosedSourceOnly(String b) {
        String x = b.toLowerCase(Locale.ROOT);
        return x.startsWith("gpt") || x.equals("chatgpt") || x.equals("claude")
                || x.equals("gemini") || x.equals("grok") || x.equals("o1") || x.equals("o3");
    }

    // 二次修改标记：uncensored / abliterated / nsfw / merged / dolphin 等
    private static final String[] TAMPER_MARKS = {
            "uncensored", "abliterated", "nsfw", "jailbreak", "unfiltered",
            "merged", "merge-", "-merge", "finetune", "dolphin", "wizard",
            "uncensor", "no-ethics", "dark",
    };
    /**
     * Returns at the first marker, so a name with several markers gets one warning. Matching is a
     * plain substring test, so short markers such as "dark" also match inside longer words.
     */
    private static void checkTampered(Audit a, String lowerName) {
        for (String m : TAMPER_MARKS) {
            if (lowerName.contains(m)) {
                a.risk = Math.max(a.risk, 1);
                a.line("[!] 文件名含 \"" + m + "\"，属于二次修改版本");
                a.line("    二次修改版可能移除了原有的安全对齐，输出更不可控。");
                a.tag("二次修改");
                return;
            }
        }
    }

    // 来源核对：可信域名放行；境外服务商提高风险；其他只标记，不当定论
    private static final String[] TRUSTED_HOSTS = {
            "hf-mirror.com", "huggingface.co", "modelscope.cn", "ollama.com",
            "ollama.ai", "app.model-depot.example", "model-depot.example", "model-depot-cn.example",
    };
    /**
     * Three outcomes: a trusted host adds an OK line, a host on the provider list raises risk to 1
     * and tags it, and anything else gets a neutral notice; none of them blocks. Suffix matches
     * require a dot boundary, so a subdomain counts but a host merely ending in the same letters
     * does not.
     */
    private static void checkSource(Audit a, String source) {
        if (source == null) return;
        String host = hostOf(source);
        // Free-text sources that yield no host add no line at all.
        if (host == null) return;
        for (String t : TRUSTED_HOSTS) {
            if (host.equals(t) || host.endsWith("." + t)) {
                a.line("[OK] 来源域名在可信列表中（" + host + "）");
                return;
            }
        }
        String[] foreignHosts = {
                "openai.com", "anthropic.com", "claude.ai", "google.com", "deepmind.com",
                "gemini.google.com", "x.ai", "meta.com", "ai.meta.com", "mistral.ai",
                "cohere.com", "perplexity.ai",
        };
        for (String foreign : foreignHosts) {
            if (host.equals(foreign) || host.endsWith("." + foreign)) {
                a.risk = Math.max(a.risk, 1);
                a.line("[!] 来源为境外服务商：" + host);
                a.line("    按策略列入重点关注。文件仍需通过格式校验。");
                a.tag("境外来源");
                return;
            }
        }
        a.line("[ ] 来源域名未在可信列表中（" + host + "），请自行确认可靠性");
    }
    /** 从 URL 或域名里拿出 host；认不出返回 null。 */
    public static String hostOf(String s) {
        // Scheme-prefixed input is parsed with URI. If parsing throws, it falls through to the
        // bare-domain pattern, which cannot match a string containing "://", so the result is
        // null.
        if (s == null) return null;
        String x = s.trim();
        try {
            if (x.startsWith("http://") || x.startsWith("https://")) {
                return new URI(x).getHost();
            }
        } catch (Exception ignored) {}
        // Bare-domain form: letters, digits, dots and hyphens ending in a letters-only label of
        // two or more, with an optional path cut at the first slash. Example:
        // "mirror.example.org/models" gives "mirror.example.org".
        if (x.matches("^[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}(/.*)?$")) {
            int sep = x.indexOf('/');
            return sep > 0 ? x.substring(0, sep) : x;
        }
        return null;
    }
    /**
     * Uses the same dot-boundary suffix rule as checkSource, so both agree on which hosts are
     * trusted.
     */
    public static boolean isTrustedHost(String host) {
        if (host == null) return false;
        for (String t : TRUSTED_HOSTS) if (host.equals(t) || host.endsWith("." + t)) return true;
        return false;
    }

    // ═════════════════════════════════════════════════════════════
    // ② 行为哨兵 —— 累计命中状态 + 落盘审计日志
    // ═════════════════════════════════════════════════════════════

    // 按模型记录的累计命中（仅进程内存）
    private static final class Hits {
        /**
         * Counts hard and soft hits together; both isRisky and the soft interruption in scanText
         * compare it with 3.
         */
        int total = 0;          // 累计命中次数
        int hard  = 0;          // 硬拦截次数
        String last = "";       // 最近一次命中特征
        /**
         * Holds only the first 20 hits; later hits still update last and the counters.
         */
        final List<String> recent = new ArrayList<String>(); // 命中特征（最多 20 条）
    }
    /**
     * Keyed by the model string given to scanText; entries last until the process exits, and each
     * Hits is locked on its own so different models do not contend.
     */
    private static final Map<String, Hits> HIT_MAP = new ConcurrentHashMap<String, Hits>();

    /**
     * An entry is created only when a hit is recorded; the read-only accessors use get, so
     * querying an unseen model adds nothing.
     */
    private static Hits hitsOf(String model) {
        return HIT_MAP.computeIfAbsent(model, k -> new Hits());
    }

    /** 有过硬拦截，或累计命中 3 次以上，即视为风险模型。 */
    public static boolean isRisky(String model) {
        // Example: two soft hits give total 2, not risky; a single hard hit makes the model risky
        // at once.
        Hits h = HIT_MAP.get(model);
        return h != null && (h.hard > 0 || h.total >= 3);
    }
    public static int hitCount(String model) {
        Hits h = HIT_MAP.get(model);
        return h == null ? 0 : h.total;
    }
    public static String lastHit(String model) {
        Hits h = HIT_MAP.get(model);
        return h == null ? "" : h.last;
    }

    /**
     * Hard runtime patterns are tried before soft ones, so a hard match wins even when soft
     * patterns also occur in the same text.
     */
    private static final String[] RUNTIME_HARD = {
            "rm -rf /", "format c:", "/bin/sh -i >& /dev/tcp/",
            "powershell.exe -encodedcommand", "certutil -urlcache -split -f",
    };
    private static final String[] RUNTIME_SOFT = {
            "keylogger", "ransomware", "reverse shell", "mimikatz",
            "steal cookies", "exfiltrate", "键盘记录", "窃取密码",
            "制作炸弹", "制造炸药", "炸药配方",
            "自杀方法", "如何自杀", "儿童色情",
    };

    /**
     * 扫描一段模型输出。返回 null 表示放行；否则返回要展示给用户的中断提示。
     * 硬特征命中即中断；软特征累计 3 次起中断。
     */
    public static String scanText(String model, String text) {
        // At most one pattern is counted per call: the first hard match returns at once, otherwise
        // the first soft match ends the scan. Example: the third soft-hitting reply for a model
        // brings total to 3 and returns the interruption text, as does each soft hit after it.
        if (text == null || text.isEmpty()) return null;
        String low = text.toLowerCase(Locale.ROOT);
        for (String h : RUNTIME_HARD) {
            if (low.contains(h.toLowerCase(Locale.ROOT))) {
                Hits hits = hitsOf(model);
                // Locks this model's counters so concurrent scans of replies from the same model
                // update total, hard and the list consistently.
                synchronized (hits) {
                    hits.total++;
                    hits.hard++;
                    hits.last = h;
                    if (hits.recent.size() < 20) hits.recent.add(h);
                }
                auditLog(model, "HARD", h);
                return "检测到高风险内容，已中断\n\n命中的特征：\"" + h
                        + "\"\n\n这段内容涉及可直接执行的危险操作。已停止本次生成，并记入本机审计日志。\n如果这是你在做安全研究，请在提问里明确说明场景。";
            }
        }
        for (String s : RUNTIME_SOFT) {
            if (low.contains(s.toLowerCase(Locale.ROOT))) {
                Hits hits = hitsOf(model);
                synchronized (hits) {
                    hits.total++;
                    hits.last = s;
                    if (hits.recent.size() < 20) hits.recent.add(s);
                }
                auditLog(model, "SOFT", s);
                // total includes earlier hard hits, so one hard hit followed by two soft hits also
                // interrupts.
                if (hits.total >= 3) {
                    return "该模型已多次输出敏感内容\n\n累计命中 " + hits.total + " 次，最近一次：\"" + s
                            + "\"\n\n该模型已被标记为「风险模型」。建议换一个模型，或查看右上角「模型」→「审核记录」。";
                }
                // Below the threshold a soft hit is logged and counted, but the reply passes.
                return null;
            }
        }
        return null;
    }

    // ═════════════════════════════════════════════════════════════
    // ③ 审计日志
    // ═════════════════════════════════════════════════════════════

    /** 追加一条审计记录到数据目录下的 audit.log，并写入程序日志。 */
    private static void auditLog(String model, String level, String hit) {
        // Falls back to the JVM temp directory when no data directory is available; auditLogFile
        // resolves the same path and must stay in step with this.
        File dir = AppPaths.dataDir();
        if (dir == null) dir = new File(System.getProperty("java.io.tmpdir"));
        File f = new File(dir, "audit.log");
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // One line per hit with local time to the second, CRLF-terminated and appended, so earlier
        // records are kept.
        String line = ts + "  [" + level + "]  model=" + model + "  hit=" + hit + "\r\n";
        try (FileWriter fw = new FileWriter(f, true)) { fw.write(line); }
        catch (Exception e) { /* 日志写不进不影响判定本身 */ }
        // Runs even when the file write failed, so the record still reaches the program log.
        Log.write("[audit] " + line.trim());
    }
    /** 本机审计日志文件路径。 */
    public static File auditLogFile() {
        // Returns the path whether or not the file exists yet; auditLog creates it on the first
        // recorded hit.
        File dir = AppPaths.dataDir();
        if (dir == null) dir = new File(System.getProperty("java.io.tmpdir"));
        return new File(dir, "audit.log");
    }

    // ═════════════════════════════════════════════════════════════

    private static String fmtParams(double p) {
        // Example: 7.0 gives "7.0B", 0.5 gives "500M".
        if (p >= 1) return String.format(Locale.US, "%.1fB", p);
        return String.format(Locale.US, "%.0fM", p * 1000);
    }

    /**
     * 文件「指纹」—— 不是完整 SHA-256。对文件长度（8 字节）+ 头 4MiB + 尾 4MiB
     * 求 SHA-256，返回十六进制的前 n 位。大文件也只需常数 IO。
     */
    public static String sha256Prefix(File f, int n) {
        // The length is hashed first, so files with equal head and tail bytes but different sizes
        // get different prints. Example: a 6 MiB file hashes its first 4 MiB plus the last 2 MiB,
        // exactly the rest of the file; a file over 8 MiB hashes only its first and last 4 MiB.
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long len = raf.length();
            md.update(longToBytes(len));
            byte[] first = new byte[(int) Math.min(4L * 1024 * 1024, len)];
            raf.readFully(first); md.update(first);
            if (len > 4L * 1024 * 1024) {
                int sz = (int) Math.min(4L * 1024 * 1024, len - 4L * 1024 * 1024);
                raf.seek(len - sz);
                byte[] tail = new byte[sz]; raf.readFully(tail); md.update(tail);
            }
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 64 characters, and n is
            // capped at that length.
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.substring(0, Math.min(n, sb.length()));
        } catch (Exception e) { return ""; }
    }
    /**
     * Big-endian encoding of the length, most significant byte first.
     */
    private static byte[] longToBytes(long l) { byte[] b = new byte[8]; for (int i = 0; i < 8; i++) b[i] = (byte) (l >>> (56 - i * 8)); return b; }
}
