// Stand-in for lwjgl3ify's LWJGL-2 Mouse API over GLFW: positions from the bottom-left corner,
// button and wheel events queued from the game window's callbacks, deltas for mouse look.
package org.lwjgl.input;

import static org.lwjgl.glfw.GLFW.*;

import java.util.ArrayDeque;

public class Mouse {
    private static final ArrayDeque<int[]> events = new ArrayDeque<>();
    private static int[] current = { -1, 0, 0, 0, 0 };
    private static long window;
    private static int x, y, dx, dy, height;
    private static boolean grabbed, warp;

    /** Hooks the window's mouse callbacks (lwjgl3ify does this when it opens its Display). */
    public static void create(long w) {
        window = w;
        glfwSetCursorPosCallback(w, (win, cx, cy) -> {
            int nx = (int) cx, ny = height - 1 - (int) cy;
            // The first position after a grab or release is a warp of the cursor, not a movement.
            if (!warp) {
                dx += nx - x;
                dy += ny - y;
            }
            warp = false;
            x = nx;
            y = ny;
            events.add(new int[] { -1, 0, 0, x, y });
        });
        glfwSetMouseButtonCallback(w, (win, button, action, mods) -> {
            events.add(new int[] { button, action == GLFW_PRESS ? 1 : 0, 0, x, y });
        });
        glfwSetScrollCallback(w, (win, sx, sy) -> events.add(new int[] { -1, 0, (int) Math.signum(sy) * 120, x, y }));
    }

    /** The window's height in pixels, for flipping GLFW's top-left cursor origin. */
    public static void setWindowHeight(int h) {
        height = h;
    }

    public static boolean next() {
        int[] e = events.poll();
        if (e == null) return false;
        current = e;
        return true;
    }

    public static int getEventButton() {
        return current[0];
    }

    public static boolean getEventButtonState() {
        return current[1] != 0;
    }

    public static int getEventDWheel() {
        return current[2];
    }

    public static int getEventX() {
        return current[3];
    }

    public static int getEventY() {
        return current[4];
    }

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    public static int getDX() {
        int d = dx;
        dx = 0;
        return d;
    }

    public static int getDY() {
        int d = dy;
        dy = 0;
        return d;
    }

    public static boolean isGrabbed() {
        return grabbed;
    }

    public static void setGrabbed(boolean grab) {
        grabbed = grab;
        warp = true;
        dx = dy = 0;
        if (window != 0) glfwSetInputMode(window, GLFW_CURSOR, grab ? GLFW_CURSOR_DISABLED : GLFW_CURSOR_NORMAL);
    }
}
