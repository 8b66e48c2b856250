/*
 * Keeps a virtual pet's four stats, name, interaction log and per-action counts in a Properties
 * file whose location store() searches for on every read and write. Each public operation loads
 * the file, changes it and saves it itself, with nothing cached between calls. States and
 * friendship levels are derived from the numbers by stateOf and Snapshot.friendship. When no
 * writable location exists, load returns an empty set and save does nothing, so reads always give
 * the initial values and an interaction's effect appears only in the returned Result. A file that
 * exists but fails to load is marked in memory, and save then refuses to overwrite it.
 */
package com.example.hackersim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * 虚拟宠物数值状态 —— 纯 Java（java.util.Properties），不依赖 Android API。
 *
 * 存档优先落在非系统盘；找不到可用位置时不落盘，状态仅本进程有效。
 *
 * 四维：hunger 饥饿 / energy 体力 / mood 心情 / affinity 亲密度，互动后 clamp 到 [MIN, MAX]。
 * 状态判定是纯函数（无副作用）；互动更新是显式的可变行为；onScriptRun 是脚本执行后的被动增长。
 */
public final class PetState {

    private PetState() { }

    /**
     * clamp applies these bounds to every stat change. INIT_AFFINITY is 0, below MIN, so the first
     * change to affinity lifts it to at least 10: pat gives 0+3=3, clamped to 10.
     */
    public static final int MIN = 10;
    public static final int MAX = 100;

    /** 首次启动默认值：饥饿 20 / 体力 70 / 心情 60；亲密度 0 = 新认识。 */
    public static final int INIT_HUNGER = 20;
    public static final int INIT_ENERGY = 70;
    public static final int INIT_MOOD = 60;
    /** 亲密度初始值。 */
    public static final int INIT_AFFINITY = 0;

    /** 首次启动默认名。 */
    public static final String DEFAULT_NAME = "小龙";

    /** 互动回显日志上限行（防 properties 无限膨胀；超出丢弃最旧）。 */
    private static final int LOG_MAX_LINES = 30;

    /** 状态机：饿/困 优先于 开心/委屈/无聊（按紧迫度）。 */
    public static final int IDLE = 0;       // 发呆
    public static final int HUNGRY = 1;     // 饿了
    public static final int SLEEPY = 2;     // 困了
    public static final int HAPPY = 3;      // 超开心
    public static final int BORED = 4;      // 无聊
    public static final int SAD = 5;        // 委屈

    /** 友好度等级：由亲密度映射（新认识 &lt;20 / 一般 / 友好 / 挚友 ≥80）。 */
    public static final int FRIEND_NEW = 1;
    public static final int FRIEND_NORMAL = 2;
    public static final int FRIEND_GOOD = 3;
    public static final int FRIEND_BEST = 4;

    /**
     * Keys in the save file. Per-action counts are stored under cnt_ plus the lowercased action
     * id.
     */
    private static final String HUNGER = "hunger";
    private static final String ENERGY = "energy";
    private static final String MOOD = "mood";
    private static final String AFFINITY = "affinity";
    private static final String NAME = "name";
    /** 互动回显日志（最近在前，\n 分隔）。 */
    private static final String LOG = "log";
    /** 只在内存里的标记：存档存在但读取失败。 */
    private static final String UNREADABLE = "__unreadable";

