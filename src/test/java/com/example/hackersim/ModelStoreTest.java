/*
 * Runs the download and import paths against a loopback HttpServer. The server serves one 9 MiB
 * random body with a GGUF magic, and special paths produce a 404, an HTML page, a tiny file, a
 * rejected HEAD or a connection cut mid-body. Every request's path, method and Range header is
 * recorded in ranges, so tests can assert the exact requests made. The server and Context are
 * static and shared; tests that inspect ranges clear it first.
 */
package com.example.hackersim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** 模型下载、导入、注册表、选中与删除、内存估算。每个下载都走本机回环上的 HTTP 服务。 */
class ModelStoreTest {

    private static final Context ctx = new Context();
    /**
     * 9 * 1024 * 1024 = 9437184 bytes, which the downloader reports as 9.0MB.
     */
    private static final byte[] BODY = new byte[9 * 1024 * 1024];
    /**
     * The server thread writes this list while the test thread reads it, so a copy-on-write list
     * is used.
     */
    private static final List<String> ranges = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void serve() throws Exception {
        // Seed 7 gives the same bytes on every run; the first four bytes are then overwritten with
        // the GGUF magic.
        new Random(7).nextBytes(BODY);
        System.arraycopy("GGUF".getBytes(), 0, BODY, 0, 4);
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ModelStoreTest::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() { server.stop(0); }

    /**
     * Picks a status and body per path. Default paths honour an open-ended Range; HEAD requests
     * get headers only.
     */
    private static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(path + " " + ex.getRequestMethod() + " " + range);
        boolean head = ex.getRequestMethod().equals("HEAD");
        byte[] body = BODY;
        int code = 200;
        switch (path) {
            case "/missing.gguf": code = 404; body = new byte[0]; break;
            case "/page.gguf": ex.getResponseHeaders().set("Content-Type", "text/html"); body = "<html>".getBytes(); break;
            case "/small.bin": body = new byte[100]; break;
            // This path refuses HEAD with 405, so a prober must fall back to GET.
            case "/nohead.gguf": if (head) { code = 405; body = new byte[0]; } break;
            case "/full.gguf": break;
            default:
                if (range != null) {
                    // Removing non-digits turns "bytes=4194304-" into 4194304; the reply is 206
                    // with Content-Range "bytes 4194304-9437183/9437184". Only open-ended ranges
                    // parse correctly this way.
                    int from = Integer.parseInt(range.replaceAll("\\D", ""));
                    body = Arrays.copyOfRange(BODY, from, BODY.length);
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
                    code = 206;
                }
        }
        // A ranged GET on /nohead.gguf returns just the first byte with 206, as a "bytes=0-0"
        // probe expects.
        if (path.equals("/nohead.gguf") && !head && range != null) { code = 206; body = new byte[]{BODY[0]}; }
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            // A length of -1 sends no body; the size reaches the client only through the
            // Content-Length header set above.
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        // /short.gguf promises the full length but writes only 1 MiB. Elsewhere -1 means an empty
        // body.
        ex.sendResponseHeaders(code, path.equals("/short.gguf") ? BODY.length : (body.length == 0 ? -1 : body.length));
        // /short.gguf 只写 1MB：close 抛出 IOException，服务端随即断开连接
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body, 0, path.equals("/short.gguf") ? 1024 * 1024 : body.length);
        }
    }

    /**
     * Each download test starts with neither the final file nor the .part file on disk.
     */
    private static ModelSpec downloadTarget() {
        File f = new File(ModelImporter.importDir(), "dl-test.gguf");
        ModelSpec spec = TestModels.importAndSelect(f);
        spec.file(ctx).delete();
        spec.partFile(ctx).delete();
        return spec;
    }

    @Test
    void builtInDownloadGoesThroughMirror() {
        // Built-in model URLs are the HACKERSIM_MIRROR base plus the repository path.
        assertEquals(System.getenv("HACKERSIM_MIRROR")
                + "/Qwen/Qwen2.5-0.5B-Instruct-GGUF/resolve/main/qwen2.5-0.5b-instruct-q4_k_m.gguf", ModelSpec.QWEN.url);
        assertTrue(ModelSpec.DEEPSEEK.url.startsWith(System.getenv("HACKERSIM_MIRROR") + "/bartowski/"));
    }

    @Test
    void downloadFreshAndResume() throws Exception {
        ModelSpec spec = downloadTarget();
        StringBuilder log = new StringBuilder();
        long[] last = {0, 0};
        // The last progress callback must report done == total == 9437184. A second call succeeds
        // with the file already present.
        assertTrue(AiManager.download(ctx, base + "/m.gguf", (d, t) -> { last[0] = d; last[1] = t; }, log), log.toString());
        assertArrayEquals(BODY, Files.readAllBytes(spec.file(ctx).toPath()));
        assertArrayEquals(new long[]{BODY.length, BODY.length}, last);
        assertTrue(AiManager.download(ctx, base + "/m.gguf", null, new StringBuilder()));

        spec.file(ctx).delete();
        // A 4 MiB partial file must be resumed with one GET starting at byte 4194304, with no HEAD
        // first.
        Files.write(spec.partFile(ctx).toPath(), Arrays.copyOf(BODY, 4 * 1024 * 1024));
        ranges.clear();
        assertTrue(AiManager.download(ctx, base + "/m.gguf", null, log));
        assertEquals(List.of("/m.gguf GET bytes=4194304-"), ranges);
        assertArrayEquals(BODY, Files.readAllBytes(spec.file(ctx).toPath()));
        assertFalse(spec.partFile(ctx).exists());

        spec.file(ctx).delete();
        // /full.gguf ignores Range and returns 200 with the whole body, so the 5 MiB of zeros must
        // be discarded rather than appended to.
        Files.write(spec.partFile(ctx).toPath(), new byte[5 * 1024 * 1024]);
        assertTrue(AiManager.download(ctx, base + "/full.gguf", null, log));
        assertArrayEquals(BODY, Files.readAllBytes(spec.file(ctx).toPath()));
    }

    @Test
    void downloadFailures() {
        ModelSpec spec = downloadTarget();
        StringBuilder log = new StringBuilder();
        assertFalse(AiManager.download(ctx, base + "/missing.gguf", null, log));
        assertEquals("HTTP 404，下载失败", log.toString());

        log.setLength(0);
        // A connection cut after 1 MiB leaves the .part file for a later resume and no final file.
        assertFalse(AiManager.download(ctx, base + "/short.gguf", null, log));
        assertTrue(spec.partFile(ctx).isFile());
        assertFalse(spec.file(ctx).exists());
        assertEquals("下载中断：1.0MB/9.0MB", log.toString());
    }

    @Test
    void importerChecksUrls() {
        // Refused inputs are null, blank, non-HTTP schemes, loopback, private and link-local
        // addresses, and executable extensions in any case.
        String[] refused = {null, " ", "ftp://x.org/m.gguf", "http://localhost/m.gguf", "http://127.0.0.1/m.gguf",
                "http://10.1.2.3/m.gguf", "http://192.168.0.9/m.gguf", "http://172.20.0.1/m.gguf",
                "http://169.254.0.1/m.gguf", "https://x.org/setup.EXE", "https://x.org/a.dll"};
        for (String u : refused) assertFalse(ModelImporter.checkUrl(u).ok, u);
        assertTrue(ModelImporter.checkUrl("https://x.org/setup.exe").reason.contains(".exe"));
        ModelImporter.UrlCheck ok = ModelImporter.checkUrl("https://huggingface.co/q/m.gguf");
        assertTrue(ok.ok);
        assertEquals("huggingface.co", ok.host);
    }

    @Test
    void importerProbesAndDownloads() throws Exception {
        // The probe takes the file name from the last path segment and the size from HEAD.
        ModelImporter.Probe p = ModelImporter.probe(base + "/dir/m.gguf");
        assertTrue(p.ok, p.reason);
        assertEquals("m.gguf", p.fileName);
        assertEquals(BODY.length, p.size);

        ranges.clear();
        p = ModelImporter.probe(base + "/nohead.gguf");
        assertTrue(p.ok, p.reason);
        // After the 405 on HEAD, the probe falls back to a single-byte ranged GET.
        assertEquals(List.of("/nohead.gguf HEAD null", "/nohead.gguf GET bytes=0-0"), ranges);

        assertTrue(ModelImporter.probe(base + "/page.gguf").reason.contains("网页"));
        // A 100-byte body of zeros lacks the GGUF magic and is refused.
        p = ModelImporter.probe(base + "/small.bin");
        assertFalse(p.ok);
        assertTrue(p.reason.contains("不是 GGUF"));
        assertFalse(ModelImporter.probe(base + "/missing.gguf").ok);

        File out = new File(ModelImporter.importDir(), "my_model.gguf");
        out.delete();
        StringBuilder why = new StringBuilder();
        // The requested name "../evil/my:model" is reduced to my_model.gguf inside the import
        // directory, with ".gguf" appended.
        File got = ModelImporter.download(base + "/x.gguf", "../evil/my:model", null, why);
        assertEquals(out, got, why.toString());
        assertArrayEquals(BODY, Files.readAllBytes(got.toPath()));
        // An HTML page is never saved; download returns null and writes its reason into why.
        assertNull(ModelImporter.download(base + "/page.gguf", "page.gguf", null, why));
    }

    @Test
    void registryAndSanitize() throws Exception {
        File f = TestModels.gguf(new File(ModelImporter.importDir(), "reg-test.gguf"), 9 * TestModels.MB, "llama", 0, null);
        ModelGuard.Audit audit = ModelGuard.audit(f, "https://huggingface.co/x");
        // The display name is stored trimmed, and the architecture and fingerprint come from the
        // audit.
        ModelImporter.Imported im = ModelImporter.register(f, " 我的模型 ", "来自 huggingface.co", audit);
        assertTrue(ModelImporter.isImportedKey(im.key));
        ModelImporter.Imported back = ModelImporter.byKey(im.key);
        assertEquals("我的模型", back.displayName);
        assertEquals("llama", back.arch);
        assertEquals(audit.sha16, back.sha16);
        assertTrue(back.ready());
        assertTrue(ModelImporter.listAll().stream().anyMatch(m -> m.key.equals(im.key)));
        // Unregistering removes the registry entry but leaves the model file on disk.
        ModelImporter.unregister(im.key);
        assertNull(ModelImporter.byKey(im.key));
        assertTrue(f.isFile());

        // sanitize keeps only the last path segment, replaces characters such as : * ? with
        // underscores, cuts names to 100 characters while keeping ".gguf", and maps null to "".
        assertEquals("m.gguf", ModelImporter.sanitize("..\\dir\\m.gguf"));
        assertEquals("a_b_c_.gguf", ModelImporter.sanitize("a:b*c?.gguf"));
        String longName = ModelImporter.sanitize("x".repeat(150) + ".gguf");
        assertEquals(100, longName.length());
        assertTrue(longName.endsWith(".gguf"));
        assertEquals("", ModelImporter.sanitize(null));
    }

    @Test
    void selectionAndDelete() throws Exception {
        ModelSpec.select(ctx, ModelSpec.DEEPSEEK);
        assertSame(ModelSpec.DEEPSEEK, ModelSpec.selected(ctx));

        File f = TestModels.gguf(new File(ModelImporter.importDir(), "del-test.gguf"), 9 * TestModels.MB, null, 0, null);
        ModelSpec spec = TestModels.importAndSelect(f);
        assertTrue(spec.imported);
        assertEquals(spec.key, ModelSpec.selected(ctx).key);
        assertTrue(Arrays.stream(ModelSpec.allWithImported()).anyMatch(m -> m.key.equals(spec.key)));
        // A .part file and a .tmp residue are created, and the model is loaded, so deleteLocal
        // must clean up all of them.
        Files.write(spec.partFile(ctx).toPath(), new byte[10]);
        File residue = new File(ModelImporter.importDir(), "del-test.gguf.tmp");
        Files.write(residue.toPath(), new byte[10]);
        assertTrue(AiManager.prewarm(ctx));

        // deleteLocal returns null on success, unloads the model, drops the registry entry and
        // falls back to selecting QWEN.
        assertNull(spec.deleteLocal(ctx));
        assertFalse(AiManager.isLoaded());
        assertFalse(f.exists() || spec.partFile(ctx).exists() || residue.exists());
        assertNull(ModelImporter.byKey(spec.key));
        assertSame(ModelSpec.QWEN, ModelSpec.selected(ctx));
    }

    @Test
    void memoryEstimate() throws Exception {
        // Need is size + size/4 * factor + 200 MiB. For 419430400 bytes at context 2048 that is
        // 419430400 + 104857600 + 209715200 = 734003200; the factor rises to 1.3 at 4096 and 3.0
        // at 100000.
        File f = TestModels.raw(new File(ModelImporter.importDir(), "mem-test.gguf"), 400 * TestModels.MB, "GGUF".getBytes());
        long size = f.length(), burst = 200 * TestModels.MB;
        assertEquals(size + size / 4 + burst, MemGuard.estimateNeed(f, 2048));
        assertEquals(size + (long) (size / 4 * 1.3) + burst, MemGuard.estimateNeed(f, 4096));
        assertEquals(size + (long) (size / 4 * 3.0) + burst, MemGuard.estimateNeed(f, 100000));
        // A missing file yields -1 instead of an estimate.
        assertEquals(-1, MemGuard.estimateNeed(new File(f.getPath() + ".none"), 2048));
        f.delete();

        // Where free memory can be probed, a 64 GiB model reaches level 2 and must be blocked.
        if (MemGuard.canProbe()) {
            File huge = TestModels.raw(new File(ModelImporter.importDir(), "huge-test.gguf"), 64L * 1024 * TestModels.MB, "GGUF".getBytes());
            MemGuard.Verdict v = MemGuard.check(huge, 2048, "huge");
            huge.delete();
            assertEquals(2, v.level);
            assertTrue(v.shouldBlock());
        }
        // 10 GiB plus 5.5 MB is shown with two decimals, 1.5 MiB with one, and 2048 bytes as a
        // whole 2KB.
        assertEquals("10.01GB", AiManager.humanSize(10L * 1024 * 1024 * 1024 + 5_500_000));
        assertEquals("1.5MB", AiManager.humanSize(1536 * 1024));
        assertEquals("2KB", AiManager.humanSize(2048));
    }
}
