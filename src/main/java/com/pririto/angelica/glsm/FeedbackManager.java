package com.pririto.angelica.glsm;

/** GL render mode. Selection and feedback are not emulated, so it stays GL_RENDER. */
public final class FeedbackManager {
    private FeedbackManager() {}

    public static int getRenderMode() {
        return 0x1C00; // GL_RENDER
    }

    public static boolean isFeedbackMode() {
        return false;
    }
}
