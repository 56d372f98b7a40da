package com.pririto.angelica.api.tesr;

/** Hooks a {@link TesrShader} gets to resolve and push its own uniforms; both run with {@code program} bound. */
public interface TesrShaderUniforms {

    /** After a variant linked: look up uniform locations. */
    void angelica$linked(int program, boolean instanced);

    /** After a variant was bound for drawing: push per-bind values. */
    void angelica$bound(int program, boolean instanced);
}
