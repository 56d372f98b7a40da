/*
 * Static entry points for blend, color mask, clear color and logic-op state. Most of them follow
 * one sequence: optionally record into a display list (returning early in COMPILE mode), compare
 * against the cached value in the current GLContextState unless caching is off, mark the stack via
 * GLStateManager.mod, update it, then call BackendManager.RENDER_BACKEND. When a
 * DeferredBlendHandler or DeferredDepthColorHandler reports a lock, blend enable, blend func and
 * color mask calls go to that handler instead of the backend. Emitted blend alpha factors can be
 * replaced according to GLSMConfig.layerBlending and hudCacheOverride. VANILLA_BLEND_CHANGE
 * listeners hear of moves in effective enable or factors through a before/after snapshot kept in
 * the context.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.hooks.DeferredBlendHandler;
import com.pririto.angelica.glsm.hooks.DeferredDepthColorHandler;
import com.pririto.angelica.glsm.hooks.GLSMConfig;
import com.pririto.angelica.glsm.hooks.GLSMHooks;
import com.pririto.angelica.glsm.stacks.BlendStateStack;
import com.pririto.angelica.glsm.stacks.BooleanStateStack;
import com.pririto.angelica.glsm.stacks.Color4Stack;
import com.pririto.angelica.glsm.stacks.ColorMaskStack;
import com.pririto.angelica.glsm.stacks.IntegerStateStack;
import com.pririto.angelica.glsm.states.BlendState;
import com.pririto.angelica.glsm.states.ColorMask;
import org.lwjgl.opengl.GL11;

/**
 * Holds no instance state; every value read or written lives in the GLContextState returned by
 * GLStateManager.ctx() at call time.
 */
public final class GLSMBlend {

    private GLSMBlend() {}

    /**
     * In recording modes other than COMPILE the call is both recorded and applied; in COMPILE it
     * is only recorded.
     */
    public static void glBlendColor(float red, float green, float blue, float alpha) {
        GLStateManager.rejectExitCapture();
        final GLContextState glCtx = GLStateManager.ctx();
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordBlendColor(red, green, blue, alpha);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        final boolean bypass = !GLStateManager.isCachingEnabled();
        // Floats are compared with !=, so a NaN component never matches the cache and always
        // reaches the backend.
        if (bypass || red != glCtx.blendState.getBlendColorR() || green != glCtx.blendState.getBlendColorG() ||
                blue != glCtx.blendState.getBlendColorB() || alpha != glCtx.blendState.getBlendColorA()) {
            GLStateManager.mod(glCtx.blendState);
            // Runs after mod and before any setter or backend call, the same order used by
            // glBlendEquation and glLogicOp.
            GLStateManager.beforeUncapturedStateChange();
            glCtx.blendState.setBlendColorR(red);
            glCtx.blendState.setBlendColorG(green);
            glCtx.blendState.setBlendColorB(blue);
            glCtx.blendState.setBlendColorA(alpha);
            BackendManager.RENDER_BACKEND.blendColor(red, green, blue, alpha);
        }
    }

    /**
     * Per-buffer factors are sent straight to the backend with no dedup or recording. The cached
     * func is then marked unknown, so the next tryBlendFuncSeparate gets past its isFuncUnknown
     * check even with identical factors.
     */
    public static void glBlendFuncSeparatei(int buf, int srcRGB, int dstRGB, int srcAlpha, int dstAlpha) {
        GLStateManager.rejectExitCapture();
        BackendManager.RENDER_BACKEND.blendFuncSeparatei(buf, srcRGB, dstRGB, srcAlpha, dstAlpha);
        GLStateManager.ctx().blendState.setFuncUnknownState();
    }

    /**
     * Records GL_BLEND as an enable when a list is being built; only outside COMPILE does the
     * context state change.
     */
    public static void enableBlend() {
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordEnable(GL11.GL_BLEND);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        enableBlend(GLStateManager.ctx());
    }

