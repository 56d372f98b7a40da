/*
 * Alpha test state with copy and comparison helpers, starting at GL_ALWAYS with reference 0.
 */
package com.pririto.angelica.glsm.states;

import org.lwjgl.opengl.GL11;

/** Alpha test function and reference value. */
public class AlphaState {
    protected int function = GL11.GL_ALWAYS;
    protected float reference;

    public int getFunction() { return function; }
    public float getReference() { return reference; }

    public void set(AlphaState o) {
        function = o.function;
        reference = o.reference;
    }

    public boolean sameAs(AlphaState o) {
        // Float.compare treats NaN as equal to NaN but 0.0 and -0.0 as different.
        return function == o.function && Float.compare(reference, o.reference) == 0;
    }
}
