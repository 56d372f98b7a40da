/*
 * Helpers that bind a framebuffer for reading through GLSMFramebuffer and read back one pixel, as
 * RGB bytes or as depth, plus an RGB comparison with a tolerance.
 */
package com.pririto.angelica.testutil;

import com.pririto.angelica.glsm.GLSMFramebuffer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Reads back a framebuffer's pixels. */
public final class GLReads {
    private GLReads() {}

    /** The RGB bytes at (x, y). */
    public static int[] rgb(int framebuffer, int x, int y) {
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        final ByteBuffer p = BufferUtils.createByteBuffer(4);
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, p);
        // Masking with 255 turns the signed Java bytes into 0 to 255. Alpha is read but left out
        // of the result.
        return new int[] { p.get(0) & 255, p.get(1) & 255, p.get(2) & 255 };
    }

    /** Each channel within 2 of the expected one. */
    public static void assertRgb(int[] expected, int[] actual) {
        // A tolerance of 2 absorbs blending rounding. For example, half of 255 may read as 127 or
        // 128.
        for (int i = 0; i < 3; i++) org.junit.jupiter.api.Assertions.assertEquals(expected[i], actual[i], 2, "channel " + i);
    }

    public static float depth(int framebuffer, int x, int y) {
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        final FloatBuffer d = BufferUtils.createFloatBuffer(1);
        // Depth is read as a float in the 0 to 1 window range, independent of the colour format.
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, d);
        return d.get(0);
    }
}
