package org.mibevia.embeddium.impl.gl.shader;

import org.lwjgl.opengl.GL20;

/** The shader stages a {@link GlShader} can be compiled for. */
public enum ShaderType {
    VERTEX(GL20.GL_VERTEX_SHADER),
    FRAGMENT(GL20.GL_FRAGMENT_SHADER);

    public final int id;

    ShaderType(int id) {
        this.id = id;
    }
}
