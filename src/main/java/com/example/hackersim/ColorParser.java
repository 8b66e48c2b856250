package com.example.hackersim;

/**
 * 颜色标记：前缀 0x01 + 一个字母。R=红 G=绿 C=青 Y=黄 B=蓝 M=粉紫 W=白 L=黄绿 D=海绿 A=灰 U=淡紫 O=橙 P=粉
 */
public final class ColorParser {
    private ColorParser() {}

    public static final int DEFAULT_COLOR = 0xFF00FF00;

    /** 对应颜色代码字母 */
    public static int colorOf(char code) {
        switch (code) {
            case 'R': return 0xFFFF3B30;   // 红
            case 'G': default: return 0xFF00FF00;  // 黑客绿
            case 'C': return 0xFF00E5FF;   // 青
            case 'Y': return 0xFFFFD60A;   // 黄
            case 'B': return 0xFF4DA6FF;   // 蓝
            case 'M': return 0xFFFF5EDB;   // 粉紫
            case 'W': return 0xFFFFFFFF;   // 纯白
            case 'L': return 0xFFB4FF39;   // 黄绿
            case 'D': return 0xFF2E8B57;   // 海绿
            case 'A': return 0xFF9AA0A6;   // 灰
            case 'U': return 0xFFB18CFF;   // 淡紫
            case 'O': return 0xFFFF9500;   // 橙
            case 'P': return 0xFFFF7EB6;   // 粉
        }
    }

    /** 去掉颜色标记：遇到 \x01 跳过它和下一个字符 */
    public static String strip(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < raw.length()) {
            char ch = raw.charAt(i);
            if (ch == '\u0001' && i + 1 < raw.length()) {
                i += 2;
            } else {
                sb.append(ch);
                i++;
            }
        }
        return sb.toString();
    }
}
