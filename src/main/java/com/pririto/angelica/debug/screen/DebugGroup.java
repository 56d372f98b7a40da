/*
 * Defines debug screen groups and the built-in set. Each static group is built from a
 * DebugGroupSpec and registered with DebugRegistry.MAIN while the class initializes, in
 * declaration order, and the field keeps the group the registry returns. bootstrap exists only to
 * trigger that initialization. Handles passed in by callers are turned back into DebugGroup
 * through of, and the accessors expose the id, side, title and accent.
 */
package com.pririto.angelica.debug.screen;

import com.pririto.angelica.api.debug.DebugGroupHandle;
import com.pririto.angelica.api.debug.DebugGroupSpec;

/**
 * A vertical stack of debug entries anchored to one screen side. The fixed groups below are the
 * built-in F3 screen groups.
 */
public final class DebugGroup implements DebugGroupHandle {

    /** The id of the {@link #PRIORITY_LEFT} group. */
    public static final String PRIORITY_LEFT_ID = "angelica:priority_left";

    public static final DebugGroup PRIORITY_LEFT = builtin("priority_left", null, -1, LEFT, 0);
    public static final DebugGroup RENDERING = builtin("rendering", "rendering", 0xF0B0A0, LEFT, 100);
    public static final DebugGroup POSITION = builtin("position", "position", 0xFFFFFF, LEFT, 200);
    public static final DebugGroup SHADERS = builtin("shaders", "shaders", 0xFF55FF, LEFT, 300);
    /**
     * OTHER_LEFT and OTHER_RIGHT share the title key angelica.debug.group.other but have distinct
     * ids.
     */
    public static final DebugGroup OTHER_LEFT = builtin("other_left", "other", -1, LEFT, 800);
    public static final DebugGroup HELP = builtin("help", "help", -1, LEFT, 1000);
    public static final DebugGroup MEMORY = builtin("memory", "memory", 0xFF9B00, RIGHT, 100);
    public static final DebugGroup SYSTEM_SPECS = builtin("system_specs", "system_specs", 0xFF0000, RIGHT, 200);
    public static final DebugGroup FORGE = builtin("forge", "forge", 0x5555FF, RIGHT, 300);
    public static final DebugGroup ANGELICA = builtin("angelica", "angelica", 0x55FF55, RIGHT, 400);
    public static final DebugGroup OTHER_RIGHT = builtin("other_right", "other", -1, RIGHT, 800);
    public static final DebugGroup LOOKING_AT_BLOCK = builtin(
        "looking_at_block",
        "looking_at_block",
        0xCC00FF,
        RIGHT,
        900);

    public final String id;
    /** The title translation key, or {@code null} for no header line. */
    public final String titleKey;
    /** The title accent colour, or {@code -1} for none. */
    public final int accentColor;
    public final int side;
    public final int order;

    /** The registration index; {@code -1} until assigned. */
    int index = -1;

    DebugGroup(String id, String titleKey, int accentColor, int side, int order) {
        this.id = id;
        this.titleKey = titleKey;
        this.accentColor = accentColor;
        this.side = side;
        this.order = order;
    }

    private static DebugGroup builtin(String path, String title, int accent, int side, int order) {
        // For example, builtin("shaders", "shaders", 0xFF55FF, LEFT, 300) yields id
        // "angelica:shaders" and title key "angelica.debug.group.shaders". A null title or a
        // negative accent leaves that part of the spec unset.
        DebugGroupSpec spec = new DebugGroupSpec(groupId(path)).side(side)
            .order(order);
        if (title != null) {
            spec.title(groupTitleKey(title));
        }
        if (accent >= 0) {
            spec.accent(accent);
        }
        return DebugRegistry.MAIN.registerGroup(spec);
    }

    /** Forces class initialization, registering the built-in groups. */
    static void bootstrap() {}

    static DebugGroup of(DebugGroupHandle handle) {
        if (handle instanceof DebugGroup) {
            return (DebugGroup) handle;
        }
        // Any other implementation, or null, is rejected; for a null handle, String.valueOf makes
        // the message end in "null".
        throw new IllegalArgumentException(notGroupHandleMessage(String.valueOf(handle)));
    }

    static String requireName(String name) {
        // Only null is rejected; an empty name passes through unchanged.
        if (name == null) {
            throw new IllegalArgumentException("Debug fact name is null");
        }
        return name;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public int side() {
        return side;
    }

    public int index() {
        return index;
    }

    public boolean hasTitle() {
        return titleKey != null;
    }

    public boolean hasAccent() {
        // Zero is a valid accent, so black (0x000000) counts; only negative values such as -1 mean
        // none.
        return accentColor >= 0;
    }

    private static String groupId(String path) {
        return "angelica:" + path;
    }

    private static String groupTitleKey(String title) {
        return "angelica.debug.group." + title;
    }

    private static String notGroupHandleMessage(String handle) {
        return "Not a debug group handle from DebugScreenApi: " + handle;
    }
}
