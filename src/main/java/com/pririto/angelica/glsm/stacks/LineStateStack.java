/*
 * Tracks line width, stipple factor and stipple pattern for GL_LINE_BIT in three doubles, restored
 * by load with no backend call.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;

import org.lwjgl.opengl.GL11;

/** Line width and stipple (GL_LINE_BIT). */
public final class LineStateStack implements CowStateStack<Object> {
    private final CowDepths depths;
    private float width = 1.0F;
    private int stippleFactor = 1;
    /**
     * 0xFFFF cast to short is -1; save stores -1.0, and load's (short) cast yields -1 again, the
     * same all-ones pattern.
     */
    private short stipplePattern = (short) 0xFFFF;

    public LineStateStack(GLContextState ctx) {
        // Three doubles per slot, one per field.
        depths = new CowDepths(ctx, this, 3, GL11.GL_LINE_BIT, 0x200, -1);
    }

    public float getWidth() { return width; }
    public int getStippleFactor() { return stippleFactor; }
    public short getStipplePattern() { return stipplePattern; }
    /**
     * These setters change fields only and skip beforeModify.
     */
    public void setWidth(float v) { width = v; }
    public void setStippleFactor(int v) { stippleFactor = v; }
    public void setStipplePattern(short v) { stipplePattern = v; }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        o[0] = width; o[1] = stippleFactor; o[2] = stipplePattern;
    }

    @Override
    public void load(double[] i) {
        width = (float) i[0]; stippleFactor = (int) i[1]; stipplePattern = (short) i[2];
    }
}
