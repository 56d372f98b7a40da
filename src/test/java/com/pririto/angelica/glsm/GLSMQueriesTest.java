/*
 * Checks that state queries are answered from the shadow state without reaching the backend, and
 * that the answers match the real context. State is set through GLSM wrappers, the call log is
 * cleared, and the queries must add no backend calls; raw GL reads then confirm the driver agrees.
 * Further tests check that repeated identical state calls are filtered out and that
 * syncFixedFunction loads shadow matrices, current colour and fog into the context.
 */
package com.pririto.angelica.glsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;

class GLSMQueriesTest {

    @Test
    void trackedQueriesAreAnsweredFromTheShadowAndMatchTheContext() {
        try (var t = new GLSMTestSupport()) {
            GLSMBlend.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ZERO);
            GLSMEnable.glEnable(GL11.GL_CULL_FACE);
            GLSMRasterizer.glViewport(2, 3, 40, 50);
            GLSMBlend.glClearColor(0.25F, 0.5F, 0.75F, 1);
            // Clears the log so any backend call made by the queries below is counted.
            t.calls.clear();
            assertEquals(GL11.GL_SRC_ALPHA, GLSMQueries.glGetInteger(GL14.GL_BLEND_SRC_RGB));
            assertTrue(GLSMQueries.glGetBoolean(GL11.GL_CULL_FACE));
            IntBuffer viewport = BufferUtils.createIntBuffer(4);
            GLSMQueries.glGetInteger(GL11.GL_VIEWPORT, viewport);
            FloatBuffer clear = BufferUtils.createFloatBuffer(4);
            GLSMQueries.glGetFloat(GL11.GL_COLOR_CLEAR_VALUE, clear);
            assertEquals(GL11.GL_LESS, GLSMQueries.glGetInteger(GL11.GL_DEPTH_FUNC));
            // A fresh context has one entry on the modelview stack.
            assertEquals(1, GLSMQueries.glGetInteger(GL11.GL_MODELVIEW_STACK_DEPTH));
            assertEquals(0, t.calls.size(), "answered without the backend: " + t.calls);

            // The same values read straight from the driver must equal what the shadow answered.
            assertEquals(GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.GL_SRC_ALPHA);
            assertTrue(GL11.glIsEnabled(GL11.GL_CULL_FACE));
            int[] real = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, real);
            assertArrayEquals(real, new int[] {viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3)});
            float[] realClear = new float[4];
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, realClear);
            assertArrayEquals(realClear, new float[] {clear.get(0), clear.get(1), clear.get(2), clear.get(3)});

            // A multi-valued name the shadow does not hold fills every value from the backend.
            FloatBuffer range = BufferUtils.createFloatBuffer(2).put(1, -1);
            GLSMQueries.glGetFloat(GL12.GL_ALIASED_LINE_WIDTH_RANGE, range);
            assertTrue(range.get(1) >= 1, "second value written");

            // With caching off the backend answers.
            GLStateManager.initConfig.caching = false;
            try {
                t.calls.clear();
                assertEquals(GL11.GL_SRC_ALPHA, GLSMQueries.glGetInteger(GL14.GL_BLEND_SRC_RGB));
                // With caching off each query makes exactly one backend call.
                assertEquals(1, t.calls.size());
            } finally {
                GLStateManager.initConfig.caching = true;
            }
        }
    }

    @Test
    void redundantStateCallsDoNotReachTheBackend() {
        try (var t = new GLSMTestSupport()) {
            GLSMDepthStencilAlpha.glDepthFunc(GL11.GL_LEQUAL);
            GLSMEnable.glEnable(GL11.GL_DEPTH_TEST);
            GLSMBlend.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
            t.calls.clear();
            GLSMDepthStencilAlpha.glDepthFunc(GL11.GL_LEQUAL);
            GLSMEnable.glEnable(GL11.GL_DEPTH_TEST);
            GLSMBlend.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
            // A depth mask of true is the default, so this too is filtered as redundant.
            GLSMDepthStencilAlpha.glDepthMask(true);
            assertEquals(0, t.calls.size(), t.calls.toString());
            // A first enable of a state that was off still reaches the driver.
            GLSMEnable.glEnable(GL11.GL_TEXTURE_2D);
            assertTrue(GL11.glIsEnabled(GL11.GL_TEXTURE_2D));
            assertTrue(GLSMQueries.glGetBoolean(GL11.GL_TEXTURE_2D));
        }
    }

    @Test
    void fixedFunctionSyncLoadsTheShadowMatricesCurrentColourAndFogIntoTheContext() {
        try (var t = new GLSMTestSupport()) {
            GLSMMatrices.glPushMatrix();
            GLSMMatrices.glTranslated(1, 2, 3);
            GLSMCurrentAttribs.glColor4f(0.5F, 0, 0, 1);
            GLSMFog.glFogf(GL11.GL_FOG_END, 42);
            // Copies the shadow matrices, current colour and fog into the driver, which the raw
            // reads below check.
            GLStateManager.syncFixedFunction();
            float[] m = new float[16];
            GL11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, m);
            // Index 13 of the column-major modelview holds the Y translation, 2.
            assertEquals(2, m[13]);
            // Matrix entries are rounded to ints as the GL spec says, not scaled as normalized values.
            int[] cached = new int[16];
            GLSMQueries.glGetInteger(GL11.GL_MODELVIEW_MATRIX, IntBuffer.wrap(cached));
            assertArrayEquals(new int[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 2, 3, 1}, cached);
            GL11.glGetFloatv(GL11.GL_CURRENT_COLOR, m);
            assertEquals(0.5F, m[0]);
            assertEquals(42, GL11.glGetFloat(GL11.GL_FOG_END));
            assertEquals(42, GLSMQueries.glGetFloat(GL11.GL_FOG_END));
            GLSMMatrices.glPopMatrix();
            // After the pop, a second sync loads the identity back, so the Y translation reads 0.
            GLStateManager.syncFixedFunction();
            GL11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, m);
            assertEquals(0, m[13]);
            assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        }
    }
}
