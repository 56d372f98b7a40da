package com.pririto.angelica.glsm;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * The state an attrib push saves: the stacks of the GL attrib groups in {@code mask}, the
 * backend groups a pop may reissue ({@code restore}) and the generations it may bump ({@code bump}).
 * One shared instance per mask.
 */
public final class StateSet {
    private static final Int2ObjectMap<StateSet> BY_MASK = new Int2ObjectOpenHashMap<>();
    // GL_*_BIT -> restore groups, in pairs.
    private static final int[] RESTORE = {0x100, 0x1, 0x4000, 0x2 | 0x4 | 0x8 | 0x10 | 0x20, 0x400, 0x80, 0x800, 0x100,
            0x4, 0x200, 0x2, 0x400, 0x8, 0x800, 0x40000, 0x1000 | 0x2000, 0x80000, 0x8000, 0x8000, 0x10000, 0x1, 0x40};
    // GL_*_BIT -> generation bumps: colour buffer, fog, enable/texture feed the fragment generation;
    // current values, lighting and transform their own.
    private static final int[] BUMP = {0x4000, 0x1, 0x80, 0x2, 0x2000, 0x4 | 0x10, 0x40000, 0x4, 0x1, 0x8, 0x40, 0x10,
            0x1000, 0x20};

    public final int mask;
    public final int restore;
    public final int bump;
    public final boolean blendSnapshot;

    private StateSet(int mask) {
        this.mask = mask;
        this.restore = map(RESTORE, mask);
        this.bump = map(BUMP, mask);
        this.blendSnapshot = (mask & (0x4000 | 0x2000)) != 0;
    }

    private static int map(int[] pairs, int mask) {
        int out = 0;
        for (int i = 0; i < pairs.length; i += 2) if ((mask & pairs[i]) != 0) out |= pairs[i + 1];
        return out;
    }

    public static synchronized StateSet forMask(int glAttribMask) {
        return BY_MASK.computeIfAbsent(glAttribMask, StateSet::new);
    }

    /** Whether the state with this id belongs to one of the set's groups. */
    public boolean contains(int stackId) {
        return (GLContextState.attribGroupById[stackId] & mask) != 0;
    }
}
