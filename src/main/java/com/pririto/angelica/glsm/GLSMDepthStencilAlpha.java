/*
 * Tracks depth state and the alpha test on the context. Each setter writes the exit capture or
 * rejects it, then returns early when caching is on and the tracked value already matches.
 * Otherwise it updates the tracked state through GLStateManager.mod and forwards the change to the
 * backend. The alpha test is never forwarded; it only bumps the fragment generation.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.hooks.DeferredDepthColorHandler;
import com.pririto.angelica.glsm.hooks.GLSMHooks;
import com.pririto.angelica.glsm.stacks.BooleanStateStack;
import com.pririto.angelica.glsm.stacks.DepthStateStack;

import org.lwjgl.opengl.GL11;

/** Depth test, depth function/mask/clear value and the alpha test. */
public final class GLSMDepthStencilAlpha {
    private GLSMDepthStencilAlpha() {}

    public static DepthStateStack getDepthState() {
        return GLStateManager.ctx().depthState;
    }

    public static BooleanStateStack getDepthTest() {
        return GLStateManager.ctx().depthTest;
    }

    public static void enableDepthTest() {
        GLSMEnable.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        GLSMEnable.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void disableAlphaTest() {
        GLSMEnable.glDisable(GL11.GL_ALPHA_TEST);
    }

    public static void glDepthFunc(int func) {
        final GLContextState ctx = GLStateManager.ctx();
        // Depth function and mask are recorded through writeDepthColor rather than the plain write
        // used for other state.
        ctx.exitCapture.writeDepthColor(ExitStateCapture.DEPTH_FUNC);
        if (GLStateManager.isCachingEnabled() && ctx.depthState.getFunc() == func) return;
        GLStateManager.mod(ctx.depthState).setFunc(func);
        BackendManager.RENDER_BACKEND.depthFunc(func);
    }

    /** While a depth/colour override is held the mask is tracked but not sent, as in the attrib pop. */
    public static void glDepthMask(boolean flag) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.writeDepthColor(ExitStateCapture.DEPTH_MASK);
        if (GLStateManager.isCachingEnabled() && ctx.depthState.isEnabled() == flag) return;
        GLStateManager.mod(ctx.depthState).setEnabled(flag);
        final DeferredDepthColorHandler dch = GLSMHooks.depthColorHandler;
        // With no handler installed the mask is always sent; while an override is held it is only
        // tracked, so the override's mask stays on the driver.
        if (dch == null || !dch.isOverrideHeld()) BackendManager.RENDER_BACKEND.depthMask(flag);
    }

    public static void glClearDepth(double depth) {
        // Clear depth has no exit-capture slot, so the capture is rejected even when the value
        // turns out unchanged.
        GLStateManager.rejectExitCapture();
        final GLContextState ctx = GLStateManager.ctx();
        if (GLStateManager.isCachingEnabled() && ctx.depthState.getClearValue() == depth) return;
        GLStateManager.mod(ctx.depthState).setClearValue(depth);
        BackendManager.RENDER_BACKEND.clearDepth(depth);
    }

    /** The alpha test is tracked for the fixed-function emulation. */
    public static void glAlphaFunc(int func, float ref) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.writeAlpha();
        // Both function and reference must match for the early return; changing only ref from 0.1
        // to 0.5 still bumps fragmentGeneration.
        if (GLStateManager.isCachingEnabled() && ctx.alphaState.getFunction() == func && ctx.alphaState.getReference() == ref) return;
        GLStateManager.mod(ctx.alphaState).setFunction(func);
        ctx.alphaState.setReference(ref);
        ctx.fragmentGeneration++;
    }
}