    /** Variant taking the context directly. */
    static void enableBlend(GLContextState glCtx) {
        // Post VANILLA_BLEND_CHANGE on effective enable change.
        final BooleanStateStack blend = glCtx.blendMode;
        // Sampled before either branch, so the event fires only on a false-to-true move of the
        // effective state. If the locked branch leaves the effective state unchanged, nothing is
        // posted here.
        final boolean wasEnabled = blend.isEffectivelyEnabled();
        final DeferredBlendHandler bh = GLSMHooks.blendHandler;
        // Under a lock the capability goes to exitCapture and the stack's beforeModify, and the
        // toggle is deferred to the handler rather than applied with blend.enable().
        if (bh != null && bh.isBlendLocked()) {
            glCtx.exitCapture.capability(GL11.GL_BLEND, -1);
            blend.beforeModify();
            bh.deferBlendModeToggle(true);
        } else {
            blend.enable();
        }
        final boolean nowEnabled = blend.isEffectivelyEnabled();
        if (!wasEnabled && nowEnabled) {
            postVanillaBlendChange();
        }
    }

    /**
     * Mirror of enableBlend: records GL_BLEND as a disable and applies it outside COMPILE mode.
     */
    public static void disableBlend() {
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordDisable(GL11.GL_BLEND);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        disableBlend(GLStateManager.ctx());
    }

    /** Variant taking the context directly. */
    static void disableBlend(GLContextState glCtx) {
        // Post VANILLA_BLEND_CHANGE on effective enable change.
        final BooleanStateStack blend = glCtx.blendMode;
        // Same before/after test as enableBlend, here posting only on a true-to-false move.
        final boolean wasEnabled = blend.isEffectivelyEnabled();
        final DeferredBlendHandler bh = GLSMHooks.blendHandler;
        // Locked path matches enableBlend's, passing false to the handler.
        if (bh != null && bh.isBlendLocked()) {
            glCtx.exitCapture.capability(GL11.GL_BLEND, -1);
            blend.beforeModify();
            bh.deferBlendModeToggle(false);
        } else {
            blend.disable();
        }
        final boolean nowEnabled = blend.isEffectivelyEnabled();
        if (wasEnabled && !nowEnabled) {
            postVanillaBlendChange();
        }
    }

    /**
     * Posts the shared vanillaBlendChangeEvent instance and skips the post when nobody listens.
     */
    private static void postVanillaBlendChange() {
        if (GLSMHooks.VANILLA_BLEND_CHANGE.hasListeners()) {
            GLSMHooks.VANILLA_BLEND_CHANGE.post(GLSMHooks.vanillaBlendChangeEvent);
        }
    }

    // Snapshot effective vanilla src/dst and effective enable
    static boolean snapshotVanillaBlendFunc() {
        // Returning false makes postVanillaBlendChangeIfMoved skip its comparison. The snapshot
        // lives in per-context fields, so each snapshot must be paired with its check on the same
        // context, with no other snapshot in between.
        if (!GLSMHooks.VANILLA_BLEND_CHANGE.hasListeners()) return false;
        final GLContextState glCtx = GLStateManager.ctx();
        glCtx.blendState.readEffective(glCtx.vanillaBlendBefore);
        glCtx.vanillaBlendEnabledBefore = glCtx.blendMode.isEffectivelyEnabled();
        return true;
    }

    // VANILLA_BLEND_CHANGE fires only when a vanilla factor or the enable changed
    static void postVanillaBlendChangeIfMoved(final boolean snapshotted) {
        // False means there were no listeners when the snapshot would have been taken.
        if (!snapshotted) return;
        final GLContextState glCtx = GLStateManager.ctx();
        final BlendState before = glCtx.vanillaBlendBefore;
        final BlendState after = glCtx.blendState.readEffective(glCtx.vanillaBlendAfter);
        // Only the enable flag and the four factors count; equations and blend color do not. For
        // example, repeating glBlendFunc(SRC_ALPHA, ONE_MINUS_SRC_ALPHA) leaves every term equal,
        // so no event is posted.
        final boolean moved = glCtx.blendMode.isEffectivelyEnabled() != glCtx.vanillaBlendEnabledBefore
            || after.getSrcRgb() != before.getSrcRgb()
            || after.getDstRgb() != before.getDstRgb()
            || after.getSrcAlpha() != before.getSrcAlpha()
            || after.getDstAlpha() != before.getDstAlpha();
        if (moved) postVanillaBlendChange();
    }

    public static boolean isEffectiveBlendEnabled() {
        return GLStateManager.ctx().blendMode.isEffectivelyEnabled();
    }

    /**
     * The caller supplies the destination object, unlike the get*State methods below, which return
     * the context's stacks themselves.
     */
    public static BlendState getEffectiveBlendState(final BlendState out) {
        return GLStateManager.ctx().blendState.readEffective(out);
    }

    public static ColorMask getEffectiveColorMask(final ColorMask out) {
        return GLStateManager.ctx().colorMask.readEffective(out);
    }

