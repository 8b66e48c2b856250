/*
 * Describes the AI models the app can pick from: two built-in entries kept in static constants and
 * ALL, plus models registered with ModelImporter. Imported models are wrapped as new ModelSpec
 * values by forImported on every call to allWithImported or find. Each instance finds its final
 * file and its .part download file, and reports readiness, download progress and disk use;
 * deleteLocal removes its files. The chosen model's key is kept in a Properties file under
 * AppPaths.dataDir(): select writes it, and selected reads it through find with QWEN as the
 * fallback. deleteLocal resets that key to KEY_QWEN when the deleted imported model was the
 * selected one.
 */
package com.example.hackersim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * AI 页可选模型的注册表：内置 {@code QWEN} 与 {@code DEEPSEEK}，外加用户导入的自定义模型。
 *
 * <ul>
 *   <li>{@code QWEN} ：Qwen2.5-0.5B-Instruct Q4_K_M，正常联网下载即可。</li>
 *   <li>{@code DEEPSEEK} ：DeepSeek-R1-Distill-Qwen-1.5B-Q4_K_M，带 locked 标志，但下载不受限制。</li>
 * </ul>
 *
 * 本类只做模型描述、落盘路径解析与「当前选中模型」的持久化。
 * 口令解锁入口仍保留，但 {@link #isUnlocked} 恒返回 true。
 */
public final class ModelSpec {
    /** Qwen2.5-0.5B：默认模型。 */
    public static final ModelSpec QWEN =
            new ModelSpec("qwen",
                    "千问 Qwen2.5-0.5B",
                    "qwen2.5-0.5b-instruct-q4km.gguf",
                    mirror("https://hf-mirror.com/Qwen/Qwen2.5-0.5B-Instruct-GGUF/resolve/main/qwen2.5-0.5b-instruct-q4_k_m.gguf"),
                    491_400_032L,
                    /*locked*/ false,
                    "轻量快速 · 约 491MB · 响应 1~3 秒",
                    "Qwen", 2048);

    /** DeepSeek-R1-Distill-Qwen-1.5B-Q4_K_M：推理更强但更重，下载不受限制。 */
    public static final ModelSpec DEEPSEEK =
            new ModelSpec("deepseek",
                    "DeepSeek-R1-Distill-1.5B",
                    "deepseek-r1-distill-qwen-1.5b-q4km.gguf",
                    mirror("https://hf-mirror.com/bartowski/DeepSeek-R1-Distill-Qwen-1.5B-GGUF/resolve/main/DeepSeek-R1-Distill-Qwen-1.5B-Q4_K_M.gguf"),
                    1_117_320_800L,
                    /*locked*/ true,
                    "推理更强 · 约 1.04GB · 响应 5~20 秒",
                    "DeepSeek", 1024);

    /** 环境变量 HACKERSIM_MIRROR 设置时，内置模型的下载地址用它替换 https://hf-mirror.com。 */
    private static String mirror(String url) {
        // Runs only while QWEN and DEEPSEEK are built during class initialization, so changing the
        // variable later has no effect on them.
        String env = System.getenv("HACKERSIM_MIRROR");
        if (env == null || env.trim().isEmpty()) return url;
        // The substring drops the default host prefix by its character count, so the input must
        // begin with exactly that prefix. The remaining path, which starts with a slash, is
        // appended to the trimmed mirror value.
        return env.trim() + url.substring("https://hf-mirror.com".length());
    }

    /** 解锁口令，仅 {@link #tryUnlock} 比对（忽略大小写与首尾空白）。 */
    public static final String UNLOCK_CODE = "DAFEIYU2025";

    /** 偏好名（selected_model / deepseek_unlocked）。 */
    private static final String PREF = "ai_model_pref";
    /**
     * Keys inside the prefs file. K_SELECTED holds a model key, and K_UNLOCKED is written only by
     * tryUnlock; no method here reads it.
     */
    private static final String K_SELECTED = "selected_model";
    private static final String K_UNLOCKED = "deepseek_unlocked";
    /**
     * Equal to the key fields of QWEN and DEEPSEEK. KEY_QWEN doubles as the default and reset
     * value for the saved selection.
     */
    public static final String KEY_QWEN = "qwen";
    public static final String KEY_DEEPSEEK = "deepseek";

    /**
     * key identifies the model for byKey, find and the saved selection. fileName is a bare name
     * that file and partFile resolve against the model or import directory. url is empty for an
     * imported model that has no source.
     */
    public final String key;
    public final String displayName;
    public final String fileName;
    public final String url;
    /** 期望字节数；导入模型取当前文件大小（文件不存在为 0）。 */
    public final long expectedSize;
    /**
     * locked is stored only; no method in this class reads it, and downloadable returns true
     * either way.
     */
    public final boolean locked;
    public final String summary;
    public final String brand;
    /**
     * Context size value: 2048 for QWEN, 1024 for DEEPSEEK, and 1536 or 2048 for imported models
     * depending on their parameter count.
     */
    public final int nCtx;

    /** 是否为用户导入的模型（位于导入目录，列表带「自定义」角标）。 */
    public final boolean imported;

    /** 全量模型（内置 + 已就绪的导入模型）列表，内置在前、导入在后。 */
    public static ModelSpec[] allWithImported() {
        // Rebuilt on each call, so an import or unregister since the last call shows up at once.
        // Only imported entries whose ready() is true are added. Each of them is a fresh object,
        // so reference comparison with an earlier result fails.
        final List<ModelSpec> list = new ArrayList<>();
        for (ModelSpec m : ALL) list.add(m);
        for (ModelImporter.Imported im : ModelImporter.listAll()) {
            if (im.ready()) list.add(forImported(im));
        }
        return list.toArray(new ModelSpec[0]);
    }

    /**
     * Built-in constructor; delegates with imported set to false.
     */
    private ModelSpec(String key, String displayName, String fileName, String url,
                      long expectedSize, boolean locked, String summary, String brand, int nCtx) {
        this(key, displayName, fileName, url, expectedSize, locked, summary, brand, nCtx, false);
    }

    private ModelSpec(String key, String displayName, String fileName, String url,
                      long expectedSize, boolean locked, String summary, String brand, int nCtx,
                      boolean imported) {
        this.key = key; this.displayName = displayName; this.fileName = fileName;
        this.url = url; this.expectedSize = expectedSize; this.locked = locked; this.summary = summary;
        this.brand = brand; this.nCtx = nCtx; this.imported = imported;
    }

    /** 自定义(导入)模型投影为 ModelSpec, 供 AI 页列表/选中/删除复用。 */
    private static ModelSpec forImported(ModelImporter.Imported im) {
        // expectedSize becomes the current file length, or 0 if the file is missing, and ready()
        // then uses the 8 MB floor. paramsB 1.5 gives context 1536, while 0.5 gives 2048.
        File f = im.file();
        long bytes = f.isFile() ? f.length() : 0;
        return new ModelSpec(im.key, im.displayName, im.fileName, im.source == null ? "" : im.source,
                bytes, /*locked*/ false, im.summary(), "自定义", im.paramsB >= 1.2 ? 1536 : 2048, true);
    }

    /** 内置注册表；顺序即展示顺序（默认 Qwen 在前）。 */
    public static final ModelSpec[] ALL = new ModelSpec[]{ QWEN, DEEPSEEK };

    /** 按 key 取内置模型（未知 key 回落 Qwen）。 */
    public static ModelSpec byKey(String key) {
        // Only ALL is searched, so an imported key falls through to QWEN. A null key also returns
        // QWEN without throwing, because equals(null) is false.
        for (ModelSpec m : ALL) {
            if (m.key.equals(key)) return m;
        }
        return QWEN;
    }

    /**
     * 按 key 精确取模型（含导入的；未找到返回 null）。
     * 不像 {@link #byKey} 未命中就回落 Qwen。
     */
    public static ModelSpec find(String key) {
        // Built-ins are checked before imported models, so a built-in wins on a key clash.
        // ModelImporter is consulted only for keys that isImportedKey accepts.
        if (key == null) return null;
        for (ModelSpec m : ALL) {
            if (m.key.equals(key)) return m;
        }
        if (ModelImporter.isImportedKey(key)) {
            ModelImporter.Imported im = ModelImporter.byKey(key);
            if (im != null) return forImported(im);
        }
        return null;
    }

    /** 当前选中的模型（默认 Qwen；存的 key 找不到时也回落 Qwen）。 */
    public static ModelSpec selected(Context context) {
        // A missing entry reads as KEY_QWEN. A stored key whose imported model is gone makes find
        // return null, and that case also lands on QWEN. ctx is handed to prefs, which does not
        // use it.
        ModelSpec m = find(prefs(context).getProperty(K_SELECTED, KEY_QWEN));
        return m != null ? m : QWEN;
    }

    /** 持久化当前选中的模型。 */
    public static void select(Context context, ModelSpec spec) {
        // Read-modify-write of the whole file keeps other keys such as the unlock flag. spec must
        // not be null, since its key is read. A failed write is silently dropped.
        Properties p = prefs(context);
        p.setProperty(K_SELECTED, spec.key);
        savePrefs(p);
    }

    /** DeepSeek 是否已解锁：恒返回 true。 */
    public static boolean isUnlocked(Context context) {
        return true;
    }

    /** 口令解锁入口：code 与 {@link #UNLOCK_CODE} 相等时持久化解锁标记并返回 true。 */
    public static boolean tryUnlock(Context context, String code) {
        // On a match the flag goes into the same prefs file. The return value reports the match,
        // not whether the write succeeded.
        if (code == null || !UNLOCK_CODE.equalsIgnoreCase(code.trim())) return false;
        Properties p = prefs(context);
        p.setProperty(K_UNLOCKED, "true");
        savePrefs(p);
        return true;
    }

    /** 该模型是否可下载：恒可下载（locked 标志不阻止下载）。 */
    public boolean downloadable(Context ctx) {
        return true;
    }

    /** 本模型落盘文件（模型目录或导入目录下的 fileName）。 */
    public File file(Context ctx) {
        // Imported models resolve under ModelImporter.importDir(), built-ins under
        // AiManager.modelDir. partFile uses the same split, so both files of one model share a
        // directory.
        return imported ? new File(ModelImporter.importDir(), fileName)
                : new File(dir(ctx), fileName);
    }

    /** 下载中间文件 {@code <fileName>.part}。 */
    public File partFile(Context ctx) {
        return imported ? new File(ModelImporter.importDir(), fileName + ".part")
                : new File(dir(ctx), fileName + ".part");
    }

    /** 本地是否已就绪：正式文件存在且达到期望字节数（无期望字节数时需大于 8MB）。 */
    public boolean ready(Context ctx) {
        File f = file(ctx);
        if (!f.isFile()) return false;
        // Example: a QWEN file is ready only at 491,400,032 bytes or more. An imported 400 MB file
        // passes the 8,388,608-byte floor, while a 5 MB one does not.
        if (imported || expectedSize <= 0) return f.length() > 8L * 1024 * 1024;   // 导入模型未知期望字节数
        return f.length() >= expectedSize;
    }

    /** 已下载的字节数（就绪时为完整大小，否则为 .part 当前大小）。 */
    public long downloadedBytes(Context ctx) {
        // When ready, built-ins report expectedSize even if the file is larger, and imported
        // models report the real length. Otherwise the result is the .part size. A final file that
        // exists but is too short, with no .part beside it, reads as 0.
        if (ready(ctx)) return imported ? file(ctx).length() : expectedSize;
        File p = partFile(ctx);
        return p.isFile() ? p.length() : 0L;
    }

    /** 以可读单位显示体积；导入模型优先取实际文件大小。 */
    public String humanSize() {
        if (imported) {
            // A new Context is built only to call file(). The import directory comes from
            // importDir(), which takes no arguments. If the file is gone, the length captured at
            // projection time is shown instead.
            File f = file(new Context());
            return AiManager.humanSize(f.isFile() ? f.length() : expectedSize);
        }
        return AiManager.humanSize(expectedSize);
    }

    /** 该模型占用的磁盘空间（正式文件 + .part 中间文件之和，字节）。 */
    public long diskUsage(Context ctx) {
        // Counts only plain files. The other leftovers that deleteLocal removes are not included.
        long s = 0L;
        File f = file(ctx);
        if (f.isFile()) s += f.length();
        File p = partFile(ctx);
        if (p.isFile()) s += p.length();
        return s;
    }

    /** 本地是否存在本模型的任何产物（正式文件或 .part 中间文件）。 */
    public boolean hasLocalData(Context ctx) {
        // Uses exists() rather than isFile(), so a directory carrying either name also counts as
        // local data.
        return file(ctx).exists() || partFile(ctx).exists();
    }

    /**
     * 删除本地产物：先释放已加载的引擎，再删除目录中所有以本 fileName 为前缀的文件
     * （正式文件 + .part + 其它残留件）。导入模型还会取消注册，若正被选中则回落 Qwen。
     * 返回值非空 = 有文件删除失败（如仍被占用），为失败的文件名。
     */
    public String deleteLocal(Context ctx) {
        try {
            // Unloads before deleting, so an engine holding a file open does not block the delete.
            // The call is made without reference to this spec, and any error it throws is
            // swallowed so deletion still proceeds.
            if (AiManager.isLoaded()) AiManager.unload();
        } catch (Throwable ignored) { }
        File d = dir(ctx);
        String failed = null;
        // The main file is tried before the .part file, and each failure overwrites failed. If
        // both fail, the .part name is reported.
        for (File f : new File[]{ file(ctx), partFile(ctx) }) {
            if (f.exists() && !f.delete()) failed = f.getName();     // 被占用则删不掉 → 记下
        }
        // 该模型目录下以本 fileName 为前缀的其它文件。
        File[] all = (imported ? ModelImporter.importDir() : d).listFiles();
        // listFiles returns null when the directory is missing or unreadable. Every name that
        // starts with fileName is removed, except the two handled above; here only the first
        // failure is kept, and failures from the loop above are not overwritten.
        if (all != null) {
            for (File f : all) {
                String n = f.getName();
                if (n.startsWith(fileName) && !n.equals(fileName) && !n.equals(fileName + ".part")) {
                    if (!f.delete() && failed == null) failed = n;
                }
            }
        }
        if (imported) {                                    // 删自定义 = 取消注册 + 若被选中则回落 Qwen
            ModelImporter.unregister(key);
            // The selection is reset only when it equals this key. An absent selection reads as
            // empty and is left alone.
            if (prefFile() != null) {
                Properties p = prefs(null);
                if (key.equals(p.getProperty(K_SELECTED, ""))) {
                    p.setProperty(K_SELECTED, KEY_QWEN);
                    savePrefs(p);
                }
            }
        }
        return failed;
    }

    // ===================== 私有：目录复用 + 偏好键值存取 =====================

    /** 模型目录（复用 AiManager 的解析）。 */
    static File dir(Context ctx) {
        // Package-visible so the built-in directory is resolved the same way as in AiManager.
        return AiManager.modelDir(ctx);
    }

    /** 偏好文件：数据目录下的 .properties。 */
    private static File prefFile() {
        // savePrefs does not create AppPaths.dataDir(), so a write fails silently when that
        // directory is absent.
        return new File(AppPaths.dataDir(), "ai_model_pref.properties");
    }

    /**
     * Loads a fresh Properties on each call with no caching. A missing or unreadable file yields
     * an empty set, so callers see their defaults. ctx is not used.
     */
    private static Properties prefs(Context ctx) {
        Properties p = new Properties();
        File f = prefFile();
        if (f != null && f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Exception ignored) { }
        }
        return p;
    }

    /**
     * Overwrites the whole file from p, so callers pass the set obtained from prefs to keep other
     * keys. IO errors are swallowed.
     */
    private static void savePrefs(Properties p) {
        File f = prefFile();
        if (f == null) return;
        try (FileOutputStream out = new FileOutputStream(f)) {
            p.store(out, "HackerSim model settings");
        } catch (Exception ignored) { }
    }
}