    /**
     * 存储位置，依次尝试：HACKERSIM_DATA 指定目录；程序所在非 C: 盘目录下的 .hsdata；
     * D:~Z: 中第一个可用盘根下的 HackerSim；非 C: 盘上的当前工作目录。
     * 都不满足时返回 null。永不抛出。
     */
    private static File store() {
        // 优先级最高：环境变量 HACKERSIM_DATA 显式指定的数据目录。
        String env = System.getenv("HACKERSIM_DATA");
        // HACKERSIM_DATA wins only if that directory can be created and is writable. Otherwise the
        // search moves on to the next option.
        if (env != null && !env.trim().isEmpty()) {
            File rootDir = new File(env.trim());
            if (ensureDir(rootDir)) return new File(rootDir, "pet.properties");
        }
        // 1) 从运行位置的 code source 推算所在盘（jar 或 classes 目录）
        try {
            // ProtectionDomain.getCodeSource may return null. That, or a URI that cannot be turned
            // into a File, is caught and the search moves on.
            java.net.URL loc = PetState.class.getProtectionDomain().getCodeSource().getLocation();
            // The URL path is percent-encoded (a space appears as %20). toURI decodes it and keeps
            // a plus sign as it is.
            File f = new File(loc.toURI());
            // For a jar, the jar's parent directory is used; for a classes directory, the
            // directory itself is used.
            File dir = f.isFile() ? f.getParentFile() : f;
            if (dir != null) {
                String ap = dir.getAbsolutePath();
                // The path must begin with a letter and a colon, and the letter must not be C in
                // either case. A path without a drive letter fails this check, as it does the
                // working-directory check below.
                if (ap.length() > 1 && ap.charAt(1) == ':' && Character.toUpperCase(ap.charAt(0)) != 'C') {
                    File rootDir = new File(dir, ".hsdata");
                    if (ensureDir(rootDir)) return new File(rootDir, "pet.properties");
                }
            }
        } catch (Throwable ignored) { }
        // 2) 扫任何非 C: 的可用盘符
        for (char d = 'D'; d <= 'Z'; d++) {
            // D through Z are tried in order, stopping at the first existing root where a
            // HackerSim folder ends up writable. An existing drive that is read-only is skipped.
            File drive = new File(d + ":\\");
            if (drive.exists()) {
                File rootDir = new File(drive, "HackerSim");
                if (ensureDir(rootDir)) return new File(rootDir, "pet.properties");
            }
        }
        // 3) 当前工作目录在非 C: 盘 → 直接存在工作目录
        File cwd = new File(".").getAbsoluteFile();
        String ap = cwd.getAbsolutePath();
        if (ap.length() > 1 && ap.charAt(1) == ':' && Character.toUpperCase(ap.charAt(0)) != 'C') {
            if (ensureDir(cwd)) return new File(cwd, "pet.properties");
        }
        // 4) 都不满足 → 返回 null：状态仅本进程有效。
        return null;
    }

    /** 确保目录存在且可写；失败返回 false。 */
    private static boolean ensureDir(File rootDir) {
        try {
            // The result of mkdirs is ignored. The isDirectory and canWrite check that follows
            // decides, which also accepts a directory made in between by another process.
            if (!rootDir.exists()) rootDir.mkdirs();
            return rootDir.isDirectory() && rootDir.canWrite();
        } catch (Throwable t) {
            return false;
        }
    }

    /** 诊断：是否有可用的存档位置（false = 进度不会跨次启动保留）。 */
    public static boolean persistAvailable() {
        // Runs the full search, including any directory creation, on every call.
        return store() != null;
    }

    /** 读出原始 Properties（store 为 null 或未写过时返回空 Properties）。 */
    private static Properties load() {
        Properties p = new Properties();
        File f = store();
        if (f == null) return p;                          // 无稳定 store：不读、也不抛
        // Any load error marks the set UNREADABLE. The marker never reaches disk, because save
        // returns before writing when it is present.
        if (f.isFile()) try (InputStream in = new FileInputStream(f)) { p.load(in); } catch (Exception e) { p.setProperty(UNREADABLE, "1"); }
        return p;
    }

    private static void save(Properties p) {
        File f = store();
        if (f == null) return;                        // 无稳定 store：不落盘
        if (p.getProperty(UNREADABLE) != null) return; // 存档读不出：不拿默认值覆盖它
        try (FileOutputStream out = new FileOutputStream(f)) { p.store(out, "HackerSim desktop pet save"); }
        catch (Exception ignored) { /* 写失败静默 */ }
    }

