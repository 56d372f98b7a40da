/*
 * Stores fog parameters with the fixed-function defaults of exponential mode, density 1 and linear
 * range 0 to 1. Subclasses in the package write the protected fields, and the getters read them
 * back.
 */
package com.pririto.angelica.glsm.states;

import java.nio.FloatBuffer;

import org.joml.Vector3d;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Fog mode, density, linear range and colour (GL defaults). */
public class FogState {
    protected int fogMode = GL11.GL_EXP;
    protected float density = 1.0F, start = 0.0F, end = 1.0F;
    /**
     * Holds four floats, RGBA. A buffer from createFloatBuffer starts zeroed, so the colour
     * defaults to black, and getFogColor reads only the first three, dropping alpha.
     */
    protected final FloatBuffer fogColor = BufferUtils.createFloatBuffer(4);

    public int getFogMode() { return fogMode; }
    public float getDensity() { return density; }
    public float getStart() { return start; }
    public float getEnd() { return end; }

    /**
     * Builds a new vector on each call, so changing the returned value leaves the stored colour
     * untouched.
     */
    public Vector3d getFogColor() {
        return new Vector3d(fogColor.get(0), fogColor.get(1), fogColor.get(2));
    }
}
