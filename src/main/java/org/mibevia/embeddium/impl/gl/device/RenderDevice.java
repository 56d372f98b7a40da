package org.mibevia.embeddium.impl.gl.device;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

/** The GL device of the calling thread; its functions are read from the current context's capabilities. */
public final class RenderDevice {
    public static final RenderDevice INSTANCE = new RenderDevice();

    private RenderDevice() {
    }

    public DeviceFunctions getDeviceFunctions() {
        return new DeviceFunctions(GL.getCapabilities());
    }

    public record DeviceFunctions(GLCapabilities caps) {
        /** gl_VertexID and integer buffer textures: GL 3.1, or EXT_gpu_shader4 with texture buffers. */
        public boolean supportsVertexPulling() {
            return this.caps.OpenGL31 || (this.caps.GL_EXT_gpu_shader4
                    && (this.caps.GL_ARB_texture_buffer_object || this.caps.GL_EXT_texture_buffer_object));
        }

        /** std430 storage buffers: GL 4.3, or the extensions the generated fetch code enables. */
        public boolean supportsStorageVertexFetch() {
            return this.caps.OpenGL43 || (this.caps.GL_ARB_shader_storage_buffer_object
                    && this.caps.GL_ARB_shader_image_load_store && this.caps.GL_ARB_shading_language_420pack);
        }
    }
}
