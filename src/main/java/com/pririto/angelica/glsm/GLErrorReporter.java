package com.pririto.angelica.glsm;

/** Logs GL errors found by the error checks. */
public final class GLErrorReporter {
    private GLErrorReporter() {}

    public static void reportError(int glError) {
        GLStateManager.LOGGER.error("GL error 0x{} ({})", Integer.toHexString(glError), name(glError), new Throwable("GL error"));
    }

    static String name(int glError) {
        return switch (glError) {
            case 0x0500 -> "GL_INVALID_ENUM";
            case 0x0501 -> "GL_INVALID_VALUE";
            case 0x0502 -> "GL_INVALID_OPERATION";
            case 0x0503 -> "GL_STACK_OVERFLOW";
            case 0x0504 -> "GL_STACK_UNDERFLOW";
            case 0x0505 -> "GL_OUT_OF_MEMORY";
            case 0x0506 -> "GL_INVALID_FRAMEBUFFER_OPERATION";
            default -> "unknown";
        };
    }
}
