package com.example.hackersim;

/**
 * Desktop content pack stub; importedMeta always returns null.
 */
public final class ContentPack {
    private ContentPack() {}

    /**
     * ctx is not read; callers always get null.
     */
    public static Object importedMeta(Context ctx) {
        return null;
    }
}
