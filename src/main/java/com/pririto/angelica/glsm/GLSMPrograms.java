/*
 * Passes program, shader and uniform calls straight to the render backend, shadowing only the
 * current program. glUseProgram invalidates any open exit capture and skips a repeat bind when
 * caching is on. Otherwise it flushes batched draws before the switch. Create and delete each bump
 * a shared lifetime counter, so a saved program name can be compared against it.
 */
package com.pririto.angelica.glsm;

import java.nio.FloatBuffer;

import static com.pririto.angelica.glsm.backend.BackendManager.RENDER_BACKEND;

/** Program and shader objects, and the current program. */
public final class GLSMPrograms {
    /** Changes whenever a program is created or deleted, so a saved program name can be checked for reuse. */
    public static int programLifetimeGeneration;

    private GLSMPrograms() {}

    public static int getProgramLifetimeGeneration() { return programLifetimeGeneration; }

    public static int getActiveProgram() { return GLStateManager.ctx().activeProgram; }

    public static void glUseProgram(int program) {
        final GLContextState ctx = GLStateManager.ctx();
        GLStateManager.rejectExitCapture();
        // The exit capture is rejected before this check, so even a skipped call invalidates it.
        if (GLStateManager.isCachingEnabled() && ctx.activeProgram == program) return;
        // Queued batch draws must go out before the switch, since the batch does not record the
        // program change.
        GLStateManager.beforeUncapturedStateChange();
        ctx.activeProgram = program;
        RENDER_BACKEND.useProgram(program);
    }

    public static int glCreateProgram() {
        // The counter is bumped whether or not creation succeeds, so a name saved with an older
        // count must be rechecked.
        programLifetimeGeneration++;
        return RENDER_BACKEND.createProgram();
    }

    public static void glDeleteProgram(int program) {
        programLifetimeGeneration++;
        RENDER_BACKEND.deleteProgram(program);
        // A deleted current program stays in use until another is bound, so the binding is kept.
    }

    /**
     * These shader and program calls keep no shadow state and ignore the caching switch.
     */
    public static void glAttachShader(int program, int shader) { RENDER_BACKEND.attachShader(program, shader); }
    public static void glLinkProgram(int program) { RENDER_BACKEND.linkProgram(program); }
    public static int glGetProgrami(int program, int pname) { return RENDER_BACKEND.getProgrami(program, pname); }
    public static String glGetProgramInfoLog(int program) { return RENDER_BACKEND.getProgramInfoLog(program); }
    public static int glCreateShader(int type) { return RENDER_BACKEND.createShader(type); }
    public static void glDeleteShader(int shader) { RENDER_BACKEND.deleteShader(shader); }
    public static void glShaderSource(int shader, CharSequence source) { RENDER_BACKEND.shaderSource(shader, source); }
    public static void glCompileShader(int shader) { RENDER_BACKEND.compileShader(shader); }
    public static int glGetShaderi(int shader, int pname) { return RENDER_BACKEND.getShaderi(shader, pname); }
    public static String glGetShaderInfoLog(int shader) { return RENDER_BACKEND.getShaderInfoLog(shader); }
    public static int glGetUniformLocation(int program, CharSequence name) { return RENDER_BACKEND.getUniformLocation(program, name); }

    // Uniforms go to the current program.
    public static void glUniform1i(int location, int v) { RENDER_BACKEND.uniform1i(location, v); }
    /**
     * Uniform writes bypass the shadow and reach the backend on every call.
     */
    public static void glUniform1f(int location, float v) { RENDER_BACKEND.uniform1f(location, v); }
    public static void glUniform2f(int location, float x, float y) { RENDER_BACKEND.uniform2f(location, x, y); }
    public static void glUniformMatrix4(int location, boolean transpose, FloatBuffer matrix) { RENDER_BACKEND.uniformMatrix4fv(location, transpose, matrix); }
}
