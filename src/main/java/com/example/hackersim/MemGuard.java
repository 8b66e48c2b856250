/*
 * Reads total and free physical memory from the platform OS management bean through reflection,
 * estimates how much memory a model file needs for a given context length, and compares the two.
 * check turns the free/need ratio into a Verdict with level 0 to 3, and the text builders turn a
 * verdict or fresh readings into user messages, with sizes formatted by gb. Watchdog polls free
 * memory on a daemon thread and, after consecutive low readings, stops generation and runs a
 * rescue callback. Readings and estimates return -1 when unavailable, and callers treat
 * non-positive values as unknown rather than as zero memory.
 */
package com.example.hackersim;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Locale;

/**
 * 内存检测：估算加载模型所需内存，与当前可用物理内存比较，
 * 并提供预检结论、提示文案和运行时的内存看门狗。
 */
public final class MemGuard {

    private MemGuard() {}

    private static final long MB = 1024L * 1024L;

    // ============ 阈值 ============
    // 可用 / 需要 低于此值视为偏紧
    private static final double TIGHT = 1.15;
    /**
     * 可用 / 需要 低于此值视为内存不足
     */
    private static final double TOO_LOW = 0.80;

    // ============ 读取内存的方法名（按顺序尝试） ============
    private static final String[] TOTAL_NAMES = {
            "getTotalMemorySize",
            "getTotalPhysicalMemorySize"
    };
    /**
     * Names are tried in order, and the first one that yields a positive Long wins.
     */
    private static final String[] FREE_NAMES = {
            "getFreeMemorySize",
            "getFreePhysicalMemorySize"
    };

    /**
     * 通过反射调用 OperatingSystemMXBean 上的方法，返回 bytes；
     * 读取不到时返回 -1。
     */
    private static long invokeOnInterface(String[] methodNames) {
        OperatingSystemMXBean os;
        try { os = ManagementFactory.getOperatingSystemMXBean(); }
        catch (Throwable t) { return -1L; }
        if (os == null) return -1L;

        // 优先 com.sun.management，找不到再用 java.lang.management
        Class<?> cls = null;
        // The standard java.lang.management interface declares none of these getters, so falling
        // back to it makes each lookup throw and the method return -1.
        for (String fn : new String[]{"com.sun.management.OperatingSystemMXBean",
                "java.lang.management.OperatingSystemMXBean"}) {
            // Runtimes without the com.sun.management interface throw here; the error is swallowed
            // and the next name is tried.
            try { cls = Class.forName(fn); break; } catch (Throwable e) {}
        }
        if (cls == null) return -1L;

        for (String m : methodNames) {
            try {
                // The method is looked up on the interface and invoked on the bean instance; a
                // bean that does not implement it makes invoke throw, which is caught below.
                Object r = cls.getMethod(m).invoke(os);
                if (r instanceof Long) {
                    long v = (Long) r;
                    if (v > 0) return v; // 0 或负数视为无效，继续尝试下一个
                }
            } catch (Throwable ignored) {
                // 该接口无此方法
            }
        }
        return -1L;
    }

    /** 物理内存总量 bytes；读取不到返回 -1 */
    public static long totalPhys() { return invokeOnInterface(TOTAL_NAMES); }
    /** 可用物理内存 bytes；读取不到返回 -1 */
    public static long freePhys() { return invokeOnInterface(FREE_NAMES); }

    /** 是否能读取到内存信息 */
    public static boolean canProbe() {
        // Both readings must work, because brief and the checks use them together.
        return freePhys() > 0 && totalPhys() > 0;
    }

    // ============ 估算 ============

    /**
     * 估算加载模型所需内存 bytes：文件大小 + 运行开销（随上下文缩放）+ 固定峰值余量。
     * 文件无效时返回 -1。
     */
    public static long estimateNeed(File model, int nCtx) {
        // A missing path, a directory or an empty file yields -1, which check reports as level 3.
        if (model == null || !model.isFile()) return -1L;
        long size = model.length();
        if (size <= 0) return -1L;

        // 运行开销按文件大小的固定比例估算
        long runtimeOverhead = (long) (size * 0.25);

        // 按上下文长度相对基线缩放运行开销，限制在 0.5 ~ 3.0 倍
        double kvScale = 1.0;
        double refCtx = 2048.0;
        if (nCtx > 0) {
            // Example: nCtx 4096 gives 1 + (2048/2048)*0.3 = 1.3, and nCtx 512 gives 1 - 0.225 =
            // 0.775; the 3.0 cap is reached from about 15,702 tokens. An nCtx of 0 or less keeps
            // 1.0.
            kvScale = 1.0 + (nCtx - refCtx) / refCtx * 0.3;
            if (kvScale < 0.5) kvScale = 0.5;
            if (kvScale > 3.0) kvScale = 3.0;
        }

        // 加载时的峰值余量
        long burst = 200L * MB;
        // Example: a 1000 MB file at nCtx 4096 gives 1000 + 250*1.3 + 200 = 1525 MB.
        return size + (long) (runtimeOverhead * kvScale) + burst;
    }

