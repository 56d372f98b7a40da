/*
 * Holds the blend factors inherited from BlendState plus the two blend equations and the blend
 * colour, with copy-on-write depth tracking left to a CowDepths made for this context. save packs
 * all ten values into doubles in a fixed order, and load reads them back through setAll and the
 * plain fields in that same order.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;
import com.pririto.angelica.glsm.states.BlendState;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Blend factors, equations and blend colour (GL_COLOR_BUFFER_BIT). */
public final class BlendStateStack extends BlendState implements CowStateStack<BlendState> {
    private final CowDepths depths;
    /**
     * GL_FUNC_ADD and a zero blend colour are the OpenGL defaults for a new context.
     */
    private int equationRgb = GL14.GL_FUNC_ADD, equationAlpha = GL14.GL_FUNC_ADD;
    private float blendColorR, blendColorG, blendColorB, blendColorA;
    /**
     * This flag is neither saved nor loaded, so a save and load pair leaves it as it was.
     */
    private boolean funcUnknown;

    public BlendStateStack(GLContextState ctx) {
        depths = new CowDepths(ctx, this, 10, GL11.GL_COLOR_BUFFER_BIT, 0x2, -1);
    }

    public int getEquationRgb() { return equationRgb; }
    public int getEquationAlpha() { return equationAlpha; }
    public float getBlendColorR() { return blendColorR; }
    public float getBlendColorG() { return blendColorG; }
    public float getBlendColorB() { return blendColorB; }
    public float getBlendColorA() { return blendColorA; }
    public void setEquationRgb(int v) { equationRgb = v; }
    public void setEquationAlpha(int v) { equationAlpha = v; }
    public void setBlendColorR(float v) { blendColorR = v; }
    public void setBlendColorG(float v) { blendColorG = v; }
    public void setBlendColorB(float v) { blendColorB = v; }
    public void setBlendColorA(float v) { blendColorA = v; }

    /**
     * Sets all four factors together without touching funcUnknown; a caller that knows the backend
     * now matches must clear it separately.
     */
    public void setAll(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        this.srcRgb = srcRgb;
        this.dstRgb = dstRgb;
        this.srcAlpha = srcAlpha;
        this.dstAlpha = dstAlpha;
    }

    /** The backend may hold other factors than the cache (an indexed or deferred call). */
    public void setFuncUnknownState() { funcUnknown = true; }
    public void clearFuncUnknownState() { funcUnknown = false; }
    public boolean isFuncUnknown() { return funcUnknown; }

    /** The factors as the application sees them. */
    public BlendState readEffective(BlendState out) {
        out.set(this);
        return out;
    }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        // Slots 0 to 3 hold the factors, 4 and 5 the equations and 6 to 9 the colour; load depends
        // on this exact order.
        o[0] = srcRgb; o[1] = dstRgb; o[2] = srcAlpha; o[3] = dstAlpha; o[4] = equationRgb; o[5] = equationAlpha;
        o[6] = blendColorR; o[7] = blendColorG; o[8] = blendColorB; o[9] = blendColorA;
    }

    @Override
    public void load(double[] i) {
        // Casting back is exact: enum ints and float colour components convert to double without
        // loss.
        setAll((int) i[0], (int) i[1], (int) i[2], (int) i[3]);
        equationRgb = (int) i[4]; equationAlpha = (int) i[5];
        blendColorR = (float) i[6]; blendColorG = (float) i[7]; blendColorB = (float) i[8]; blendColorA = (float) i[9];
    }
}
