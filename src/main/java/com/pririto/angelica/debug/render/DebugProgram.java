package com.pririto.angelica.debug.render;

import com.pririto.angelica.glsm.GLSMPrograms;

import java.nio.FloatBuffer;

import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;

/**
 * One linked debug program with its uniform locations cached. All calls go through GLSM.
 */
public final class DebugProgram {
    private final int handle;
    private final int mvpLocation;
    private final int lineWidthLocation;
    private final int viewportLocation;
    /**
     * Reused for every upload, so mvp() is not safe to call from several threads at once.
     */
    private final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);

    DebugProgram(int handle) {
        this.handle = handle;
        // A name the linked shader lacks gives -1; uploads to -1 are ignored by GL.
        this.mvpLocation = GLSMPrograms.glGetUniformLocation(handle, "u_MVP");
        this.lineWidthLocation = GLSMPrograms.glGetUniformLocation(handle, "u_LineWidth");
        this.viewportLocation = GLSMPrograms.glGetUniformLocation(handle, "u_ViewportSize");
    }

    public void use() {
        GLSMPrograms.glUseProgram(handle);
    }

    /** Upload the model-view-projection matrix. */
    public void mvp(Matrix4fc mvp) {
        mvp.get(matrix);
        GLSMPrograms.glUniformMatrix4(mvpLocation, false, matrix);
    }

    /** Upload the line width in pixels. */
    public void lineWidth(float pixels) {
        GLSMPrograms.glUniform1f(lineWidthLocation, pixels);
    }

    /** Upload the viewport size in pixels. */
    public void viewport(int width, int height) {
        // Ints are sent as floats; the uniform is a vec2.
        GLSMPrograms.glUniform2f(viewportLocation, width, height);
    }
}
