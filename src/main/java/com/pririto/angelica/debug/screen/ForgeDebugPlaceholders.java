package com.pririto.angelica.debug.screen;

import cpw.mods.fml.common.FMLCommonHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder lines standing in for the vanilla F3 overlay lines, followed by the Forge brandings on the right.
 *
 * Each placeholder is its own {@code String} instance, so {@link #isPlaceholder} can recognise them by
 * reference identity.
 */
public final class ForgeDebugPlaceholders {

    /**
     * Built with new String so each constant is a distinct instance, never a shared interned
     * literal; an equal string from elsewhere therefore fails the identity test.
     */
    static final String VERSION = new String("Minecraft 1.7.10 (0 fps)");
    static final String RENDERS = new String("C: 0/0. F: 0, O: 0, E: 0");
    static final String ENTITIES = new String("E: 0/0. B: 0, I: 0");
    static final String PARTICLES = new String("P: 0. T: 0");
    static final String WORLD = new String("Overworld");

    static final String USED_MEMORY = new String("Used memory: 0% (0MB) of 0MB");
    static final String ALLOCATED_MEMORY = new String("Allocated memory: 0% (0MB)");

    static final String X = new String("x: 0.00000 (0) // c: 0 (0)");
    static final String Y = new String("y: 0.000 (feet pos, 0.000 eyes pos)");
    static final String Z = new String("z: 0.00000 (0) // c: 0 (0)");
    static final String FACING = new String("f: 0 (South) / 0.000000");
    static final String CHUNK = new String("lc: 0 b: Plains bl: 0 sl: 0 rl: 0");
    static final String SPEED = new String("ws: 0.000, fs: 0.000, g: false, fl: 0");
    static final String SHADER = new String("shader: none");

    // Capacity reserved per side, not counting brandings.
    private static final int LEFT_LINES = 13;
    /**
     * The right side takes two memory lines plus one null before the brandings, hence 3; the left
     * takes 13 only when the shader line is added, otherwise 12.
     */
    private static final int RIGHT_LINES = 3;
    // Null lines added to each side by the last add.
    private static final int[] nullsAdded = new int[2];

    private static List<String> lastBrandings;
    private static List<String> forgeBrandings;

    private ForgeDebugPlaceholders() {}

    public static boolean isPlaceholder(String line) {
        // Reference identity: only the exact instances handed out here count.
        if (line == VERSION || line == RENDERS || line == ENTITIES || line == PARTICLES || line == WORLD
            || line == USED_MEMORY
            || line == ALLOCATED_MEMORY
            || line == X
            || line == Y
            || line == Z
            || line == FACING
            || line == CHUNK
            || line == SPEED
            || line == SHADER) {
            return true;
        }
        // Only the brandings passed to the most recent add are recognised; before any add, or for
        // a null line, the result is false.
        List<String> brandings = lastBrandings;
        if (line == null || brandings == null) {
            return false;
        }
        for (int i = 0, n = brandings.size(); i < n; i++) {
            // Identity again: a branding with equal text but a different instance is not a
            // placeholder.
            if (brandings.get(i) == line) {
                return true;
            }
        }
        return false;
    }

    public static int nullsAdded(int side) {
        return nullsAdded[side];
    }

    public static List<String> brandings() {
        List<String> brandings = forgeBrandings;
        // Fetched on the first call only; every later call returns the same cached list.
        if (brandings == null) {
            brandings = FMLCommonHandler.instance()
                .getBrandings(false);
            forgeBrandings = brandings;
        }
        return brandings;
    }

    /** Appends the placeholder lines in vanilla's order, followed by the brandings on the right. */
    public static void add(ArrayList<String> left, ArrayList<String> right, boolean chunkLoaded, boolean shaderActive) {
        add(left, right, chunkLoaded, shaderActive, brandings());
    }

    static void add(ArrayList<String> left, ArrayList<String> right, boolean chunkLoaded, boolean shaderActive,
        List<String> brandings) {
        lastBrandings = brandings;
        // The left always gets one blank null, plus a second when the chunk line is replaced by
        // null: 2 when unloaded, 1 when loaded.
        nullsAdded[0] = chunkLoaded ? 1 : 2;
        nullsAdded[1] = 1;

        int brandingCount = brandings.size();
        left.ensureCapacity(left.size() + LEFT_LINES);
        right.ensureCapacity(right.size() + RIGHT_LINES + brandingCount);
        left.add(VERSION);
        left.add(RENDERS);
        left.add(ENTITIES);
        left.add(PARTICLES);
        left.add(WORLD);
        left.add(null);
        right.add(USED_MEMORY);
        right.add(ALLOCATED_MEMORY);
        left.add(X);
        left.add(Y);
        left.add(Z);
        left.add(FACING);
        // A null keeps the chunk line's slot, so the lines after it keep their positions.
        left.add(chunkLoaded ? CHUNK : null);
        left.add(SPEED);
        if (shaderActive) {
            left.add(SHADER);
        }
        right.add(null);
        for (int i = 0; i < brandingCount; i++) {
            right.add(brandings.get(i));
        }
    }
}
