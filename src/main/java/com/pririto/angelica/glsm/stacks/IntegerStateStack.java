/*
 * Wraps one int as a copy-on-write attrib entry of a single double. Every int converts to double
 * exactly, so load's cast always gives back the saved value.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;

/** One tracked integer; callers send it to the backend themselves. */
public class IntegerStateStack implements CowStateStack<Integer> {
    private final CowDepths depths;
    private int value;

    public IntegerStateStack(GLContextState ctx, int attribGroups, int restoreBit, int value) {
        this.value = value;
        this.depths = new CowDepths(ctx, this, 1, attribGroups, restoreBit, -1);
    }

    public int getValue() {
        return value;
    }

    /**
     * Plain assignment, with no beforeModify, no backend call and no equality check.
     */
    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public CowDepths cowDepths() {
        return depths;
    }

    @Override
    public void save(double[] out) {
        out[0] = value;
    }

    @Override
    public void load(double[] in) {
        value = (int) in[0];
    }
}
