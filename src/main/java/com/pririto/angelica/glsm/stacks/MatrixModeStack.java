package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;

/** GL_MATRIX_MODE (GL_TRANSFORM_BIT). */
public final class MatrixModeStack extends IntegerStateStack {
    public MatrixModeStack(GLContextState ctx) {
        super(ctx, 0x1000, 0, 0x1700);
    }

    public int getMode() {
        return getValue();
    }
}
