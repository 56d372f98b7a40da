/*
 * Specialises the integer entry to hold the matrix mode, starting at GL_MODELVIEW with restore bit
 * 0 under GL_TRANSFORM_BIT.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;

import org.lwjgl.opengl.GL11;

/** GL_MATRIX_MODE (GL_TRANSFORM_BIT). */
public final class MatrixModeStack extends IntegerStateStack {
    public MatrixModeStack(GLContextState ctx) {
        super(ctx, GL11.GL_TRANSFORM_BIT, 0, GL11.GL_MODELVIEW);
    }

    public int getMode() {
        return getValue();
    }
}
