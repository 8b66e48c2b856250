/*
 * Loads a native inference library and exposes its functions as static JNI methods. Loading
 * happens once, during class initialisation: entries on java.library.path come first, then the
 * folder holding this class's jar or classes directory and its native subfolder. isSupported
 * reports whether any load succeeded, and nativeDirHint gives the path last tried, for
 * diagnostics. Generated text reaches Java through TokenCallback.onToken.
 */
package com.example.hackersim;

/**
 * 原生推理库（hackersim_llama）的 JNI 桥。
 */
public final class LlamaBridge {

    public interface TokenCallback {
        /** 接收模型生成的文本片段。 */
        void onToken(String piece);
    }

    /**
     * Written only by the static initialiser; class initialisation makes the value visible to
     * every thread that uses the class.
     */
    private static boolean sLoaded = false;

    /** 最近尝试加载的 DLL 路径；诊断用。 */
    private static String sHint = "(未知)";

    static { sLoaded = tryLoad(); }

    /**
     * A load failure on one candidate is caught and the search moves on. In the first pass sHint
     * records only files that exist; in the second it records every candidate, present or not.
     */
    private static boolean tryLoad() {
        // 1. Try java.library.path (-Djava.library.path=xxx)
        for (String p : System.getProperty("java.library.path", "").split(java.io.File.pathSeparator)) {
            // With the property unset, the split yields a single empty entry, which is skipped.
            if (p == null || p.trim().isEmpty()) continue;
            java.io.File dll = new java.io.File(p, "hackersim_llama.dll");
            if (dll.isFile()) {
                sHint = dll.getAbsolutePath();
                try { System.load(dll.getAbsolutePath()); return true; } catch (Throwable ignored) {}
            }
        }
        // 2. Try dirs next to the running jar / classes directory
        try {
            // Going through toURI decodes escaped characters such as spaces before the path is
            // used. Any failure here is caught and ends the search with false.
            java.io.File src = new java.io.File(LlamaBridge.class
                .getProtectionDomain().getCodeSource().getLocation().toURI());
            // For a jar, its containing folder is searched; for a classes directory, the directory
            // itself.
            java.io.File base = src.isFile() ? src.getParentFile() : src;
            java.io.File[] candidates = {
                new java.io.File(base, "hackersim_llama.dll"),
                new java.io.File(base, "native/hackersim_llama.dll"),
            };
            for (java.io.File c : candidates) {
                sHint = c.getAbsolutePath();
                if (c.isFile()) {
                    try { System.load(c.getAbsolutePath()); return true; } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** 诊断信息：最近尝试加载的 DLL 绝对路径（用于日志 / 错误提示）。 */
    public static String nativeDirHint() { return sHint; }

    private LlamaBridge() {}

    public static boolean isSupported() { return sLoaded; }

    public static native boolean nativeLoadModel(String modelPath, int nCtxSize, int nThreads);
    public static native int     nativeComplete(String prompt, int maxTokens, TokenCallback cb);
    public static native void    nativeStop();
    public static native boolean nativeIsLoaded();
    public static native void    nativeUnload();
}
