package com.pririto.angelica.sdlgpu.shader;

import me.eigenraven.lwjgl3ify.api.Lwjgl3Aware;

/**
 * A logic-op variant of a program's fragment shader.
 */
@Lwjgl3Aware
public final class LogicOpVariant {

    public long sdlShader;           // SDL_GPUShader handle
    /**
     * Count of samplers this variant binds.
     */
    public int numSamplers;
    /**
     * Sampler count before the variant's own additions.
     */
    public int baseSamplers;
    public byte[] dstLocation;
}
