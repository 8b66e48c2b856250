/*
 * Imports GGUF model files from a web address in four stages: checkUrl screens the address text,
 * probe reads response headers to reject web pages and small non-.gguf targets before anything is
 * written, download streams the body into a ".part" file under importDir() and renames it into
 * place, and register records the result in a properties registry. The stages are separate public
 * calls, and none of them invokes checkUrl or probe internally. The registry is reloaded from disk
 * by listAll, byKey, register and unregister on every call, with no in-memory copy, so these calls
 * see each other's changes only through the file. Network and file failures come back as reason
 * text or a null result rather than as exceptions.
 */
package com.example.hackersim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.SSLException;

/**
 * 模型入库：从网址把 GGUF 下载到本地，并登记到注册表。
 *
 * 安全边界：
 *  - URL 校验：scheme 必须 http/https，拒绝可执行程序型路径，拒绝内网/回环主机
 *  - 预检：先发 HEAD/GET-range 看 Content-Type 与文件名、长度，不对直接拒绝，不落盘
 *  - 落盘只进 AppPaths.modelDir() 下的 imported/ 目录
 *  - 只读取字节写盘，从不执行
 *  - 失败不抛出：任何异常只返回提示
 *  - 已入库文件带注册表（properties），可列出、可删除
 *  - 文件名全部净化，去掉路径部分
 */
public final class ModelImporter {

    /**
     * Subfolder of AppPaths.modelDir() that receives downloads; Imported.file() resolves stored
     * names against the same folder through importDir().
     */
    public static final String IMPORT_DIR  = "imported";
    /**
     * File name of the registry, placed by regFile() in the data directory or the temp directory.
     */
    private static final String REG        = "imported_models.properties";

    private ModelImporter() {}

    // ==================== URL 校验 ====================

    public static final class UrlCheck {
        /**
         * ok starts true, so checkUrl only flips it on rejection; host is filled once parsing
         * succeeds.
         */
        public boolean ok = true;
        public String reason = "";
        public String host = "";
    }

