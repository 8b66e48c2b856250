/*
 * Finds a writable data directory once and caches it, trying in order the HACKERSIM_DATA
 * environment variable, the directory holding the running code, a HackerSim folder on drives D: to
 * Z:, and the current directory, while skipping drive C: and paths with no drive letter. modelDir
 * and describe both build on that cached result.
 */
package com.example.hackersim;

import java.io.File;

/**
 * 运行时外部目录定位。
 */
public final class AppPaths {
    private AppPaths() {}

    private static File sData;
    private static boolean sResolved = false;

    public static synchronized File dataDir() {
        if (sResolved) return sData;
        // Set before the search starts, so a search that finds nothing caches null and later calls
        // return null without searching again.
        sResolved = true;

        // 1) 环境变量
        String env = System.getenv("HACKERSIM_DATA");
        if (env != null && !env.trim().isEmpty()) {
            File d = new File(env.trim());
            if (ensure(d)) { sData = d; return sData; }
        }

        // 2) 程序所在目录（不在 C 盘才用）
        try {
            File self = new File(AppPaths.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            File dir = self.isFile() ? self.getParentFile() : self;
            if (dir != null && notOnC(dir.getAbsolutePath()) && ensure(dir)) {
                sData = dir; return sData;
            }
        } catch (Throwable ignore) {}

        // 3) D: 到 Z: 盘下的 HackerSim 目录
        for (char c = 'D'; c <= 'Z'; c++) {
            File root = new File(c + ":\\");
            if (root.exists()) {
                File d = new File(root, "HackerSim");
                if (ensure(d)) { sData = d; return sData; }
            }
        }

        // 4) 当前目录仅当不在 C 盘
        File cur = new File(".").getAbsoluteFile();
        if (notOnC(cur.getAbsolutePath()) && ensure(cur)) { sData = cur; return sData; }

        sData = null;
        return null;
    }

    public static File modelDir() {
        File base = dataDir();
        // With no data directory, models goes under the JVM temp directory; the result of ensure
        // is ignored, so the returned folder may not exist.
        if (base == null) base = new File(System.getProperty("java.io.tmpdir"));
        File d = new File(base, "models");
        ensure(d);
        return d;
    }

    private static boolean notOnC(String absPath) {
        // For example "d:\games" upper-cases to D and passes, while "c:\x" fails.
        if (absPath != null && absPath.length() >= 2 && absPath.charAt(1) == ':') {
            return Character.toUpperCase(absPath.charAt(0)) != 'C';
        }
        return false; // UNC 或无盘符 → 视为不可用
    }

    private static boolean ensure(File d) {
        try {
            // If mkdirs fails but the directory exists by then, the checks below decide instead of
            // giving up at once.
            if (!d.exists() && !d.mkdirs()) {
                if (!d.isDirectory()) return false;
            }
            if (!d.isDirectory()) return false;
            return d.canWrite();
        } catch (Throwable t) {
            return false;
        }
    }

    /** 返回可读的数据目录位置 */
    public static String describe() {
        File d = dataDir();
        if (d != null) return d.getAbsolutePath();
        return modelDir().getAbsolutePath() + "  （警告：不是理想位置）";
    }
}
