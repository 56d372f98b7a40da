package com.pririto.angelica.api.tesr;

import net.minecraft.util.ResourceLocation;

/**
 * An addon's shader for its tile-entity meshes: GLSL bodies that the mod links behind its {@code angelica_*}
 * prelude. Programs are cached per instance, so addons keep one constant per shader.
 *
 * @param uniforms optional hooks for the shader's own uniforms
 */
public record TesrShader(String name, ResourceLocation vertex, ResourceLocation fragment, TesrShaderUniforms uniforms) {
}
