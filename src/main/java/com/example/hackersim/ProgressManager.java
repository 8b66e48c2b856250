/*
 * Answers level-progress queries with fixed results: every level is unlocked and cleared, nothing
 * is locked, the cleared count is 7 and pet mode is open. No argument is read and nothing is
 * stored.
 */
package com.example.hackersim;

/**
 * 关卡进度：全通自由模式 —— 所有关卡恒视为已解锁、已通关，不读写任何存档。
 */
public final class ProgressManager {

    private ProgressManager() { }

    // ===================== 关卡编号（levelId） =====================
    /** 是否因内容被锁：恒 false。 */
    public static boolean isLockedByContent(Context ctx, int levelId) {
        return false;
    }

    /** 是否因激活被锁：恒 false。 */
    public static boolean isLockedByActivation(Context ctx, int levelId) {
        return false;
    }

    /** 是否已通关：恒 true。 */
    public static boolean isLevelCleared(Context ctx, int levelId) {
        return true;
    }

    /** 关卡是否已解锁：恒 true。 */
    public static boolean isLevelUnlocked(Context ctx, int levelId) {
        return true;
    }

    /** 已通关数：固定为 7。 */
    public static int clearedCount(Context ctx) {
        return 7;
    }

    /** 宠物模式是否已解锁：恒 true。 */
    public static boolean isPetUnlocked(Context ctx) {
        return true;
    }

    /**
     * Has no effect, so a level's cleared status never changes when this is called.
     */
    public static void clearLevel(Context ctx, int levelId) {
        /* 全通：通关不写任何标记 */
    }

    public static void reset(Context ctx) {
        // 全通：无进度可复位。
    }

    /** 是否全部通关：恒 true。 */
    public static boolean isAllCleared(Context ctx) {
        return true;
    }

}
