/*
 * Checks the state manager's attribute stacks: glPushAttrib and glPopAttrib, the client attribute
 * stack, and the retained-state helpers. The backend-call log from GLSMTestSupport shows which GL
 * calls a pop reissues, and raw GL reads show the real context matches the shadow afterwards. One
 * test walks nested frames, underflow and the depth limit.
 */
package com.pririto.angelica.glsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pririto.angelica.glsm.stacks.RetainedState;
import com.pririto.angelica.glsm.states.PixelStoreState;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

class GLSMAttribStackTest {

    @Test
    void popAttribRestoresTheRealContextAndReissuesOnlyChangedGroups() {
        try (var t = new GLSMTestSupport()) {
            // The viewport is set before the push and is not in the pushed mask, so the later 1,
            // 2, 3, 4 survives the pop and its width reads 3.
            GLSMRasterizer.glViewport(0, 0, 64, 64);
            GLSMAttribStack.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GLSMBlend.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GLSMEnable.glEnable(GL11.GL_BLEND);
            GLSMDepthStencilAlpha.glDepthFunc(GL11.GL_ALWAYS);
            GLSMRasterizer.glViewport(1, 2, 3, 4);
            // Clears the log so only the calls made by the pop remain.
            t.calls.clear();
            GLSMAttribStack.glPopAttrib();

            assertFalse(GL11.glIsEnabled(GL11.GL_BLEND));
            // ONE and ZERO are the default blend factors the pushed frame held.
            assertEquals(GL11.GL_ONE, GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB));
            assertEquals(GL11.GL_ZERO, GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA));
            assertEquals(GL11.GL_LESS, GL11.glGetInteger(GL11.GL_DEPTH_FUNC));
            IntBuffer viewport = BufferUtils.createIntBuffer(16);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            assertEquals(3, viewport.get(2), "viewport is outside the pushed groups");
            // The blend factors come back through blendFuncSeparate even though they were set with
            // glBlendFunc.
            assertTrue(t.calls.contains("blendFuncSeparate") && t.calls.contains("disable") && t.calls.contains("depthFunc"));
            // These belong to the pushed groups but never changed, so the pop sends nothing for
            // them.
            for (String untouched : new String[] {"colorMask", "clearColor", "logicOp", "stencilFuncSeparate", "viewport", "drawBuffer"}) {
                assertFalse(t.calls.contains(untouched), untouched);
            }
            assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        }
    }

    @Test
    void nestedFramesHandUncoveredChangesOutwardAndRestoreEachFrameValue() {
        try (var t = new GLSMTestSupport()) {
            final GLContextState ctx = GLStateManager.ctx();
            GLSMAttribStack.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT);
            GLSMAttribStack.glPushAttrib(GL11.GL_DEPTH_BUFFER_BIT);
            GLSMBlend.glClearColor(1, 0, 0, 1);
            GLSMDepthStencilAlpha.glDepthMask(false);
            GLSMAttribStack.glPopAttrib();
            // The inner frame covers the depth group only, so its pop undoes the depth-mask write
            // but leaves the clear colour at red 1.
            assertTrue(ctx.depthState.isEnabled());
            assertEquals(1, ctx.clearColor.getRed(), "the inner frame does not cover the clear colour");
            // A second inner colour frame restores red 1, the live value at its push, not the
            // outer frame's saved value.
            GLSMAttribStack.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT);
            GLSMBlend.glClearColor(0, 1, 0, 1);
            GLSMAttribStack.glPopAttrib();
            assertEquals(1, ctx.clearColor.getRed());
            // The outer pop returns the clear colour to its default (0, 0, 0, 0) in both the
            // shadow and the driver, and the depth counter to 0.
            GLSMAttribStack.glPopAttrib();
            assertEquals(0, ctx.clearColor.getRed());
            assertEquals(0, ctx.clearColor.getAlpha());
            float[] clear = new float[4];
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
            assertEquals(0, clear[0]);
            assertEquals(0, ctx.attribDepth);

            GLSMAttribStack.glPopAttrib(); // underflow: ignored
            assertEquals(0, ctx.attribDepth);
            // Thirty-two pushes fill the stack; the thirty-third throws instead of growing it.
            for (int i = 0; i < 32; i++) GLSMAttribStack.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
            assertThrows(IllegalStateException.class, () -> GLSMAttribStack.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS));
        }
    }

    @Test
    void clientAttribPopSendsOnlyTheChangedPixelStoreParameters() {
        try (var t = new GLSMTestSupport()) {
            GLSMAttribStack.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
            // The shadow pack state is swapped for a new object and the driver's pack alignment
            // set to 1 behind the state manager, so both differ from the saved frame.
            GLStateManager.ctx().pixelPackState = new PixelStoreState(0, 0, 0, 1);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            t.calls.clear();
            // The pop issues exactly one pixelStorei, restoring the default alignment of 4, and
            // puts back the DEFAULT instance itself rather than an equal copy.
            GLSMAttribStack.glPopClientAttrib();
            assertEquals(4, GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT));
            assertEquals(List.of("pixelStorei"), t.calls);
            assertSame(PixelStoreState.DEFAULT, GLStateManager.ctx().pixelPackState);
        }
    }

    @Test
    void retainedStateReappliesOnlyDifferingValues() {
        try (var t = new GLSMTestSupport()) {
            final GLContextState ctx = GLStateManager.ctx();
            final RetainedState retained = new RetainedState();
            // pushState returns the stack depth before the push, which retainModifiedState and
            // popStateTo take as their mark.
            final int depth = GLSMAttribStack.pushState(StateSet.forMask(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_LINE_BIT));
            GLSMBlend.glColorMask(true, false, true, true);
            GLSMRasterizer.glLineWidth(2);
            // Records the values changed since the mark before popStateTo undoes them, so they can
            // be reapplied later.
            GLSMAttribStack.retainModifiedState(depth, retained);
            GLSMAttribStack.popStateTo(depth);
            assertTrue(ctx.colorMask.green);
            // Setting the line width back to 2 makes it equal the retained value, so
            // applyRetainedState skips it and sends only the colour mask.
            GLSMRasterizer.glLineWidth(2);
            t.calls.clear();
            GLSMAttribStack.applyRetainedState(retained);
            assertFalse(ctx.colorMask.green);
            assertTrue(t.calls.contains("colorMask"));
            assertFalse(t.calls.contains("lineWidth"), "the line width already equals the retained one");
            ByteBuffer mask = BufferUtils.createByteBuffer(16);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            // Byte 1 of the write mask is green, which the retained colour mask turned off.
            assertEquals(0, mask.get(1));
            // forMask hands out one shared instance per mask.
            assertSame(StateSet.forMask(GL11.GL_LINE_BIT), StateSet.forMask(GL11.GL_LINE_BIT));
        }
    }
}
