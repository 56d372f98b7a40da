/*
 * Holds polygon rasterisation state with GL defaults: both faces filled, back faces culled,
 * counter-clockwise front faces, and zero polygon-offset factor, units and clamp. Subclasses in
 * the package write the protected fields, and the getters read them.
 */
package com.pririto.angelica.glsm.states;

import org.lwjgl.opengl.GL11;

/** Polygon modes, culled face, front face and polygon offset (GL defaults). */
public class PolygonState {
    protected int frontMode = GL11.GL_FILL, backMode = GL11.GL_FILL, cullFaceMode = GL11.GL_BACK, frontFace = GL11.GL_CCW;
    protected float offsetFactor, offsetUnits, offsetClamp;

    public int getFrontMode() { return frontMode; }
    public int getBackMode() { return backMode; }
    public int getCullFaceMode() { return cullFaceMode; }
    public int getFrontFace() { return frontFace; }
    public float getOffsetFactor() { return offsetFactor; }
    public float getOffsetUnits() { return offsetUnits; }
    public float getOffsetClamp() { return offsetClamp; }
}