    // ============ 预检 ============

    /** 预检结论 */
    public static final class Verdict {
        /** 0 充足 / 1 偏紧 / 2 不足 / 3 无法检测 */
        public final int level;
        public final long needBytes;
        public final long freeBytes;
        public final String headline;

        Verdict(int level, long need, long free, String headline) {
            this.level = level; this.needBytes = need; this.freeBytes = free; this.headline = headline;
        }
        /**
         * Only level 2 blocks; level 3 neither blocks nor warns, so loading goes ahead.
         */
        public boolean shouldBlock() { return level == 2; }
        public boolean shouldWarn() { return level == 1 || level == 2; }
    }

    public static Verdict check(File model, int nCtx, String modelName) {
        long need = estimateNeed(model, nCtx);
        long free = freePhys();

        // Raw negative values are kept in the Verdict, and the text builders skip or zero them.
        if (need <= 0 || free <= 0) {
            // 检测不到，直接尝试加载
            return new Verdict(3, need, free, "无法读取内存信息，直接尝试加载");
        }
        // Example: with need 1525 MB, free below 1220 MB is level 2, and free below about 1754 MB
        // is level 1.
        double ratio = (double) free / need;
        if (ratio < TOO_LOW) {
            return new Verdict(2, need, free, "你的电脑暂不支持运行该大模型");
        }
        if (ratio < TIGHT) {
            return new Verdict(1, need, free, "内存偏紧，运行可能会卡");
        }
        return new Verdict(0, need, free, "内存充足");
    }

    // ============ 话术 ============

    /** 内存不足时的说明文案 */
    public static String explain(Verdict v, String modelName, long modelBytes, int nCtx) {
        StringBuilder sb = new StringBuilder();
        sb.append("你的电脑暂不支持运行该大模型\n\n");
        sb.append("模型：").append(modelName).append("\n");
        sb.append("文件：").append(AiManager.humanSize(modelBytes))
                .append("  ·  上下文 ").append(nCtx).append(" tokens\n");
        // Lines for unknown values are omitted, so a level-3 verdict still produces a readable
        // message.
        if (v.needBytes > 0) sb.append("预计需要：约 ").append(gb(v.needBytes)).append(" 内存\n");
        if (v.freeBytes > 0) sb.append("当前可用：约 ").append(gb(v.freeBytes)).append("\n");
        sb.append("\n");
        sb.append("请更换蒸馏版或小版本，例如：\n");
        sb.append("  · Qwen2.5-0.5B  Q4_K_M  约 491MB，绝大多数电脑都能跑\n");
        sb.append("  · Qwen2.5-1.5B  Q4_K_M  约 1.0GB，需要 2GB 以上空闲内存\n");
        sb.append("\n");
        sb.append("如果你确认电脑够用（例如刚关掉别的程序），可以选择仍然尝试。");
        return sb.toString();
    }

    /** 内存偏紧时的提示文案 */
    public static String warnText(Verdict v, String modelName) {
        // gb prints 0.0GB for a non-positive value, so this text stays well-formed on a level-3
        // verdict.
        return "内存偏紧：运行 " + modelName + " 可能会卡顿。\n\n"
                + "预计需要约 " + gb(v.needBytes) + "，当前可用约 " + gb(v.freeBytes) + "。\n\n"
                + "建议先关掉浏览器等占内存的程序。要继续吗？";
    }

    /** 模型加载失败时的说明文案 */
    public static String loadFailText(File model, int nCtx, String modelName) {
        // Takes fresh readings instead of a Verdict, so these values can differ from the ones
        // check saw.
        long free = freePhys();
        long need = estimateNeed(model, nCtx);
        StringBuilder sb = new StringBuilder();
        // Memory is blamed only when free is below need (ratio < 1.0), which is a different cut
        // from check's 0.80 and 1.15.
        if (free > 0 && need > 0 && free < need) {
            sb.append("你的电脑暂不支持运行该大模型\n\n");
            sb.append("加载失败了，原因很可能是内存不够：\n");
            sb.append("  预计需要约 ").append(gb(need)).append("，当前可用约 ").append(gb(free)).append("\n\n");
            sb.append("请更换蒸馏版或小版本（如 Qwen2.5-0.5B Q4_K_M，约 491MB）。");
        } else {
            sb.append("模型加载失败\n\n");
            // An unreadable reading (-1) is not called enough memory.
            if (free > 0 && need > 0) {
                sb.append("内存看起来够用（可用约 ").append(gb(free)).append("），\n");
                sb.append("所以问题大概率出在文件或推理库本身：\n");
            } else {
                sb.append("未能读取内存信息，请先排查文件或推理库本身：\n");
            }
            sb.append("  · 模型文件不完整（重新下载，支持断点续传）\n");
            sb.append("  · 文件不是有效的 GGUF 模型（可能下成了 HTML 错误页）\n");
            sb.append("  · 推理库 hackersim_llama.dll 与模型架构不匹配\n\n");
            sb.append("可点右上角「模型」→「管理本地模型」重新下载当前模型。");
        }
        return sb.toString();
    }