    /**
     * Uses the same pair for RGB and alpha: glBlendFunc(SRC_ALPHA, ONE_MINUS_SRC_ALPHA) caches
     * srcAlpha SRC_ALPHA and dstAlpha ONE_MINUS_SRC_ALPHA.
     */
    public static void glBlendFunc(int srcFactor, int dstFactor) {
        tryBlendFuncSeparate(srcFactor, dstFactor, srcFactor, dstFactor);
    }

    // Emits the tracked RGB factors with the alpha factors chosen by the active override
    static void issueBlendFunc(final BlendStateStack blend) {
        // The stack keeps the caller's alpha factors; only this backend call substitutes the alpha
        // pair.
        BackendManager.RENDER_BACKEND.blendFuncSeparate(blend.getSrcRgb(), blend.getDstRgb(), emittedSrcAlpha(blend), emittedDstAlpha(blend));
    }

    // Additive-type blend (dst_rgb = ONE)
    private static boolean addsWithoutCoverage(final BlendStateStack blend) {
        return blend.getDstRgb() == GL11.GL_ONE;
    }

    // Alpha factors emitted to the backend. With layer blending, additive blends keep the destination alpha and
    // everything else writes coverage; the HUD cache override forces ONE / ONE_MINUS_SRC_ALPHA
    private static int emittedSrcAlpha(final BlendStateStack blend) {
        // layerBlending is checked first, so it wins when both flags are set. For (SRC_ALPHA,
        // ONE), dst_rgb is ONE and the alpha pair becomes ZERO, ONE. For (SRC_ALPHA,
        // ONE_MINUS_SRC_ALPHA) it becomes ONE, ONE_MINUS_SRC_ALPHA.
        if (GLSMConfig.layerBlending) return addsWithoutCoverage(blend) ? GL11.GL_ZERO : GL11.GL_ONE;
        return GLSMConfig.hudCacheOverride ? GL11.GL_ONE : blend.getSrcAlpha();
    }
    private static int emittedDstAlpha(final BlendStateStack blend) {
        if (GLSMConfig.layerBlending) return addsWithoutCoverage(blend) ? GL11.GL_ONE : GL11.GL_ONE_MINUS_SRC_ALPHA;
        return GLSMConfig.hudCacheOverride ? GL11.GL_ONE_MINUS_SRC_ALPHA : blend.getDstAlpha();
    }

    // Apply/revert the override alpha factors; no-op on no flip. Re-issues the cached blend func.
    public static void setHudCacheOverride(final boolean engaged) {
        // Setting the same value twice returns here, so only an actual flip re-issues the blend
        // func.
        if (GLSMConfig.hudCacheOverride == engaged) return;
        GLSMConfig.hudCacheOverride = engaged;
        reissueBlendFunc();
    }

    // Apply/revert layer blending; no-op on no flip. Same re-issue as the override
    public static void setLayerBlending(final boolean engaged) {
        // As with the override flag, emittedSrcAlpha and emittedDstAlpha read this field on their
        // next call.
        if (GLSMConfig.layerBlending == engaged) return;
        GLSMConfig.layerBlending = engaged;
        reissueBlendFunc();
    }

    public static boolean isLayerBlending() {
        return GLSMConfig.layerBlending;
    }

    // Raw re-issue of the cached vanilla blend func with the current override alpha factors applied
    private static void reissueBlendFunc() {
        final BlendStateStack blend = GLStateManager.ctx().blendState;
        final DeferredBlendHandler bh = GLSMHooks.blendHandler;
        // While the handler holds its override, nothing is emitted. Marking the func unknown makes
        // a later tryBlendFuncSeparate emit even with unchanged factors.
        if (bh != null && bh.isOverrideHeld()) {
            blend.setFuncUnknownState();  // forces the next blend func call past the fast-path dedup
            return;
        }
        // Emitted first, then the unknown mark is cleared, because the backend now matches the
        // cache plus the current alpha substitution.
        issueBlendFunc(blend);
        blend.clearFuncUnknownState();
    }

