/*
 * Holds separate RGB and alpha source and destination blend factors, starting as ONE and ZERO. set
 * copies all four factors and sameAs compares all four.
 */
package com.pririto.angelica.glsm.states;

import org.lwjgl.opengl.GL11;

/** The four blend factors (GL_ONE, GL_ZERO by default). */
public class BlendState {
    /**
     * The ONE, ZERO defaults pass the source colour through unchanged.
     */
    protected int srcRgb = GL11.GL_ONE, dstRgb = GL11.GL_ZERO, srcAlpha = GL11.GL_ONE, dstAlpha = GL11.GL_ZERO;

    public int getSrcRgb() { return srcRgb; }
    public int getDstRgb() { return dstRgb; }
    public int getSrcAlpha() { return srcAlpha; }
    public int getDstAlpha() { return dstAlpha; }

    public void set(BlendState o) {
        srcRgb = o.srcRgb;
        dstRgb = o.dstRgb;
        srcAlpha = o.srcAlpha;
        dstAlpha = o.dstAlpha;
    }

    public boolean sameAs(BlendState o) {
        return srcRgb == o.srcRgb && dstRgb == o.dstRgb && srcAlpha == o.srcAlpha && dstAlpha == o.dstAlpha;
    }
}
