package com.example.hackersim;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 编码。
 * encodeToString 不带换行（等价 android.util.Base64.NO_WRAP）。
 * encode(String,int) 用 UTF-8 编码 data 成字节后再编码。
 */
public final class AndroidBase64 {
    public static final int NO_WRAP = 0;

    private AndroidBase64() {}

    public static String encodeToString(byte[] data, int flags) {
        // 不换行，flags 被忽略
        return Base64.getEncoder().encodeToString(data);
    }

    public static String encode(String data, int flags) {
        // The string is UTF-8 encoded before Base64, so non-ASCII characters take several bytes
        // each; flags is passed through and ignored.
        return encodeToString(data.getBytes(StandardCharsets.UTF_8), flags);
    }
}
