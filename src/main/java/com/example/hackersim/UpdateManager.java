/*
 * Reports a fixed build code and name; both methods ignore the context and return constants.
 */
package com.example.hackersim;

/** Windows 版本信息。 */
public final class UpdateManager {
    private UpdateManager() {}
    public static final String VERSION_URL = "https://updates.example/version.json";
    public static int currentCode(Context ctx) { return 134; }
    public static String currentName(Context ctx) { return "1.3.4-win"; }
}
