/*
 * Holds the alpha test function and reference in the inherited AlphaState fields and leaves its
 * copy-on-write depth tracking to a CowDepths made for this context. save writes function then
 * reference as two doubles, and load reads them back in the same order.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;
import com.pririto.angelica.glsm.states.AlphaState;

import org.lwjgl.opengl.GL11;

/** Alpha test function and reference (GL_COLOR_BUFFER_BIT). */
public final class AlphaStateStack extends AlphaState implements CowStateStack<AlphaState> {
    private final CowDepths depths;

    public AlphaStateStack(GLContextState ctx) {
        depths = new CowDepths(ctx, this, 2, GL11.GL_COLOR_BUFFER_BIT, 0, -1);
    }

    public void setFunction(int v) { function = v; }
    public void setReference(float v) { reference = v; }

    public AlphaState readEffective(AlphaState out) {
        out.set(this);
        return out;
    }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        o[0] = function; o[1] = reference;
    }

    @Override
    public void load(double[] i) {
        // Both values round-trip exactly, since an int or float converts to double without loss.
        function = (int) i[0]; reference = (float) i[1];
    }
}
