package com.pririto.angelica.testutil;

import com.pririto.angelica.glsm.GLStateManager;
import com.pririto.angelica.glsm.backend.BackendManager;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** A hidden GLFW window whose compatibility-profile GL context is current on the calling thread. */
public final class GLTestContext implements AutoCloseable {
    private final long window;

    public GLTestContext() {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start (no display?)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        this.window = GLFW.glfwCreateWindow(64, 64, "test", 0L, 0L);
        if (this.window == 0L) {
            GLFW.glfwTerminate();
            throw new IllegalStateException("No GL context");
        }
        GLFW.glfwMakeContextCurrent(this.window);
        GL.createCapabilities();
    }

    /** A context with the GL backend and the state manager started on it. */
    public static GLTestContext withStateManager() {
        final GLTestContext context = new GLTestContext();
        BackendManager.RENDER_BACKEND = null;
        BackendManager.init();
        GLStateManager.init();
        return context;
    }

    @Override
    public void close() {
        GL.setCapabilities(null);
        GLFW.glfwDestroyWindow(this.window);
        // GLFW stays initialised: its display connection keeps Xvfb from resetting, which would
        // make the next test's glfwInit fail while the server restarts.
    }
}
