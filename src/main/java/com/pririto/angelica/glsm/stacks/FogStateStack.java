/*
 * Holds fog mode, density, start, end and RGBA colour for GL_FOG_BIT push and pop. Save lays them
 * out as eight doubles, four scalars then the colour at 4..7, and load reverses that, writing the
 * colour through absolute puts so the buffer position never moves.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;
import com.pririto.angelica.glsm.states.FogState;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;

/** Fog parameters (GL_FOG_BIT). */
public final class FogStateStack extends FogState implements CowStateStack<FogState> {
    private final CowDepths depths;

    public FogStateStack(GLContextState ctx) {
        depths = new CowDepths(ctx, this, 8, GL11.GL_FOG_BIT, 0, -1);
    }

    /** The RGBA fog colour, read at absolute indices. */
    public FloatBuffer getFogColorBuffer() {
        // The field itself is returned, so writes through it change tracked state without any
        // beforeModify save.
        return fogColor;
    }

    /** Sets GL_FOG_MODE, GL_FOG_DENSITY, GL_FOG_START or GL_FOG_END; other names are ignored. */
    public void setParameter(int pname, float value) {
        switch (pname) {
            // The float is truncated to int; GL enum values are small enough to survive the float
            // round trip exactly.
            case GL11.GL_FOG_MODE -> fogMode = (int) value;
            case GL11.GL_FOG_DENSITY -> density = value;
            case GL11.GL_FOG_START -> start = value;
            case GL11.GL_FOG_END -> end = value;
            default -> {}
        }
    }

    public void setColor(float r, float g, float b, float a) {
        fogColor.put(0, r).put(1, g).put(2, b).put(3, a);
    }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        o[0] = fogMode; o[1] = density; o[2] = start; o[3] = end;
        for (int i = 0; i < 4; i++) o[4 + i] = fogColor.get(i);
    }

    @Override
    public void load(double[] in) {
        fogMode = (int) in[0]; density = (float) in[1]; start = (float) in[2]; end = (float) in[3];
        for (int i = 0; i < 4; i++) fogColor.put(i, (float) in[4 + i]);
    }
}
