/*
 * Builds a linked GL program from a vertex shader and a fragment shader loaded by name, with the
 * caller's factory creating the object the program holds. Both shader objects are deleted after
 * linking, in reverse order of loading, whether linking succeeds or throws. A linked program keeps
 * its compiled code, so deleting the shaders does not break it.
 */
package com.pririto.angelica.render;

import java.util.function.Function;

import org.mibevia.embeddium.impl.gl.shader.GlProgram;
import org.mibevia.embeddium.impl.gl.shader.GlShader;
import org.mibevia.embeddium.impl.gl.shader.ShaderBindingContext;
import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;
import org.mibevia.embeddium.impl.gl.shader.ShaderType;
import org.mibevia.embeddium.impl.render.shader.ShaderLoader;

/** Links the fullscreen-pass programs: {@code vert}/{@code frag} name shaders without extension ({@code .vert}/{@code .frag}). */
public final class PanoramaRenderer {

    private PanoramaRenderer() {}

    /**
     * Same as the overload below, with empty shader constants.
     */
    public static <T> GlProgram<T> loadProgram(String id, String vert, String frag, Function<ShaderBindingContext, T> factory) {
        return loadProgram(id, vert, frag, ShaderConstants.EMPTY, factory);
    }

    public static <T> GlProgram<T> loadProgram(String id, String vert, String frag, ShaderConstants constants,
            Function<ShaderBindingContext, T> factory) {
        final GlShader vertex = ShaderLoader.loadShader(ShaderType.VERTEX, vert + ".vert", constants);
        // The nested try blocks mean that if the fragment shader fails to load, the vertex shader
        // loaded just before is still deleted.
        try {
            final GlShader fragment = ShaderLoader.loadShader(ShaderType.FRAGMENT, frag + ".frag", constants);
            try {
                return GlProgram.builder(id).attachShader(vertex).attachShader(fragment).link(factory);
            } finally {
                fragment.delete();
            }
        } finally {
            vertex.delete();
        }
    }
}