    /**
     * Unlike most calls here, recording throws instead of storing the call. Both equations get the
     * same mode, and dedup needs both to match: after glBlendEquationSeparate(ADD, MAX),
     * glBlendEquation(ADD) still reaches the backend.
     */
    public static void glBlendEquation(int mode) {
        GLStateManager.rejectExitCapture();
        final GLContextState glCtx = GLStateManager.ctx();
        if (DisplayListManager.isRecording()) {
            throw DisplayListManager.unsupportedInList("glBlendEquation");
        }
        final boolean bypass = !GLStateManager.isCachingEnabled();
        if (bypass || glCtx.blendState.getEquationRgb() != mode || glCtx.blendState.getEquationAlpha() != mode) {
            GLStateManager.mod(glCtx.blendState);
            GLStateManager.beforeUncapturedStateChange();
            glCtx.blendState.setEquationRgb(mode);
            glCtx.blendState.setEquationAlpha(mode);
            BackendManager.RENDER_BACKEND.blendEquation(mode);
        }
    }

    /**
     * Same recording refusal and dedup as glBlendEquation, comparing each mode with its own cached
     * equation.
     */
    public static void glBlendEquationSeparate(int modeRGB, int modeAlpha) {
        GLStateManager.rejectExitCapture();
        final GLContextState glCtx = GLStateManager.ctx();
        if (DisplayListManager.isRecording()) {
            throw DisplayListManager.unsupportedInList("glBlendEquationSeparate");
        }
        final boolean bypass = !GLStateManager.isCachingEnabled();
        if (bypass || glCtx.blendState.getEquationRgb() != modeRGB || glCtx.blendState.getEquationAlpha() != modeAlpha) {
            GLStateManager.mod(glCtx.blendState);
            GLStateManager.beforeUncapturedStateChange();
            glCtx.blendState.setEquationRgb(modeRGB);
            glCtx.blendState.setEquationAlpha(modeAlpha);
            BackendManager.RENDER_BACKEND.blendEquationSeparate(modeRGB, modeAlpha);
        }
    }

