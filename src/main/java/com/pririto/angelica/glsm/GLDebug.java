/*
 * Opens and closes named driver debug groups around emulated calls, doing nothing when support is
 * absent; callers pair each pushGroup with a popGroup.
 */
package com.pririto.angelica.glsm;

import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLCapabilities;

/** KHR_debug groups around emulated calls; nothing when the context lacks KHR_debug. */
public final class GLDebug {
    private GLDebug() {}

    /**
     * Null capabilities, before any context is known, count as unsupported; either GL 4.3 core or
     * the extension is enough.
     */
    private static boolean supported() {
        final GLCapabilities caps = RenderSystem.capabilities;
        return caps != null && (caps.OpenGL43 || caps.GL_KHR_debug);
    }

    public static void pushGroup(String name) {
        if (supported()) GL43.glPushDebugGroup(GL43.GL_DEBUG_SOURCE_APPLICATION, 0, name);
    }

    public static void popGroup() {
        if (supported()) GL43.glPopDebugGroup();
    }
}