    /** 一次性快照（读取即时拼装，不缓存）。 */
    public static final class Snapshot {
        public final int hunger;
        public final int energy;
        public final int mood;
        public final int affinity;
        public final String name;
        public final int state;
        public Snapshot(int hunger, int energy, int mood, int affinity, String name) {
            this.hunger = hunger; this.energy = energy; this.mood = mood;
            this.affinity = affinity; this.name = name;
            // state is computed once here from the four stats and stays fixed with them.
            this.state = stateOf(hunger, energy, mood, affinity);
        }

        /** 由亲密度映射的友好度等级。 */
        public int friendship() {
            // Thresholds are checked from the top down: 80 gives FRIEND_BEST, 50 and 79 give
            // FRIEND_GOOD, and 19 gives FRIEND_NEW.
            if (affinity >= 80) return FRIEND_BEST;
            if (affinity >= 50) return FRIEND_GOOD;
            if (affinity >= 20) return FRIEND_NORMAL;
            return FRIEND_NEW;
        }
    }

    /** 单次互动结果：操作 + 台词 + 新数值，供界面回显。 */
    public static final class Result {
        /**
         * action is the id as interact normalised it: lowercased, or pat for null. The numbers are
         * the values after the interaction.
         */
        public final String action;
        public final String line;
        public final int hunger;
        public final int energy;
        public final int mood;
        public final int affinity;
        public final int state;
        public Result(String action, String line, int hunger, int energy, int mood, int affinity) {
            this.action = action; this.line = line; this.hunger = hunger; this.energy = energy;
            this.mood = mood; this.affinity = affinity;
            this.state = stateOf(hunger, energy, mood, affinity);
        }
    }

    /** 读当前状态（缺省回落初始值 / 默认名）。 */
    public static Snapshot get(Context ctx) {
        // A missing or non-integer value falls back to its INIT constant through intProp. Values
        // are not clamped here, so an edited file can produce numbers outside MIN..MAX.
        Properties p = load();
        return new Snapshot(
                intProp(p, HUNGER, INIT_HUNGER),
                intProp(p, ENERGY, INIT_ENERGY),
                intProp(p, MOOD, INIT_MOOD),
                intProp(p, AFFINITY, INIT_AFFINITY),
                p.getProperty(NAME, DEFAULT_NAME));
    }

    /** 是否已初始化（存档文件已存在）。 */
    public static boolean initialized(Context ctx) {
        // True only when a location exists and the file is already present. It does not check that
        // the file can be read.
        File f = store();
        return f != null && f.isFile();
    }

    /** 互动回显日志（最近在前，\n 分隔；未存=空串）。 */
    public static String log(Context ctx) {
        return load().getProperty(LOG, "");
    }

    /** 某操作的累计次数（缺省 0）。 */
    public static int count(Context ctx, String action) {
        // The action is used exactly as given, while interact lowercases it before counting.
        // Callers must pass lowercase ids to find the stored count.
        return intProp(load(), "cnt_" + action, 0);
    }
    /** 改名（空/空白回落 DEFAULT_NAME）。 */
    public static void setName(Context ctx, String name) {
        Properties p = load();
        // Only the name changes; stats, log and counts are kept as loaded.
        p.setProperty(NAME, (name == null || name.trim().isEmpty()) ? DEFAULT_NAME : name.trim());
        save(p);
    }

