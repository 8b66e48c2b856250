/*
 * Appends text lines to one log file whose path is resolved on first use and then cached. The path
 * comes from the HACKERSIM_LOG environment variable, else AppPaths.dataDir(), else the temp
 * directory. write queues each line on a single daemon thread, so lines keep their order without
 * blocking the caller. flushNow writes immediately, and shutdown waits up to two seconds for
 * queued lines. All I/O errors are swallowed.
 */
package com.example.hackersim;

public final class Log {

    private Log() {}

    private static String sPath;

    /**
     * The first result is cached, so later changes to the environment or data directory have no
     * effect.
     */
    public static synchronized String path() {
        if (sPath != null) return sPath;
        String envPath = System.getenv("HACKERSIM_LOG");
        if (envPath != null && !envPath.trim().isEmpty()) {
            sPath = envPath;
            return sPath;
        }
        java.io.File dir = AppPaths.dataDir();
        if (dir == null) dir = new java.io.File(System.getProperty("java.io.tmpdir"));
        sPath = new java.io.File(dir, "startup.log").getAbsolutePath();
        return sPath;
    }

    // Single background thread performs all asynchronous writes
    private static java.util.concurrent.ExecutorService sWriter;

    public static void write(String s) {
        try {
            synchronized (Log.class) {
                if (sWriter == null) {
                    // A daemon thread does not keep the JVM alive, so lines still queued at exit
                    // are lost unless shutdown runs first.
                    sWriter = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "log-writer");
                        t.setDaemon(true);
                        return t;
                    });
                }
                final String msg = s;
                // Each task reopens the file in append mode and closes it, so nothing stays open
                // between lines.
                sWriter.execute(() -> {
                    try (java.io.FileWriter w = new java.io.FileWriter(path(), true)) {
                        w.write(msg + "\r\n");
                    } catch (Throwable ignored) {}
                });
            }
        } catch (Throwable ignored) {}
    }

    /** Writes the line synchronously, bypassing the background writer. */
    public static synchronized void flushNow(String markerName) {
        // Does not wait for lines already queued by write, so this line can land before them.
        try (java.io.FileWriter w = new java.io.FileWriter(path(), true)) {
            w.write(markerName + "\r\n");
        } catch (Throwable ignored) {}
    }

    public static synchronized void shutdown() {
        try {
            if (sWriter != null) {
                // sWriter stays set after this, so later write calls are rejected inside the try
                // and dropped silently.
                sWriter.shutdown();
                sWriter.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS);
            }
        } catch (Throwable ignored) {}
    }
}
