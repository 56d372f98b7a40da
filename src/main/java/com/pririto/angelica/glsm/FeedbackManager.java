package com.pririto.angelica.glsm;

import org.lwjgl.opengl.GL11;

/** GL render mode. Selection and feedback are not emulated, so it stays GL_RENDER. */
public final class FeedbackManager {
    private FeedbackManager() {}

    public static int getRenderMode() {
        return GL11.GL_RENDER;
    }

    public static boolean isFeedbackMode() {
        return false;
    }
}
