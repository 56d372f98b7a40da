package com.pririto.angelica.glsm;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GLCapabilities;

/** Capabilities of the GL context, read once at {@link GLStateManager#init()}. */
public final class RenderSystem {
    static GLCapabilities capabilities;
    private static boolean textureStorage, stencilTexturing, clipDistanceEmulated;

    private RenderSystem() {}

    static void init() {
        capabilities = GL.getCapabilities();
        textureStorage = capabilities.OpenGL42 || capabilities.GL_ARB_texture_storage;
        stencilTexturing = capabilities.OpenGL43 || capabilities.GL_ARB_stencil_texturing;
        // A core profile has no fixed-function clip planes; they are emulated with gl_ClipDistance.
        clipDistanceEmulated = capabilities.OpenGL32
                && (GL11.glGetInteger(GL32.GL_CONTEXT_PROFILE_MASK) & GL32.GL_CONTEXT_CORE_PROFILE_BIT) != 0;
    }

    public static boolean isGLES() {
        return false;
    }

    public static boolean supportsTextureStorage() {
        return textureStorage;
    }

    public static boolean supportsStencilTexturing() {
        return stencilTexturing;
    }

    public static boolean isClipDistanceEmulated() {
        return clipDistanceEmulated;
    }

    /** Sets the read buffer of framebuffer {@code fbo}, leaving the read binding as it was. */
    public static void readBuffer(int fbo, int mode) {
        final int previous = GLStateManager.ctx().readFramebuffer;
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
        GLSMFramebuffer.glReadBuffer(mode);
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previous);
    }
}
