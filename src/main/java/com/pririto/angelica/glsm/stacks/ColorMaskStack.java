/*
 * Tracks the four colour write-mask flags under GL_COLOR_BUFFER_BIT, packing each flag into a 1 or
 * 0 double for the copy-on-write slots; load decodes any nonzero value as true.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;
import com.pririto.angelica.glsm.states.ColorMask;

import org.lwjgl.opengl.GL11;

/** Colour write mask (GL_COLOR_BUFFER_BIT). */
public final class ColorMaskStack extends ColorMask implements CowStateStack<ColorMask> {
    private final CowDepths depths;

    public ColorMaskStack(GLContextState ctx) {
        depths = new CowDepths(ctx, this, 4, GL11.GL_COLOR_BUFFER_BIT, 0x4, -1);
    }

    /**
     * Writes the four flags only; no beforeModify save happens here, so an open attrib frame keeps
     * no copy unless the caller took one.
     */
    public void setAll(boolean red, boolean green, boolean blue, boolean alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * Fills the given object from this mask and returns that same object, so a caller can reuse
     * one instance.
     */
    public ColorMask readEffective(ColorMask out) {
        out.set(this);
        return out;
    }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        o[0] = red ? 1 : 0; o[1] = green ? 1 : 0; o[2] = blue ? 1 : 0; o[3] = alpha ? 1 : 0;
    }

    @Override
    public void load(double[] i) {
        setAll(i[0] != 0, i[1] != 0, i[2] != 0, i[3] != 0);
    }
}
