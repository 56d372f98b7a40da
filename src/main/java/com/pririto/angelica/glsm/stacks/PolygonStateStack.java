/*
 * Tracks front and back polygon modes, cull face, front face and the three offset values for
 * GL_POLYGON_BIT. Save packs them as seven doubles, four enum ints then three floats, all of which
 * convert to double and back without loss.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;
import com.pririto.angelica.glsm.states.PolygonState;

import org.lwjgl.opengl.GL11;

/** Polygon modes, cull face, front face and offset (GL_POLYGON_BIT). */
public final class PolygonStateStack extends PolygonState implements CowStateStack<PolygonState> {
    private final CowDepths depths;

    public PolygonStateStack(GLContextState ctx) {
        depths = new CowDepths(ctx, this, 7, GL11.GL_POLYGON_BIT, 0x800, -1);
    }

    /**
     * Each setter writes its field only, with no beforeModify save and no backend call.
     */
    public void setFrontMode(int v) { frontMode = v; }
    public void setBackMode(int v) { backMode = v; }
    public void setCullFaceMode(int v) { cullFaceMode = v; }
    public void setFrontFace(int v) { frontFace = v; }
    public void setOffsetFactor(float v) { offsetFactor = v; }
    public void setOffsetUnits(float v) { offsetUnits = v; }
    public void setOffsetClamp(float v) { offsetClamp = v; }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        o[0] = frontMode; o[1] = backMode; o[2] = cullFaceMode; o[3] = frontFace;
        o[4] = offsetFactor; o[5] = offsetUnits; o[6] = offsetClamp;
    }

    @Override
    public void load(double[] i) {
        frontMode = (int) i[0]; backMode = (int) i[1]; cullFaceMode = (int) i[2]; frontFace = (int) i[3];
        // The offset values narrow back to float exactly because they were widened from float.
        offsetFactor = (float) i[4]; offsetUnits = (float) i[5]; offsetClamp = (float) i[6];
    }
}