    // Fast-path: always use GLStateManager.ctx()
    public static void tryBlendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        final GLContextState glCtx = GLStateManager.ctx();
        // Reported to exitCapture before the recording check, so even a COMPILE-only call is seen
        // there. glBlendColor instead calls rejectExitCapture.
        glCtx.exitCapture.writeBlend();
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordBlendFunc(srcRgb, dstRgb, srcAlpha, dstAlpha);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        // Every exit past this - locked-defer, fast-path skip, and emitted - reports the effective vanilla blend move
        final boolean snapshotted = snapshotVanillaBlendFunc();
        // If blend override is active, defer - just update tracked state for fast-path caching
        final DeferredBlendHandler bh = GLSMHooks.blendHandler;
        // The deferred factors go to the handler; the event check below still runs, since the
        // handler may change the effective state.
        if (bh != null && bh.isBlendLocked()) {
            GLStateManager.mod(glCtx.blendState);
            bh.deferBlendFunc(srcRgb, dstRgb, srcAlpha, dstAlpha);
            postVanillaBlendChangeIfMoved(snapshotted);
            return;
        }
        final boolean bypass = !GLStateManager.isCachingEnabled();
        // isFuncUnknown forces this branch after glBlendFuncSeparatei or a held-override reissue,
        // even when all four factors equal the cache.
        if (bypass || glCtx.blendState.getSrcRgb() != srcRgb || glCtx.blendState.getDstRgb() != dstRgb ||
                glCtx.blendState.getSrcAlpha() != srcAlpha || glCtx.blendState.getDstAlpha() != dstAlpha ||
                glCtx.blendState.isFuncUnknown()) {
            GLStateManager.mod(glCtx.blendState);
            // The cache is set before issueBlendFunc because issueBlendFunc reads the factors back
            // from the stack.
            glCtx.blendState.setAll(srcRgb, dstRgb, srcAlpha, dstAlpha);
            glCtx.blendState.clearFuncUnknownState();
            issueBlendFunc(glCtx.blendState);
            if (GLSMHooks.BLEND_FUNC_CHANGE.hasListeners()) {
                // The event object is shared and overwritten on each post, so listeners see one
                // reused instance.
                GLSMHooks.blendFuncChangeEvent.srcRgb = srcRgb;
                GLSMHooks.blendFuncChangeEvent.dstRgb = dstRgb;
                // Report the emitted alpha factors, which may differ from the caller's values
                GLSMHooks.blendFuncChangeEvent.srcAlpha = emittedSrcAlpha(glCtx.blendState);
                GLSMHooks.blendFuncChangeEvent.dstAlpha = emittedDstAlpha(glCtx.blendState);
                GLSMHooks.BLEND_FUNC_CHANGE.post(GLSMHooks.blendFuncChangeEvent);
            }
        }
        // Reached both when the factors were emitted and when the dedup skipped them.
        postVanillaBlendChangeIfMoved(snapshotted);
    }

    // Delegates to tryBlendFuncSeparate
    public static void glBlendFuncSeparate(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha) {
        tryBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha);
    }

    /**
     * Reports COLOR_MASK to exitCapture before recording, then records and, outside COMPILE,
     * applies it.
     */
    public static void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        final GLContextState glCtx = GLStateManager.ctx();
        glCtx.exitCapture.writeDepthColor(ExitStateCapture.COLOR_MASK);
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordColorMask(red, green, blue, alpha);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        // If depth/color override is active, defer - just update tracked state
        final DeferredDepthColorHandler dch = GLSMHooks.depthColorHandler;
        // Under the depth/color lock the mask is deferred to the handler and the backend is not
        // called here.
        if (dch != null && dch.isDepthColorLocked()) {
            GLStateManager.mod(glCtx.colorMask);
            dch.deferColorMask(red, green, blue, alpha);
            return;
        }
        final boolean bypass = !GLStateManager.isCachingEnabled();
        // Compares the stack's public fields directly against the requested channels.
        if (bypass || red != glCtx.colorMask.red || green != glCtx.colorMask.green ||
                blue != glCtx.colorMask.blue || alpha != glCtx.colorMask.alpha) {
            GLStateManager.mod(glCtx.colorMask);
            glCtx.colorMask.setAll(red, green, blue, alpha);
            BackendManager.RENDER_BACKEND.colorMask(red, green, blue, alpha);
        }
    }

    /**
     * Exits early on a cache hit; otherwise mod, the four setters and the backend call run in that
     * order.
     */
    public static void glClearColor(float red, float green, float blue, float alpha) {
        GLStateManager.rejectExitCapture();
        final GLContextState glCtx = GLStateManager.ctx();
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordClearColor(red, green, blue, alpha);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        final boolean bypass = !GLStateManager.isCachingEnabled();
        if (!bypass && red == glCtx.clearColor.getRed() && green == glCtx.clearColor.getGreen() &&
                blue == glCtx.clearColor.getBlue() && alpha == glCtx.clearColor.getAlpha()) {
            return;
        }

        GLStateManager.mod(glCtx.clearColor);
        glCtx.clearColor.setRed(red);
        glCtx.clearColor.setGreen(green);
        glCtx.clearColor.setBlue(blue);
        glCtx.clearColor.setAlpha(alpha);
        BackendManager.RENDER_BACKEND.clearColor(red, green, blue, alpha);
    }

    public static void glLogicOp(int opcode) {
        GLStateManager.rejectExitCapture();
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordLogicOp(opcode);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        // With caching off, unchanged is false, so beforeUncapturedStateChange runs on every call.
        final boolean unchanged = GLStateManager.isCachingEnabled() && GLStateManager.ctx().logicOpMode.getValue() == opcode;
        if (!unchanged) GLStateManager.beforeUncapturedStateChange();
        // The cache is written only while caching is enabled, and the backend call below happens
        // even when the opcode is unchanged.
        if (GLStateManager.isCachingEnabled()) {
            GLStateManager.mod(GLStateManager.ctx().logicOpMode).setValue(opcode);
        }
        BackendManager.RENDER_BACKEND.logicOp(opcode);
    }

    /**
     * Emits SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE, ZERO through the normal dedup. With layerBlending
     * on, the alpha pair becomes ONE, ONE_MINUS_SRC_ALPHA because dst_rgb is not ONE.
     */
    public static void defaultBlendFunc() {
        tryBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }

    /**
     * These getters return the current context's own stack objects, not filled copies like the
     * getEffective* readers.
     */
    public static BlendStateStack getBlendState() {
        return GLStateManager.ctx().blendState;
    }

    public static BooleanStateStack getBlendMode() {
        return GLStateManager.ctx().blendMode;
    }

    public static Color4Stack getClearColor() {
        return GLStateManager.ctx().clearColor;
    }

    public static ColorMaskStack getColorMask() {
        return GLStateManager.ctx().colorMask;
    }

    public static IntegerStateStack getLogicOpMode() {
        return GLStateManager.ctx().logicOpMode;
    }

    public static BooleanStateStack getColorLogicOpState() {
        return GLStateManager.ctx().colorLogicOpState;
    }

    public static BooleanStateStack getIndexLogicOpState() {
        return GLStateManager.ctx().indexLogicOpState;
    }
}
