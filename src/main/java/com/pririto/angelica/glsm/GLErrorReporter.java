/*
 * Turns a GL error code into one log entry that carries its hex value, its symbolic name and a
 * fresh Throwable whose stack trace shows where the error was reported.
 */
package com.pririto.angelica.glsm;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Logs GL errors found by the error checks. */
public final class GLErrorReporter {
    private GLErrorReporter() {}

    public static void reportError(int glError) {
        GLStateManager.LOGGER.error("GL error 0x{} ({})", Integer.toHexString(glError), name(glError), new Throwable("GL error"));
    }

    /**
     * Only the seven codes listed get a name; any other code maps to "unknown", and the hex value
     * in the log still identifies it.
     */
    static String name(int glError) {
        return switch (glError) {
            case GL11.GL_INVALID_ENUM -> "GL_INVALID_ENUM";
            case GL11.GL_INVALID_VALUE -> "GL_INVALID_VALUE";
            case GL11.GL_INVALID_OPERATION -> "GL_INVALID_OPERATION";
            case GL11.GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW";
            case GL11.GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW";
            case GL11.GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY";
            case GL30.GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION";
            default -> "unknown";
        };
    }
}
