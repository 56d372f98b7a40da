/*
 * Builds and owns a linked GL program. The builder creates the program object as soon as it is
 * constructed, attaches shaders and binds attribute locations, and link either deletes the program
 * and throws with the driver log or wraps it. The wrapper creates its shader interface from itself
 * right after taking the handle, and deletion goes through GlObject.
 */
package org.mibevia.embeddium.impl.gl.shader;

import java.util.function.Function;

import org.lwjgl.opengl.GL20;
import org.mibevia.embeddium.impl.gl.GlObject;

/** A linked shader program with the interface object its factory built from it. */
public final class GlProgram<T> extends GlObject implements ShaderBindingContext {
    private final T shaderInterface;

    private GlProgram(int handle, Function<ShaderBindingContext, T> factory) {
        this.setHandle(handle);
        // The handle is set before the factory runs, so the factory can call handle() on this
        // context.
        this.shaderInterface = factory.apply(this);
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    @Override
    protected void destroyInternal() {
        GL20.glDeleteProgram(this.handle());
    }

    public static final class Builder {
        private final String name;
        private final int program = GL20.glCreateProgram();

        private Builder(String name) {
            this.name = name;
        }

        public Builder attachShader(GlShader shader) {
            GL20.glAttachShader(this.program, shader.handle());
            return this;
        }

        /** Takes effect at {@link #link}. */
        public Builder bindAttribute(String name, int location) {
            // Bindings only take effect at link, so they must be made before link is called.
            GL20.glBindAttribLocation(this.program, location, name);
            return this;
        }

        public <U> GlProgram<U> link(Function<ShaderBindingContext, U> factory) {
            GL20.glLinkProgram(this.program);
            // On failure the program is deleted before the exception, so no GlProgram or handle
            // remains for it.
            if (GL20.glGetProgrami(this.program, GL20.GL_LINK_STATUS) == 0) {
                final String log = GL20.glGetProgramInfoLog(this.program);
                GL20.glDeleteProgram(this.program);
                throw new RuntimeException("Program " + this.name + " failed to link: " + log);
            }
            return new GlProgram<>(this.program, factory);
        }
    }
}
