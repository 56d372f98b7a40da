package com.pririto.angelica.glsm.states;

/** The four blend factors (GL_ONE, GL_ZERO by default). */
public class BlendState {
    protected int srcRgb = 1, dstRgb = 0, srcAlpha = 1, dstAlpha = 0;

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
