package com.pririto.angelica.glsm;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import org.lwjgl.opengl.GL11;

/**
 * The state an attrib push saves: the stacks of the GL attrib groups in {@code mask}, the
 * backend groups a pop may reissue ({@code restore}) and the generations it may bump ({@code bump}).
 * One shared instance per mask.
 */
public final class StateSet {
    private static final Int2ObjectMap<StateSet> BY_MASK = new Int2ObjectOpenHashMap<>();
    // GL_*_BIT -> restore groups, in pairs.
    private static final int[] RESTORE = {GL11.GL_DEPTH_BUFFER_BIT, 0x1, GL11.GL_COLOR_BUFFER_BIT, 0x2 | 0x4 | 0x8 | 0x10 | 0x20,
            GL11.GL_STENCIL_BUFFER_BIT, 0x80, GL11.GL_VIEWPORT_BIT, 0x100, GL11.GL_LINE_BIT, 0x200, GL11.GL_POINT_BIT, 0x400,
            GL11.GL_POLYGON_BIT, 0x800, GL11.GL_TEXTURE_BIT, 0x1000 | 0x2000, GL11.GL_SCISSOR_BIT, 0x8000,
            GL11.GL_HINT_BIT, 0x10000, GL11.GL_CURRENT_BIT, 0x40};
    // GL_*_BIT -> generation bumps: colour buffer, fog, enable/texture feed the fragment generation;
    // current values, lighting and transform their own.
    private static final int[] BUMP = {GL11.GL_COLOR_BUFFER_BIT, 0x1, GL11.GL_FOG_BIT, 0x2, GL11.GL_ENABLE_BIT, 0x4 | 0x10,
            GL11.GL_TEXTURE_BIT, 0x4, GL11.GL_CURRENT_BIT, 0x8, GL11.GL_LIGHTING_BIT, 0x10, GL11.GL_TRANSFORM_BIT, 0x20};

    public final int mask;
    public final int restore;
    public final int bump;
    public final boolean blendSnapshot;

    private StateSet(int mask) {
        this.mask = mask;
        this.restore = map(RESTORE, mask);
        this.bump = map(BUMP, mask);
        this.blendSnapshot = (mask & (GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT)) != 0;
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
