/*
 * Keeps front and back stencil state plus the clear value in one 15-int array, so save and load
 * copy it element by element into a 15-double slot. The getters read fixed indices, with each
 * back-face value seven past its front one.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;

import org.lwjgl.opengl.GL11;

/** Stencil function, operations and write mask per face, and the clear value (GL_STENCIL_BUFFER_BIT). */
public final class StencilStateStack implements CowStateStack<Object> {
    // Per face (front at 0, back at 7): func, ref, value mask, fail, depth-fail, depth-pass, write mask.
    private final int[] v = {GL11.GL_ALWAYS, 0, -1, GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP, -1,
            GL11.GL_ALWAYS, 0, -1, GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP, -1, 0};
    private final CowDepths depths;

    public StencilStateStack(GLContextState ctx) {
        // Size 15 equals v.length; a different array length would break the slot layout.
        depths = new CowDepths(ctx, this, 15, GL11.GL_STENCIL_BUFFER_BIT, 0x80, -1);
    }

    public int getFuncFront() { return v[0]; }
    public int getRefFront() { return v[1]; }
    public int getValueMaskFront() { return v[2]; }
    public int getFailOpFront() { return v[3]; }
    public int getZFailOpFront() { return v[4]; }
    public int getZPassOpFront() { return v[5]; }
    /**
     * The write and value masks start at -1, all bits set, and -1 survives the double round trip
     * exactly.
     */
    public int getWriteMaskFront() { return v[6]; }
    public int getFuncBack() { return v[7]; }
    public int getRefBack() { return v[8]; }
    public int getValueMaskBack() { return v[9]; }
    public int getFailOpBack() { return v[10]; }
    public int getZFailOpBack() { return v[11]; }
    public int getZPassOpBack() { return v[12]; }
    public int getWriteMaskBack() { return v[13]; }
    /**
     * The clear value sits last, at index 14, after both faces.
     */
    public int getClearValue() { return v[14]; }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        for (int i = 0; i < v.length; i++) o[i] = v[i];
    }

    @Override
    public void load(double[] in) {
        for (int i = 0; i < v.length; i++) v[i] = (int) in[i];
    }
}
