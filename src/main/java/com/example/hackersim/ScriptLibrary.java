/*
 * Offers a script catalogue that holds no entries. Both listing overloads return one shared empty
 * list, lookups return null, counts are 0, hasPack is false and refresh does nothing, so callers
 * must handle empty lists and null results.
 */
package com.example.hackersim;

import java.util.ArrayList;
import java.util.List;

/**
 * 示例脚本库：当前为空库，所有查询返回空列表或 null。
 */
public final class ScriptLibrary {

    private ScriptLibrary() { }

    /** 一个示例脚本。 */
    public static final class Demo {
        public final String id;       // 稳定键（按 key 查找，顺序变动不影响）
        public final String title;    // 菜单显示
        public final String desc;     // 简要描述
        public final String code;     // 可直接执行的命令
        public final boolean fromPack; // 是否来自内容包
        /**
         * Package-private, so Demo instances can be built only from within this package.
         */
        Demo(String id, String title, String desc, String code, boolean fromPack) {
            this.id = id; this.title = title; this.desc = desc; this.code = code;
            this.fromPack = fromPack;
        }
    }

    /**
     * This one list instance is what both all overloads return, so every caller shares the same
     * object.
     */
    private static final List<Demo> EMPTY = new ArrayList<>();

    public static synchronized void refresh(Context ctx) { }

    /** 全部脚本（空库）。 */
    public static List<Demo> all() { return EMPTY; }

    public static List<Demo> all(Context ctx) { return EMPTY; }

    /** 按菜单序号取；空库恒 null。 */
    public static Demo byIndex(int i) {
        return null;
    }

    public static Demo byIndex(int i, Context ctx) {
        return null;
    }

    /** 按稳定 id 查找脚本；空库恒 null。 */
    public static Demo byKey(String key) {
        return null;
    }

    public static Demo byKey(String key, Context ctx) {
        return null;
    }

    /** 是否已加载内容包：恒 false。 */
    public static boolean hasPack() { return false; }

    public static int packCount() { return 0; }

    public static int builtinCount() { return 0; }
}
