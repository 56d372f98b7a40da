package com.pririto.angelica.glsm.states;

/** Texture bound on one unit: its target (0 = none yet, read as GL_TEXTURE_2D) and the buffer texture. */
public class TextureBinding {
    protected int target, binding, bufferBinding;

    public int getTarget() { return target; }
    public int getBinding() { return binding; }
    public int getBufferBinding() { return bufferBinding; }
}
