/*
 * Static entry points that pass snippets and typed commands to one shared Executor. handle trims
 * the input and sends "run <name>" to runScript, which only returns a message; everything else
 * goes to executeBash. tryRun uses Decoder to run only Bash, SQL, HTML or assembly snippets and
 * joins their output.
 */
package com.example.hackersim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 桌面版引擎桥接。协调 Executor 运行命令和代码片段。
 */
public final class EngineBridge {
    private EngineBridge() {}

    /**
     * run, handle and tryRun share this one instance, so any state it keeps carries over between
     * calls.
     */
    private static final Executor EXECUTOR = new Executor(0);
    private static boolean initialized = false;

    public static synchronized void init(Context ctx) {
        initialized = true;
    }

    /** 运行源码片段 */
    public static List<String> run(String src) {
        return EXECUTOR.executeSource(src);
    }

    /** 尝试运行内置脚本（桌面版无 scripts.json，返回提示） */
    public static List<String> runScript(String name) {
        return Collections.singletonList("脚本库未加载（桌面版无内置 scripts.json）: " + name);
    }

    /** 交互：用户输入一行，桌面版默认按 bash 执行 */
    public static List<String> handle(String input) {
        String cmd = (input == null) ? "" : input.trim();
        // Null or blank input returns an empty list and runs nothing.
        if (cmd.isEmpty()) return new ArrayList<>();
        // 支持 run <name>
        if (cmd.startsWith("run ")) {
            // "run  scan " yields runScript("scan"), while a bare "run" has no trailing space and
            // goes to bash.
            return runScript(cmd.substring(4).trim());
        }
        // 默认当 bash
        return EXECUTOR.executeBash(cmd);
    }

    /** 语言识别：返回语言名称字符串 */
    public static String detectLanguage(String src) {
        Decoder d = new Decoder();
        return d.detect(src).name();
    }

    /** tryRun 方法：bash/sql/html/asm 执行并返回拼接后的输出，其他语言返回 null */
    public static String tryRun(String src) {
        Decoder d = new Decoder();
        Decoder.Lang lang = d.detect(src);
        switch (lang) {
            case BASH:
            case SQL:
            case HTML:
            case ASM: {
                List<String> out = EXECUTOR.executeSource(src);
                StringBuilder sb = new StringBuilder();
                // Each line gets a trailing newline: ["a","b"] gives "a\nb\n", and no output gives
                // "".
                for (String s : out) sb.append(s).append('\n');
                return sb.toString();
            }
            default:
                // Null tells callers the snippet was not run, unlike an empty string from a run
                // that printed nothing.
                return null; // 其他语言不执行
        }
    }
}
