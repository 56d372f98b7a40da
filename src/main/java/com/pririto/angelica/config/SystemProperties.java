package com.pririto.angelica.config;

import java.io.File;

/** Switches read once from {@code -D} system properties. */
public final class SystemProperties {

    public static final boolean DEBUG_F3_DETAIL = Boolean.getBoolean("angelica.debugF3Detail");
    /** Flyby overrides; null (or empty for the strings) when the property is unset. */
    public static final Boolean FLYBY_DEBUG_HUD = flag("angelica.flyby.debugHud");
    public static final Boolean FLYBY_DEBUG_FLAT = flag("angelica.flyby.debugFlat");
    public static final Boolean FLYBY_HUD_CACHING = flag("angelica.flyby.hudCaching");
    public static final Boolean FLYBY_FPS_GRAPH = flag("angelica.flyby.fpsGraph");
    public static final String FLYBY_DEBUG_PROFILE = System.getProperty("angelica.flyby.debugProfile", "");
    public static final String FLYBY_DEBUG_ENTRIES = System.getProperty("angelica.flyby.debugEntries", "");
    /** World visits of the flyby run; 0 runs none. */
    public static final int FLYBY_VISITS = Integer.getInteger("angelica.flyby.visits", 0);
    public static final File PROFILE_DIR = new File(System.getProperty("angelica.profileDir", "profiles"));

    private SystemProperties() {}

    public static boolean debugTooling() {
        return Boolean.getBoolean("angelica.debugTooling");
    }

    private static Boolean flag(String key) {
        final String value = System.getProperty(key);
        return value == null ? null : Boolean.valueOf(value);
    }
}
