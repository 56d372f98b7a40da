/*
 * Stores point size, the size bounds, fade threshold, the three attenuation terms and the sprite
 * coordinate origin for GL_POINT_BIT as eight doubles, which load restores without any backend
 * call.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** Point size and parameters (GL_POINT_BIT); a NaN maximum size means unset. */
public final class PointStateStack implements CowStateStack<Object> {
    private final CowDepths depths;
    /**
     * maxSize starts as NaN. Arrays.equals on doubles treats NaN as equal to NaN, so a saved unset
     * maximum matches a current unset one and is not reported as changed.
     */
    private float size = 1, minSize = 0, maxSize = Float.NaN, fadeThreshold = 1;
    /**
     * attenuationLinear and attenuationQuadratic default to 0, leaving only the constant term of
     * 1.
     */
    private float attenuationConstant = 1, attenuationLinear, attenuationQuadratic;
    private int spriteCoordOrigin = GL20.GL_UPPER_LEFT;

    public PointStateStack(GLContextState ctx) {
        // Eight doubles per slot, matching save's indices 0 to 7.
        depths = new CowDepths(ctx, this, 8, GL11.GL_POINT_BIT, 0x400, -1);
    }

    public float getSize() { return size; }
    public float getMinSize() { return minSize; }
    public float getMaxSize() { return maxSize; }
    public float getFadeThreshold() { return fadeThreshold; }
    public float getAttenuationConstant() { return attenuationConstant; }
    public float getAttenuationLinear() { return attenuationLinear; }
    public float getAttenuationQuadratic() { return attenuationQuadratic; }
    public int getSpriteCoordOrigin() { return spriteCoordOrigin; }
    /**
     * The setters change one field each and do not call beforeModify.
     */
    public void setSize(float v) { size = v; }
    public void setMinSize(float v) { minSize = v; }
    public void setMaxSize(float v) { maxSize = v; }
    public void setFadeThreshold(float v) { fadeThreshold = v; }
    public void setAttenuationConstant(float v) { attenuationConstant = v; }
    public void setAttenuationLinear(float v) { attenuationLinear = v; }
    public void setAttenuationQuadratic(float v) { attenuationQuadratic = v; }
    public void setSpriteCoordOrigin(int v) { spriteCoordOrigin = v; }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        o[0] = size; o[1] = minSize; o[2] = maxSize; o[3] = fadeThreshold;
        // spriteCoordOrigin, an enum int, goes to index 7, and load casts it back exactly.
        o[4] = attenuationConstant; o[5] = attenuationLinear; o[6] = attenuationQuadratic; o[7] = spriteCoordOrigin;
    }

    @Override
    public void load(double[] i) {
        size = (float) i[0]; minSize = (float) i[1]; maxSize = (float) i[2]; fadeThreshold = (float) i[3];
        attenuationConstant = (float) i[4]; attenuationLinear = (float) i[5]; attenuationQuadratic = (float) i[6];
        spriteCoordOrigin = (int) i[7];
    }
}
