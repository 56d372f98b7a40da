/*
 * Adds copy-on-write attrib save and restore to an RGBA colour. The four float components pack
 * into a four-double slot of its CowDepths, and load writes them back without telling any backend.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;
import com.pririto.angelica.glsm.states.Color4;

/** A tracked colour (the clear colour or the current colour). */
public final class Color4Stack extends Color4 implements CowStateStack<Color4> {
    private final CowDepths depths;

    public Color4Stack(GLContextState ctx, int attribGroups, int restoreBit, float r, float g, float b, float a) {
        super(r, g, b, a);
        // Four doubles per slot, one per component, matching save. The attrib groups and restore
        // bit come from the caller, and unit -1 registers it context-wide.
        depths = new CowDepths(ctx, this, 4, attribGroups, restoreBit, -1);
    }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        o[0] = red; o[1] = green; o[2] = blue; o[3] = alpha;
    }

    @Override
    public void load(double[] i) {
        red = (float) i[0]; green = (float) i[1]; blue = (float) i[2]; alpha = (float) i[3];
    }
}
