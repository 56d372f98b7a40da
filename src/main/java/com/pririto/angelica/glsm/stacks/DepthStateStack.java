/*
 * Keeps the depth write mask, depth function and clear depth as one attrib entry of three doubles:
 * the mask as 1 or 0, the function enum and the clear value, all restored by load without backend
 * calls.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;

import org.lwjgl.opengl.GL11;

/** Depth write mask ({@link #isEnabled()}), depth function and clear value (GL_DEPTH_BUFFER_BIT). */
public final class DepthStateStack implements CowStateStack<Object> {
    private final CowDepths depths;
    private boolean enabled = true;
    private int func = GL11.GL_LESS;
    private double clearValue = 1.0;

    public DepthStateStack(GLContextState ctx) {
        depths = new CowDepths(ctx, this, 3, GL11.GL_DEPTH_BUFFER_BIT, 0x1, -1);
    }

    public boolean isEnabled() { return enabled; }
    /**
     * Returns the same field as isEnabled; nothing here alters the effective mask.
     */
    public boolean isEffectiveMaskEnabled() { return enabled; }
    public int getFunc() { return func; }
    public double getClearValue() { return clearValue; }
    /**
     * The setters write fields only and do not call beforeModify.
     */
    public void setEnabled(boolean v) { enabled = v; }
    public void setFunc(int v) { func = v; }
    public void setClearValue(double v) { clearValue = v; }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        o[0] = enabled ? 1 : 0; o[1] = func; o[2] = clearValue;
    }

    @Override
    public void load(double[] i) {
        enabled = i[0] != 0; func = (int) i[1]; clearValue = i[2];
    }
}
