/*
 * Checks that a renderer's net state changes can be recorded into an ExitState and replayed later.
 * beginExitCapture starts recording, the renderer's GLSM calls run, and finishExitCapture reports
 * whether the recording can be replayed. Before replay, canApplyExitState checks that state read
 * at capture start still matches, and applyExitState then writes the recorded values into both the
 * shadow and the driver.
 */
package com.pririto.angelica.glsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

class ExitStateCaptureTest {

    private static void renderer() {
        GLSMEnable.glEnable(GL11.GL_BLEND);
        GLSMBlend.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        GLSMCurrentAttribs.glColor4f(1, 0, 0, 1);
        GLSMDepthStencilAlpha.glDepthMask(false);
        GLSMMatrices.glPushMatrix();
        GLSMMatrices.glTranslated(1, 2, 3);
        // Push, translate and pop leave the matrix stack balanced, so the capture is accepted.
        GLSMMatrices.glPopMatrix();
    }

    @Test
    void capturedExitStateReplaysItsNetEffect() {
        try (var t = new GLSMTestSupport()) {
            final ExitState state = new ExitState();
            GLStateManager.beginExitCapture(state);
            renderer();
            assertTrue(GLStateManager.finishExitCapture(state));

            // Each value the renderer set is overwritten here, so the assertions below pass only
            // if the replay restores them.
            GLSMEnable.glDisable(GL11.GL_BLEND);
            GLSMBlend.glBlendFunc(GL11.GL_ONE, GL11.GL_ZERO);
            GLSMCurrentAttribs.glColor4f(1, 1, 1, 1);
            GLSMDepthStencilAlpha.glDepthMask(true);
            assertTrue(GLStateManager.canApplyExitState(state));
            GLStateManager.applyExitState(state);

            assertTrue(GL11.glIsEnabled(GL11.GL_BLEND));
            assertEquals(GL11.GL_ONE, GL11.glGetInteger(GL14.GL_BLEND_DST_RGB));
            assertFalse(GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
            // Green is 0 because the replayed current colour is (1, 0, 0, 1).
            assertEquals(0, GLStateManager.ctx().color.getGreen());
        }
    }

    @Test
    void captureRulesRejectWhatCannotBeReplayed() {
        try (var t = new GLSMTestSupport()) {
            final ExitState state = new ExitState();
            // A call the capture cannot replay.
            GLStateManager.beginExitCapture(state);
            GLSMRasterizer.glLineWidth(3);
            assertFalse(GLStateManager.finishExitCapture(state));
            // An unbalanced matrix stack.
            GLStateManager.beginExitCapture(state);
            GLSMMatrices.glPushMatrix();
            assertFalse(GLStateManager.finishExitCapture(state));
            // Rebalances the stack left open by the rejected capture before the next one starts.
            GLSMMatrices.glPopMatrix();
            // A state the renderer read on entry moved: the replay would be wrong.
            GLStateManager.beginExitCapture(state);
            renderer();
            assertTrue(GLStateManager.finishExitCapture(state));
            // The capture began in MODELVIEW, so switching to PROJECTION blocks the replay and
            // switching back allows it again.
            GLSMMatrices.glMatrixMode(GL11.GL_PROJECTION);
            assertFalse(GLStateManager.canApplyExitState(state));
            GLSMMatrices.glMatrixMode(GL11.GL_MODELVIEW);
            assertTrue(GLStateManager.canApplyExitState(state));
            // Writes undone by an attrib pop inside the capture are not replayed.
            GLStateManager.beginExitCapture(state);
            GLSMAttribStack.glPushAttrib(GL11.GL_ENABLE_BIT);
            GLSMEnable.glEnable(GL11.GL_LIGHTING);
            assertTrue(GLStateManager.isExitLightingWritten());
            GLSMAttribStack.glPopAttrib();
            assertFalse(GLStateManager.isExitLightingWritten());
            // Ends the open capture without producing a result, so none is left active when the
            // context closes.
            GLStateManager.cancelExitCapture();
        }
    }
}