    // ============ 看门狗 ============

    /**
     * 定时检查可用内存，连续低于下限时停止生成并回调 onRescue。
     */
    public static final class Watchdog {
        private final long floorBytes;
        private final Runnable onRescue;
        /**
         * Volatile because stop() writes it on the caller's thread while the watchdog loop reads
         * it.
         */
        private volatile boolean running = false;
        private Thread thread;
        // 连续命中次数达到此值才触发，避免偶发波动误伤
        private static final int NEED_HITS = 2;

        public Watchdog(int floorMb, Runnable onRescue) {
            // The int floor is clamped to at least 50 and multiplied by the long MB, so the
            // product cannot overflow; 300 gives 314,572,800 bytes.
            this.floorBytes = Math.max(50, floorMb) * MB;
            this.onRescue = onRescue;
        }

        /** 启动看门狗线程；读取不到内存信息时不启动 */
        public void start() {
            // A second start while running is ignored, so at most one polling thread runs per
            // instance.
            if (running) return;
            if (MemGuard.freePhys() <= 0) return; // 无法检测，不启动
            running = true;
            thread = new Thread(() -> {
                int hits = 0;
                while (running) {
                    // Polls every 700 ms; the interrupt from stop() ends the sleep and the thread
                    // returns. Two hits mean at least about 1.4 s below the floor before it fires.
                    try { Thread.sleep(700); } catch (InterruptedException e) { return; }
                    long free = MemGuard.freePhys();
                    // A failed reading ends polling silently, without calling onRescue.
                    if (free <= 0) { return; }          // 读取失败，退出
                    // Any reading at or above the floor resets the count, so the hits must be
                    // consecutive.
                    if (free >= floorBytes) { hits = 0; continue; }
                    hits++;
                    if (hits < NEED_HITS) continue;
                    Log.write("[java] 内存看门狗触发：可用 " + (free / MB) + "MB < 下限 " + (floorBytes / MB) + "MB");
                    // 中断正在进行的生成
                    try {
                        if (AiManager.isGenerating()) AiManager.stop();
                    } catch (Throwable ignored) {}
                    // Cleared before the callback runs, so the watchdog already counts as stopped
                    // inside onRescue.
                    running = false;
                    if (onRescue != null) {
                        // Callback exceptions are swallowed so they do not escape the daemon
                        // thread.
                        try { onRescue.run(); } catch (Throwable ignored) {}
                    }
                    return;
                }
            }, "mem-watchdog");
            // As a daemon thread it does not keep the JVM alive on exit.
            thread.setDaemon(true);
            thread.start();
        }

        /** 停止看门狗并中断线程 */
        public void stop() {
            running = false;
            if (thread != null) thread.interrupt();
        }
    }

    /** 看门狗触发后的提示文案 */
    public static String rescueText() {
        return "内存吃紧，已自动中断本次生成\n\n"
                + "你的电脑快撑不住了，程序抢先一步停下来，避免整机卡死或程序崩溃。\n"
                + "刚才的回答可能只生成了一半。\n\n"
                + "建议：\n"
                + "  · 关掉浏览器、微信等占内存的程序后再试\n"
                + "  · 换一个更小的模型（Qwen2.5-0.5B，约 491MB）\n"
                + "  · 把问题拆短一点，一次问一件事";
    }

    public static String gb(long bytes) {
        // Uses binary gigabytes, so 1,610,612,736 bytes prints as 1.5GB; Locale.US keeps '.' as
        // the decimal separator.
        if (bytes <= 0) return "0.0GB";
        return String.format(Locale.US, "%.1fGB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    // ============ 显示 ============

    /**
     * 简短的内存状态，如 "内存 3.2GB / 16.0GB 可用"，读取不到时返回 "内存未知"
     */
    public static String brief() {
        long total = totalPhys();
        long free = freePhys();
        // Both readings must be valid, otherwise the fixed unknown label is returned.
        if (total <= 0 || free <= 0) return "内存未知";
        return "内存 " + gb(free) + " / " + gb(total) + " 可用";
    }
}
