/*
 * Builds GGUF model files for tests. gguf assembles a little-endian header (magic, version, zero
 * tensors, metadata count) with optional architecture and parameter-count entries plus trailing
 * text, then raw writes it at the start of a zero-padded file of the requested size.
 * importAndSelect registers such a file as an imported model and selects its spec.
 */
package com.example.hackersim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** 测试用：写出指定大小的 GGUF 文件（可带 architecture / parameter_count 元数据和内嵌文本）。 */
final class TestModels {
    private TestModels() {}

    static final long MB = 1024L * 1024;

    static File gguf(File f, long size, String arch, long params, String text) throws Exception {
        ByteArrayOutputStream kv = new ByteArrayOutputStream();
        // n counts only the entries actually written, so the header count is 0, 1 or 2.
        int n = 0;
        // The u32 before each value is its GGUF type tag: 8 for a string, 10 for a u64.
        if (arch != null) { str(kv, "general.architecture"); u32(kv, 8); str(kv, arch); n++; }
        if (params > 0) { str(kv, "general.parameter_count"); u32(kv, 10); u64(kv, params); n++; }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write("GGUF".getBytes(StandardCharsets.US_ASCII));
        // Version 3, zero tensors, then the metadata count.
        u32(head, 3); u64(head, 0); u64(head, n);
        head.write(kv.toByteArray());
        if (text != null) head.write(text.getBytes(StandardCharsets.UTF_8));
        return raw(f, size, head.toByteArray());
    }

    /** 写出以 head 开头、总长 size 的文件（其余为 0，稀疏） */
    static File raw(File f, long size, byte[] head) throws Exception {
        f.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // Clearing the file first drops old bytes; a head longer than size gets cut off by the
            // final setLength.
            raf.setLength(0);
            raf.write(head);
            raf.setLength(size);
        }
        return f;
    }

    /** 登记一个导入模型并选中它 */
    static ModelSpec importAndSelect(File f) {
        ModelImporter.Imported im = ModelImporter.register(f, f.getName(), "本地文件", null);
        ModelSpec spec = ModelSpec.find(im.key);
        ModelSpec.select(new Context(), spec);
        return spec;
    }

    /**
     * Strings are prefixed with their UTF-8 byte count as a u64.
     */
    private static void str(ByteArrayOutputStream o, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        u64(o, b.length);
        o.writeBytes(b);
    }
    private static void u32(ByteArrayOutputStream o, int v) {
        o.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array());
    }
    private static void u64(ByteArrayOutputStream o, long v) {
        o.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array());
    }
}
