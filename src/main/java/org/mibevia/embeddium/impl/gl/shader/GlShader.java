/*
 * Compiles one GLSL source into a shader object whose handle is owned through GlObject.
 */
package org.mibevia.embeddium.impl.gl.shader;

import org.lwjgl.opengl.GL20;
import org.mibevia.embeddium.impl.gl.GlObject;

/** A compiled shader object; construction throws with the driver's log when the source does not compile. */
public final class GlShader extends GlObject {
    public GlShader(ShaderType type, String name, String source) {
        final int handle = GL20.glCreateShader(type.id);
        GL20.glShaderSource(handle, source);
        GL20.glCompileShader(handle);
        // A failed compile deletes the shader and throws with its log, so the handle is never set.
        if (GL20.glGetShaderi(handle, GL20.GL_COMPILE_STATUS) == 0) {
            final String log = GL20.glGetShaderInfoLog(handle);
            GL20.glDeleteShader(handle);
            throw new RuntimeException("Shader " + name + " (" + type + ") failed to compile: " + log);
        }
        // The handle is set only after a successful compile; a constructor that throws leaves
        // nothing to delete.
        this.setHandle(handle);
    }

    @Override
    protected void destroyInternal() {
        GL20.glDeleteShader(this.handle());
    }
}