    /**
     * 日常互动。喂食↓饥饿/心情+/亲密度+；陪玩↓体力/心情++/饥饿微涨/亲密度+；
     * 睡觉↑体力/心情+；聊天↑心情/亲密度+；摸摸头（缺省）↑心情/亲密度+。
     */
    public static Result interact(Context ctx, String action) {
        // Null becomes pat. Other values are lowercased with Locale.ROOT, so neither case nor the
        // default locale matters. An unknown action gets the pat effects but is logged and counted
        // under its own name.
        String a = action == null ? "pat" : action.toLowerCase(Locale.ROOT);
        Properties p = load();
        int h = intProp(p, HUNGER, INIT_HUNGER);
        int e = intProp(p, ENERGY, INIT_ENERGY);
        int m = intProp(p, MOOD, INIT_MOOD);
        int aff = intProp(p, AFFINITY, INIT_AFFINITY);
        String name = p.getProperty(NAME, DEFAULT_NAME);
        String line;
        switch (a) {
            case "feed":
                // Example from the defaults: hunger 20-25=-5 is clamped to 10, mood 60+8 gives 68,
                // and affinity 0+2=2 is clamped to 10.
                h = clamp(h - 25); m = clamp(m + 8); aff = clamp(aff + 2);
                line = "咔嚓咔嚓…谢谢投喂！";
                break;
            case "play":
                // From energy 70, three plays leave 25. stateOf then returns SLEEPY, unless hunger
                // has reached 60.
                e = clamp(e - 15); m = clamp(m + 20); h = clamp(h + 5); aff = clamp(aff + 5);
                line = "玩得好开心！再来一次～";
                break;
            case "sleep":
                e = clamp(e + 35); m = clamp(m + 5);
                line = "呼…睡饱了。";
                break;
            case "talk":
                m = clamp(m + 10); aff = clamp(aff + 4);
                line = "我一直在听你说话哦。";
                break;
            case "pat":
            default:
                m = clamp(m + 12); aff = clamp(aff + 3);
                line = "嘿嘿～再摸摸。";
                break;
        }
        // All four stats are written back even when unchanged, which also fills in any missing
        // keys.
        p.setProperty(HUNGER, String.valueOf(h));
        p.setProperty(ENERGY, String.valueOf(e));
        p.setProperty(MOOD, String.valueOf(m));
        p.setProperty(AFFINITY, String.valueOf(aff));

        // 回显日志：最近在前，封顶丢尾。
        String entry = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date())
                + "  " + actionName(a) + "  →  " + name + "：" + stateName(stateOf(h, e, m, aff));
        // Each entry holds the time as HH:mm, the action name, the pet name and the state of the
        // new values. The new entry is put in front, then the log is cut to LOG_MAX_LINES lines,
        // so a joined log of 31 lines keeps the newest 30.
        String prev = p.getProperty(LOG, "");
        String joined = entry + (prev.isEmpty() ? "" : "\n" + prev);
        String[] ls = joined.split("\n");
        if (ls.length > LOG_MAX_LINES) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < LOG_MAX_LINES; i++) { if (i > 0) sb.append('\n'); sb.append(ls[i]); }
            joined = sb.toString();
        }
        p.setProperty(LOG, joined);
        // 累计操作次数：每种操作自增。
        int c = intProp(p, "cnt_" + a, 0);
        p.setProperty("cnt_" + a, String.valueOf(c + 1));
        // A single save writes stats, log and count together. It is skipped when the file was
        // unreadable or no location exists, but the Result is returned either way.
        save(p);
        return new Result(a, line, h, e, m, aff);
    }

    /** 退回初始值，保留名字与操作计数；同时清空回显日志。 */
    public static void reset(Context ctx) {
        // Removing the keys, rather than writing default values, makes get and interact fall back
        // to the INIT constants. The name and cnt_ keys remain.
        Properties p = load();
        p.remove(HUNGER); p.remove(ENERGY); p.remove(MOOD); p.remove(AFFINITY); p.remove(LOG);
        save(p);
    }

    /**
     * 脚本执行后的被动增长：心情+1、饥饿+2，受 MIN/MAX 保护。
     * 存档缺键时从初始值起算。
     */
    public static void onScriptRun(Context ctx) {
        // Example from the defaults: mood 60 becomes 61 and hunger 20 becomes 22. After 20 runs
        // hunger reaches 60, so stateOf reports HUNGRY. Energy and affinity are not touched.
        Properties p = load();
        int m = intProp(p, MOOD, INIT_MOOD);
        int h = intProp(p, HUNGER, INIT_HUNGER);
        p.setProperty(MOOD, String.valueOf(clamp(m + 1)));
        p.setProperty(HUNGER, String.valueOf(clamp(h + 2)));
        save(p);
    }

    /**
     * 状态机纯函数（无副作用）。
     * 优先级：饥饿 >= 60 → HUNGRY；体力 <= 30 → SLEEPY；心情 >= 80 → HAPPY；
     * 心情 <= 30 → SAD；亲密度 >= 40 → BORED；否则 IDLE。
     */
    public static int stateOf(int hunger, int energy, int mood, int affinity) {
        // Order decides ties: hunger 70 with mood 90 gives HUNGRY, not HAPPY. BORED needs hunger
        // below 60, energy above 30, mood from 31 to 79 and affinity of at least 40.
        if (hunger >= 60) return HUNGRY;
        if (energy <= 30) return SLEEPY;
        if (mood >= 80) return HAPPY;
        if (mood <= 30) return SAD;
        if (affinity >= 40) return BORED;
        return IDLE;
    }

    /** 状态中文名。 */
    public static String stateName(int state) {
        switch (state) {
            case HUNGRY: return "饿了";
            case SLEEPY: return "困了";
            case HAPPY:  return "超开心";
            case BORED:  return "无聊";
            case SAD:    return "委屈";
            case IDLE:
            default:     return "发呆";
        }
    }

    /** 状态对应的 emoji 脸。 */
    public static String stateFace(int state) {
        // BORED, IDLE and any unknown state all share the same face.
        switch (state) {
            case HUNGRY: return "🍩";
            case SLEEPY: return "😴";
            case HAPPY:  return "🥳";
            case BORED:  return "🐹";
            case SAD:    return "🥺";
            case IDLE:
            default:     return "🐹";
        }
    }

    /** 友好度等级名。 */
    public static String friendshipName(int level) {
        switch (level) {
            case FRIEND_NORMAL: return "一般";
            case FRIEND_GOOD:   return "友好";
            case FRIEND_BEST:   return "挚友";
            case FRIEND_NEW:
            default:            return "新认识";
        }
    }

    /** 友好度等级对应的解锁提示。 */
    public static String friendshipUnlock(int level) {
        switch (level) {
            case FRIEND_NORMAL: return "再喂点东西就更亲近了";
            case FRIEND_GOOD:   return "解锁：宠物会主动找你说话";
            case FRIEND_BEST:   return "解锁：宠物帮你喊老板键";
            case FRIEND_NEW:
            default:            return "刚认识，慢慢来";
        }
    }

    /** 操作 id → 中文名（回显日志用；未知操作原样返回）。 */
    public static String actionName(String action) {
        // Matching ignores case, but an unknown action is returned with its original case.
        if (action == null) return "互动";
        switch (action.toLowerCase(Locale.ROOT)) {
            case "feed": return "喂食";
            case "pat":  return "摸摸头";
            case "play": return "陪玩";
            case "sleep":return "睡觉";
            case "talk": return "聊天";
            default:     return action;
        }
    }

    /** 文本状态条（满格 10 格）。 */
    public static String bar(int value) {
        // Integer division truncates: 10 fills 1 cell, 55 fills 5 and 100 fills 10. Values under
        // 10 give an empty bar, and anything above 109 is capped at 10 cells.
        int filled = value / 10;                 // value 10..100 → 1..10 格
        if (filled < 0) filled = 0;
        if (filled > 10) filled = 10;
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < 10; i++) sb.append(i < filled ? '█' : '░');
        return sb.append(']').toString();
    }

    /**
     * Example: 105 becomes 100 and 3 becomes 10.
     */
    private static int clamp(int v) {
        return v < MIN ? MIN : (v > MAX ? MAX : v);
    }

    private static int intProp(Properties p, String key, int def) {
        try {
            // The default travels through getProperty as a string and is parsed back. A stored
            // value that is not an integer throws NumberFormatException, which is caught so def is
            // returned.
            return Integer.parseInt(p.getProperty(key, String.valueOf(def)));
        } catch (Exception e) {
            return def;
        }
    }
}
