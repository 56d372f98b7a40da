// Stand-in for lwjgl3ify's LWJGL-2 Keyboard API over GLFW: key codes are LWJGL 2's, events are
// queued from the GLFW key and char callbacks of the game window.
package org.lwjgl.input;

import static org.lwjgl.glfw.GLFW.*;

import java.util.ArrayDeque;

public class Keyboard {
    public static final int KEY_ESCAPE = 1, KEY_2 = 3, KEY_BACK = 14, KEY_W = 17,
        KEY_LCONTROL = 29, KEY_A = 30, KEY_S = 31, KEY_D = 32, KEY_F = 33, KEY_G = 34, KEY_LSHIFT = 42, KEY_V = 47, KEY_B = 48,
        KEY_RSHIFT = 54, KEY_SPACE = 57, KEY_F1 = 59, KEY_F2 = 60, KEY_F3 = 61, KEY_F6 = 64, KEY_RCONTROL = 157, KEY_HOME = 199,
        KEY_UP = 200, KEY_PRIOR = 201, KEY_LEFT = 203, KEY_RIGHT = 205, KEY_END = 207, KEY_DOWN = 208, KEY_NEXT = 209,
        KEY_DELETE = 211;

    private static final int[] FROM_GLFW = new int[GLFW_KEY_LAST + 1];
    private static final boolean[] down = new boolean[256];
    private static final ArrayDeque<int[]> events = new ArrayDeque<>();
    private static int[] current = { 0, 0, 0, 0 };
    private static boolean repeat;

    static {
        // LWJGL 2 uses keyboard scan-code numbering: rows of the US layout.
        String rows = "1234567890-=\0\0QWERTYUIOP[]\0\0ASDFGHJKL;'`\0\\ZXCVBNM,./";
        for (int i = 0; i < rows.length(); i++) if (rows.charAt(i) != 0) FROM_GLFW[rows.charAt(i)] = i + 2;
        int[][] pairs = { { GLFW_KEY_ESCAPE, KEY_ESCAPE }, { GLFW_KEY_BACKSPACE, KEY_BACK }, { GLFW_KEY_TAB, 15 },
            { GLFW_KEY_ENTER, 28 }, { GLFW_KEY_LEFT_CONTROL, KEY_LCONTROL }, { GLFW_KEY_LEFT_SHIFT, KEY_LSHIFT },
            { GLFW_KEY_RIGHT_SHIFT, KEY_RSHIFT }, { GLFW_KEY_LEFT_ALT, 56 }, { GLFW_KEY_SPACE, KEY_SPACE }, { GLFW_KEY_F11, 87 },
            { GLFW_KEY_F12, 88 }, { GLFW_KEY_RIGHT_CONTROL, KEY_RCONTROL }, { GLFW_KEY_RIGHT_ALT, 184 }, { GLFW_KEY_HOME, KEY_HOME },
            { GLFW_KEY_UP, KEY_UP }, { GLFW_KEY_PAGE_UP, KEY_PRIOR }, { GLFW_KEY_LEFT, KEY_LEFT }, { GLFW_KEY_RIGHT, KEY_RIGHT },
            { GLFW_KEY_END, KEY_END }, { GLFW_KEY_DOWN, KEY_DOWN }, { GLFW_KEY_PAGE_DOWN, KEY_NEXT }, { GLFW_KEY_INSERT, 210 },
            { GLFW_KEY_DELETE, KEY_DELETE } };
        for (int[] p : pairs) FROM_GLFW[p[0]] = p[1];
        // Keys with no entry here, such as the numpad keys, Caps Lock and F13 upward, give key
        // code 0, while LWJGL 2 reports a code of its own for each of them.
        for (int f = 0; f < 10; f++) FROM_GLFW[GLFW_KEY_F1 + f] = KEY_F1 + f;
    }

    /** Hooks the window's key and char callbacks (lwjgl3ify does this when it opens its Display). */
    public static void create(long window) {
        // LWJGL 2's Keyboard.create takes no window; here events only arrive after these callbacks
        // are set on a GLFW window.
        glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> {
            int code = key >= 0 && key <= GLFW_KEY_LAST ? FROM_GLFW[key] : 0;
            if (action == GLFW_REPEAT && !repeat) return;
            down[code] = action != GLFW_RELEASE;
            events.add(new int[] { code, 0, action == GLFW_RELEASE ? 0 : 1, action == GLFW_REPEAT ? 1 : 0 });
        });
        glfwSetCharCallback(window, (w, codepoint) -> {
            int[] last = events.peekLast();
            if (last != null && last[2] == 1 && last[1] == 0 && last[0] != 0) last[1] = codepoint;
            else events.add(new int[] { 0, codepoint, 1, 0 });
        });
    }

    public static boolean next() {
        int[] e = events.poll();
        if (e == null) return false;
        current = e;
        return true;
    }

    public static int getEventKey() {
        return current[0];
    }

    public static char getEventCharacter() {
        return (char) current[1];
    }

    public static boolean getEventKeyState() {
        return current[2] != 0;
    }

    public static boolean isKeyDown(int key) {
        return down[key];
    }

    public static void enableRepeatEvents(boolean enable) {
        repeat = enable;
    }
}
