package com.pririto.angelica.testutil;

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

    @Override
    public void close() {
        GL.setCapabilities(null);
        GLFW.glfwDestroyWindow(this.window);
        GLFW.glfwTerminate();
    }
}