    /** scheme/主机/后缀 三重过滤。只放行 http/https 且主机非内网/回环。 */
    public static UrlCheck checkUrl(String url) {
        UrlCheck r = new UrlCheck();
        if (url == null || url.trim().isEmpty()) {
            r.ok = false; r.reason = "网址是空的"; return r;
        }
        // Trimmed once and reused for both the scheme test and URI parsing, so surrounding spaces
        // don't cause a parse failure.
        String u = url.trim();
        String low = u.toLowerCase(Locale.ROOT);
        if (!(low.startsWith("http://") || low.startsWith("https://"))) {
            r.ok = false; r.reason = "只支持 http:// 或 https:// 开头的网址"; return r;
        }
        URI uri;
        // java.net.URI throws URISyntaxException on spaces or illegal characters, and its message
        // becomes the reason.
        try { uri = new URI(u); }
        catch (Exception e) { r.ok = false; r.reason = "网址格式不对：" + e.getMessage(); return r; }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            r.ok = false; r.reason = "解析不出域名"; return r;
        }
        r.host = host;
        // 拒绝内网/回环
        String h = host.toLowerCase(Locale.ROOT);
        if (h.equals("localhost") || h.equals("127.0.0.1") || h.equals("::1")
                || h.startsWith("192.168.") || h.startsWith("10.")
                || h.matches("^172\\.(1[6-9]|2[0-9]|3[01])\\..*")
                || h.startsWith("169.254.")) {
            r.ok = false; r.reason = "不允许从本机或内网地址下载"; return r;
        }
        // 拒绝危险后缀
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        String[] deny = {".exe", ".msi", ".bat", ".cmd", ".ps1", ".vbs", ".scr", ".dll", ".com",
                ".apk", ".jar", ".scr", ".pif", ".cpl"};
        // The first matching suffix ends the check and is named in the message.
        for (String d : deny) {
            if (path.endsWith(d)) {
                r.ok = false;
                r.reason = "这个链接是可执行程序（" + d + "），不是模型文件。本程序只导入 .gguf 模型。";
                return r;
            }
        }
        return r;
    }

    // ==================== 预检（HEAD + 可选小 Range GET） ====================

    public static final class Probe {
        /**
         * ok defaults to false, so every early return is a rejection; size stays -1 when no length
         * header is present.
         */
        public boolean ok = false;
        public String reason = "";
        public String fileName = "";
        public long size = -1;
        public String contentType = "";
        public String finalUrl = "";
    }

    /**
     * 先看响应头，不对就不下，避免把 HTML 错误页当成模型写盘。
     * 只发 HEAD；若服务器不支持 HEAD，回退到 GET Range:0-0 只读 1 字节。
     */
    public static Probe probe(String url) {
        Probe p = new Probe();
        // Preset so a rejection still carries the requested address.
        p.finalUrl = url;
        try {
            HttpURLConnection c = open(url, "HEAD");
            int code = c.getResponseCode();
            // 405 and 501 mean HEAD is refused; the fallback asks for byte 0 only, and a 206 reply
            // then reports a length of 1, so acceptance in that path depends on the file name.
            if (code == 405 || code == 501) {
                c.disconnect();
                c = open(url, "GET");
                c.setRequestProperty("Range", "bytes=0-0");
                code = c.getResponseCode();
            }
            // Redirects are already followed by the connection, so a code here is from the final
            // hop.
            if (code >= 400) {
                p.reason = "服务器返回 HTTP " + code;
                c.disconnect();
                return p;
            }
            p.contentType = nz(c.getContentType());
            p.size = c.getContentLengthLong();
            // After the response, getURL gives the post-redirect address, so the fallback name
            // comes from where the file actually is.
            p.finalUrl = c.getURL().toString();
            String disp = c.getHeaderField("Content-Disposition");
            p.fileName = nameFromDisposition(disp);
            // A name from Content-Disposition wins; the URL's last path segment is used only when
            // the header gives none.
            if (p.fileName.isEmpty()) p.fileName = nameFromUrl(p.finalUrl);
            c.disconnect();

            // 明显不是模型
            String ct = p.contentType.toLowerCase(Locale.ROOT);
            // startsWith also catches values such as "text/html; charset=utf-8".
            if (ct.startsWith("text/html")) {
                p.reason = "这个网址打开是网页，不是模型文件";
                return p;
            }
            boolean nameOk = p.fileName.toLowerCase(Locale.ROOT).endsWith(".gguf");
            boolean sizeOk = p.size >= 8L * 1024 * 1024;   // 模型至少 8MB
            // Either test passing is enough: a 500 KB "x.gguf" is accepted, a 2 GB "download" is
            // accepted, and a 2 MB "readme.txt" is rejected with its size shown; an unknown size
            // of -1 adds no size text.
            if (!nameOk && !sizeOk) {
                p.reason = "这个网址背后不是 GGUF 模型文件" +
                        (p.size > 0 ? "（只有 " + AiManager.humanSize(p.size) + "）" : "");
                return p;
            }
            p.ok = true;
            return p;
        } catch (UnknownHostException e) {
            p.reason = "域名解析失败，可能是网址拼错了或网络不通";
            return p;
        } catch (SocketTimeoutException e) {
            p.reason = "连接超时，网站没有响应";
            return p;
        } catch (SSLException e) {
            p.reason = "HTTPS 证书有问题，无法安全连接";
            return p;
        } catch (Exception e) {
            // Exceptions other than the three above are reported by class simple name plus any
            // message.
            p.reason = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : "：" + e.getMessage());
            return p;
        }
    }

    /**
     * Returns an unconnected connection, so callers can still add headers such as Range before
     * getResponseCode or connect sends the request; connect timeout is 12 s and each read may wait
     * 20 s.
     */
    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(12000);
        c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) HackerSim/1.3");
        c.setRequestProperty("Accept", "*/*");
        return c;
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static String nameFromUrl(String url) {
        try {
            URI u = new URI(url);
            String p = u.getPath();
            if (p == null) return "";
            int i = p.lastIndexOf('/');
            return i >= 0 ? p.substring(i + 1) : p;
        } catch (Exception e) { return ""; }
    }

    private static String nameFromDisposition(String disp) {
        if (disp == null || disp.isEmpty()) return "";
        // RFC 5987: filename*=UTF-8''name.gguf
        int i = disp.toLowerCase(Locale.ROOT).indexOf("filename*=");
        if (i >= 0) {
            String v = disp.substring(i + 10);
            // aq > 0 strips the charset and language prefix: "UTF-8''my%20model.gguf" becomes
            // "my%20model.gguf", decoded to "my model.gguf".
            int aq = v.indexOf("''");
            if (aq > 0) v = v.substring(aq + 2);
            int semi = v.indexOf(';');
            if (semi > 0) v = v.substring(0, semi);
            try { return URLDecoder.decode(v.trim(), "UTF-8"); }
            catch (Exception ignored) {}
        }
        int j = disp.toLowerCase(Locale.ROOT).indexOf("filename=");
        if (j >= 0) {
            String v = disp.substring(j + 9).trim();
            // A quoted value is cut at its closing quote before any semicolon cut, so
            // filename="a;b.gguf" yields "a;b.gguf"; an unquoted value ends at the first ';'.
            if (v.startsWith("\"")) {
                int e = v.indexOf('"', 1);
                if (e > 0) return v.substring(1, e);
            }
            int semi = v.indexOf(';');
            return semi > 0 ? v.substring(0, semi) : v;
        }
        return "";
    }

    // ==================== 下载（可续传、带进度） ====================

    public static File importDir() {
        File base = new File(AppPaths.modelDir(), IMPORT_DIR);
        // When mkdirs returns false, isDirectory is checked again, since the folder may exist by
        // then; if it still doesn't, files go straight into the model directory.
        if (!base.exists() && !base.mkdirs()) {
            if (!base.isDirectory()) return AppPaths.modelDir();
        }
        return base;
    }

    /**
     * Called on the downloading thread, during the copy loop and once more at the end.
     */
    public interface Progress {
        /** done / total；total<0 表示未知 */
        void onProgress(long done, long total);
    }

    /**
     * 下载到本地临时文件再落位，避免半截文件也当成可用。
     * 返回最终文件；失败返回 null 并给出可读原因。
     */
    public static File download(String url, String desiredName, Progress prog, StringBuilder reason) {
        File dir = importDir();
        // Normalized name examples: "../x/Llama" gives "Llama.gguf", and null or blank gives
        // "model.gguf"; target and its ".part" sibling share that name, so a repeated call with
        // the same name resumes the earlier partial file.
        String name = sanitize(desiredName);
        if (name.isEmpty()) name = "model.gguf";
        if (!name.toLowerCase(Locale.ROOT).endsWith(".gguf")) name = name + ".gguf";
        File target = new File(dir, name);
        File tmp    = new File(dir, name + ".part");

        // An existing target over 8 MB is returned without contacting the server, even for a
        // different URL; a smaller one is downloaded again and replaced.
        if (target.isFile() && target.length() > 8L * 1024 * 1024) {
            // 已经有同名模型，直接用，不重复下载
            reason.append("同名文件已存在，直接使用");
            return target;
        }

        long existing = tmp.isFile() ? tmp.length() : 0;
        try {
            HttpURLConnection c = open(url, "GET");
            // "bytes=N-" requests the remainder; with no partial file the request has no Range
            // header.
            if (existing > 0) c.setRequestProperty("Range", "bytes=" + existing + "-");
            c.connect();
            int code = c.getResponseCode();
            // Only 206 counts as a resumed transfer, where total is bytes on disk plus the
            // remaining length: 300 MB on disk plus 700 MB sent gives 1000 MB.
            boolean partial = code == 206;
            long total;
            InputStream in;
            if (partial) {
                total = existing + c.getContentLengthLong();
                in = c.getInputStream();
            } else {
                if (code != 200) {
                    reason.append("HTTP ").append(code);
                    c.disconnect();
                    return null;
                }
                total = c.getContentLengthLong();
                // A 200 reply means the full body follows, so counting restarts at 0 and the
                // partial file is overwritten.
                existing = 0;   // 服务器不支持断点，重头下
                in = c.getInputStream();
            }
            String ct = nz(c.getContentType());
            // Checked after the response but before the .part file is opened, so a web page writes
            // no bytes.
            if (ct.toLowerCase(Locale.ROOT).startsWith("text/html")) {
                reason.append("服务器返回的是网页，不是模型文件");
                c.disconnect();
                return null;
            }

            long done = existing;
            // Append mode is used only when resuming onto existing bytes; otherwise opening the
            // stream starts the file empty.
            try (FileOutputStream out = new FileOutputStream(tmp, partial && existing > 0)) {
                if (!partial) {
                    // 服务器给 200（不支持断点），清掉旧字节从头写
                    out.getChannel().truncate(0);
                }
                byte[] buf = new byte[65536];
                int r;
                long lastReport = 0;
                while ((r = in.read(buf)) > 0) {
                    out.write(buf, 0, r);
                    done += r;
                    long now = System.currentTimeMillis();
                    // Reports are throttled to at most one per 400 ms; lastReport starting at 0
                    // makes the first chunk report immediately.
                    if (prog != null && now - lastReport > 400) {
                        prog.onProgress(done, total);
                        lastReport = now;
                    }
                }
                out.flush();
            } finally {
                try { in.close(); } catch (Exception ignored) {}
                c.disconnect();
            }
            // 最终一次进度，确保 UI 显示到 100%
            if (prog != null) prog.onProgress(done, total);
            // Only checked when the length is known: 600 MB of 1000 MB returns null and keeps the
            // .part file, so the next call resumes at 600 MB.
            if (total > 0 && done < total) {
                reason.append("下载中断：").append(AiManager.humanSize(done))
                        .append("/").append(AiManager.humanSize(total));
                return null;
            }

            // 落位
            if (target.exists()) target.delete();
            if (!tmp.renameTo(target)) {
                // renameTo 跨分区可能失败，回退复制
                copy(tmp, target);
                tmp.delete();
            }
            reason.append("完成 ").append(AiManager.humanSize(target.length()));
            return target;
        } catch (Exception e) {
            reason.append(e.getClass().getSimpleName())
                  .append(e.getMessage() == null ? "" : "：" + e.getMessage());
            return null;
        }
    }

    /**
     * Overwrites dst in full; used by download when renaming the .part file fails.
     */
    static void copy(File src, File dst) throws Exception {
        try (InputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] b = new byte[65536];
            int r;
            while ((r = in.read(b)) > 0) out.write(b, 0, r);
        }
    }

    /** 文件名净化：去掉路径部分，替换非法字符，限长 100。 */
    public static String sanitize(String s) {
        if (s == null) return "";
        // Both separator kinds are unified so only the last segment survives: "C:\models\a.gguf"
        // gives "a.gguf"; remaining reserved characters then turn "a:b?.gguf" into "a_b_.gguf".
        String n = s.replace('\\', '/');
        int i = n.lastIndexOf('/');
        if (i >= 0) n = n.substring(i + 1);
        n = n.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // A 120-character name ending in ".gguf" becomes 95 characters plus ".gguf"; without that
        // suffix it is cut to 100 and download then appends ".gguf".
        if (n.length() > 100) {
            String ext = n.toLowerCase(Locale.ROOT).endsWith(".gguf") ? ".gguf" : "";
            n = n.substring(0, 100 - ext.length()) + ext;
        }
        return n;
    }

    // ==================== 注册表 ====================

    public static final class Imported {
        /**
         * Each field mirrors a registry property named key plus a suffix such as ".name" or
         * ".file".
         */
        public String key;
        public String displayName;
        public String fileName;
        public String source;      // 下载网址
        public String sha16;
        public String arch;
        /**
         * paramsB is in billions with -1 meaning unknown, and risk is graded 0, 1, or 2 and above,
         * as summary() labels them.
         */
        public double paramsB = -1;
        public int    risk = 0;
        public String tags = "";
        public long   addedAt = 0;
        /**
         * Resolved against importDir() at each call, not stored as a full path.
         */
        public File file() { return new File(importDir(), fileName); }
        /**
         * Uses the same 8 MB floor as download's existing-file check.
         */
        public boolean ready() {
            File f = file();
            return f.isFile() && f.length() > 8L * 1024 * 1024;
        }
        public String humanSize() {
            File f = file();
            return AiManager.humanSize(f.isFile() ? f.length() : 0);
        }
        public String summary() {
            StringBuilder sb = new StringBuilder();
            sb.append(humanSize());
            if (arch != null && !arch.isEmpty()) sb.append(" · ").append(arch);
            // 7.24 renders as "7.2B"; 0.5 renders as "500M".
            if (paramsB > 0) sb.append(" · ")
                    .append(paramsB >= 1 ? String.format(Locale.US,"%.1fB",paramsB)
                            : String.format(Locale.US,"%.0fM",paramsB*1000));
            if (risk >= 2) sb.append(" · 高风险");
            else if (risk == 1) sb.append(" · 需留意");
            sb.append(" · 导入");
            return sb.toString();
        }
    }

    private static File regFile() {
        File base = AppPaths.dataDir();
        // A null data directory falls back to the JVM temp directory.
        if (base == null) base = new File(System.getProperty("java.io.tmpdir"));
        return new File(base, REG);
    }

    /**
     * A missing or unreadable registry yields an empty or partly filled Properties without any
     * error.
     */
    private static Properties load() {
        Properties p = new Properties();
        File rf = regFile();
        if (rf.isFile()) {
            try (InputStream in = new FileInputStream(rf)) { p.load(in); }
            catch (Exception ignored) {}
        }
        return p;
    }

    /**
     * Rewrites the whole file; a failure is only logged, so register still returns its entry even
     * when it was not persisted.
     */
    private static void save(Properties p) {
        try (FileOutputStream out = new FileOutputStream(regFile())) {
            p.store(out, "HackerSim imported models");
        } catch (Exception e) {
            Log.write("[import] 保存注册表失败：" + e);
        }
    }

    public static List<Imported> listAll() {
        Properties p = load();
        List<Imported> out = new ArrayList<>();
        // The comma-separated "keys" index sets the list order, which is registration order; blank
        // tokens are skipped.
        String keys = p.getProperty("keys", "");
        if (keys.isEmpty()) return out;
        for (String k : keys.split(",")) {
            k = k.trim(); if (k.isEmpty()) continue;
            Imported m = new Imported();
            m.key  = k;
            // Missing properties fall back to defaults (the key itself for the name, -1 for
            // params, 0 for risk and time), and unparsable numbers fall back the same way.
            m.displayName = p.getProperty(k + ".name", k);
            m.fileName    = p.getProperty(k + ".file", "");
            m.source      = p.getProperty(k + ".source", "");
            m.sha16       = p.getProperty(k + ".sha", "");
            m.arch        = p.getProperty(k + ".arch", "");
            try { m.paramsB = Double.parseDouble(p.getProperty(k + ".params", "-1")); }
            catch (Exception ignored) { m.paramsB = -1; }
            try { m.risk  = Integer.parseInt(p.getProperty(k + ".risk", "0")); }
            catch (Exception ignored) { m.risk = 0; }
            m.tags        = p.getProperty(k + ".tags", "");
            try { m.addedAt = Long.parseLong(p.getProperty(k + ".added", "0")); }
            catch (Exception ignored) { m.addedAt = 0; }
            out.add(m);
        }
        return out;
    }

    /**
     * Reloads and parses the whole registry on each call; returns null when no entry has this key.
     */
    public static Imported byKey(String key) {
        for (Imported m : listAll()) if (m.key.equals(key)) return m;
        return null;
    }

    public static Imported register(File f, String displayName, String source,
                                    ModelGuard.Audit audit) {
        Properties p = load();
        // The key hashes file name plus length: the same name and size always give the same key,
        // so re-registering overwrites that entry's fields and refreshes addedAt instead of adding
        // a second one.
        String key = "imp_" + Integer.toHexString((f.getName() + f.length()).hashCode());
        Imported m = new Imported();
        m.key = key;
        m.displayName = (displayName == null || displayName.trim().isEmpty())
                ? f.getName() : displayName.trim();
        m.fileName = f.getName();
        m.source = source == null ? "" : source;
        // With no audit, the values match listAll's defaults; with one, audit.tags must be
        // non-null because String.join throws on null.
        m.sha16 = audit == null ? "" : audit.sha16;
        m.arch = audit == null ? "" : (audit.arch == null ? "" : audit.arch);
        m.paramsB = audit == null ? -1 : audit.paramsB;
        m.risk = audit == null ? 0 : audit.risk;
        m.tags = audit == null ? "" : String.join(",", audit.tags);
        m.addedAt = System.currentTimeMillis();

        // Padding both sides with commas keeps "imp_1" from matching inside "imp_12".
        String keys = p.getProperty("keys", "");
        // The key is appended to the comma-separated index only when the index does not already
        // hold it as a whole entry.
        if (!("," + keys + ",").contains("," + key + ",")) keys = keys.isEmpty() ? key : keys + "," + key;
        p.setProperty("keys", keys);
        p.setProperty(key + ".name",   m.displayName);
        p.setProperty(key + ".file",   m.fileName);
        p.setProperty(key + ".source", m.source);
        p.setProperty(key + ".sha",    m.sha16);
        p.setProperty(key + ".arch",   m.arch);
        p.setProperty(key + ".params", String.valueOf(m.paramsB));
        p.setProperty(key + ".risk",   String.valueOf(m.risk));
        p.setProperty(key + ".tags",   m.tags);
        p.setProperty(key + ".added",  String.valueOf(m.addedAt));
        // A single write after all properties are set; register does not itself check that the
        // file exists.
        save(p);
        Log.write("[import] 注册模型 " + m.displayName + " → " + m.fileName
                + "  risk=" + m.risk + "  tags=" + m.tags);
        return m;
    }

    /**
     * Removes the key from the index and its fields, but leaves the model file on disk; an unknown
     * key still rewrites the registry, dropping any blank index entries.
     */
    public static void unregister(String key) {
        Properties p = load();
        String keys = p.getProperty("keys", "");
        List<String> kept = new ArrayList<>();
        for (String k : keys.split(",")) { k = k.trim(); if (!k.isEmpty() && !k.equals(key)) kept.add(k); }
        p.setProperty("keys", String.join(",", kept));
        // These suffixes must stay in step with the ones register writes, or stale properties
        // remain in the file.
        for (String suf : new String[]{".name",".file",".source",".sha",".arch",".params",".risk",".tags",".added"}) {
            p.remove(key + suf);
        }
        save(p);
    }

    /** key 是否属于导入模型。 */
    public static boolean isImportedKey(String key) {
        // Relies on the "imp_" prefix that register puts on every key it creates.
        return key != null && key.startsWith("imp_");
    }

    public static final String FETCH_FAIL_MSG = "此应用暂时无法从此网站获取模型，请用户自行下载。";
}
