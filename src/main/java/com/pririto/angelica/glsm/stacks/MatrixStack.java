package com.pririto.angelica.glsm.stacks;

import org.joml.Matrix4fStack;

/** A JOML matrix stack that knows its depth (1 = nothing pushed, as GL reports it). */
public final class MatrixStack extends Matrix4fStack {
    private int depth = 1;

    public MatrixStack(int size) {
        super(size);
    }

    public int depth() {
        return depth;
    }

    @Override
    public Matrix4fStack pushMatrix() {
        super.pushMatrix();
        depth++;
        return this;
    }

    @Override
    public Matrix4fStack popMatrix() {
        super.popMatrix();
        depth--;
        return this;
    }
}
