/*
 * Dispatches glEnable and glDisable by capability. Display-list recording sees the call first, and
 * in compile-only mode nothing else happens. Blend, scissor and cull go to their own handlers.
 * Texture targets and texgen resolve to the active unit's stack, and other capabilities are looked
 * up in a generic map; an unmapped one is forwarded untracked. Clip planes also maintain a bitmask
 * and a generation counter.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.stacks.BooleanStateStack;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;

/** glEnable / glDisable, dispatched to the tracked capability. */
public final class GLSMEnable {
    private GLSMEnable() {}

    public static void glEnable(int cap) {
        set(cap, true);
    }

    public static void glDisable(int cap) {
        set(cap, false);
    }

    private static void set(int cap, boolean enable) {
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            if (enable) DisplayListManager.recordEnable(cap);
            else DisplayListManager.recordDisable(cap);
            // COMPILE only records the call; any other recording mode also applies the change now.
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        final GLContextState ctx = GLStateManager.ctx();
        switch (cap) {
            case GL11.GL_BLEND -> {
                if (enable) GLSMBlend.enableBlend(ctx);
                else GLSMBlend.disableBlend(ctx);
                return;
            }
            case GL11.GL_SCISSOR_TEST -> {
                if (enable) GLSMRasterizer.enableScissorTest(ctx);
                else GLSMRasterizer.disableScissorTest(ctx);
                return;
            }
            case GL11.GL_CULL_FACE -> {
                if (enable) GLSMRasterizer.enableCull(ctx);
                else GLSMRasterizer.disableCull(ctx);
                return;
            }
            default -> { }
        }
        final BooleanStateStack stack = stack(ctx, cap);
        if (stack == null) {
            // Not tracked: straight to the backend, which no exit capture can replay.
            GLStateManager.rejectExitCapture();
            if (enable) BackendManager.RENDER_BACKEND.enable(cap);
            else BackendManager.RENDER_BACKEND.disable(cap);
            return;
        }
        if (enable) stack.enable();
        else stack.disable();
        final int plane = cap - GL11.GL_CLIP_PLANE0;
        if (plane >= 0 && plane < 8) {
            // Plane i sets or clears bit i: enabling GL_CLIP_PLANE2 on mask 0b001 gives 0b101.
            // Capabilities outside the eight planes fail the range check and leave the mask alone.
            final int mask = enable ? ctx.clipPlaneEnabledMask | 1 << plane : ctx.clipPlaneEnabledMask & ~(1 << plane);
            // The generation only bumps when the mask really changes, so repeating an enable
            // leaves it as it is.
            if (mask != ctx.clipPlaneEnabledMask) {
                ctx.clipPlaneEnabledMask = mask;
                ctx.clipPlaneGeneration++;
            }
        }
    }

    /** The stack tracking {@code cap}; texture target and texgen enables are those of the active unit. */
    static BooleanStateStack stack(GLContextState ctx, int cap) {
        // The unit is read at call time, so the active texture unit at the moment of the enable
        // decides which unit's stack changes.
        final int unit = ctx.activeTextureUnit.getValue();
        return switch (cap) {
            case GL11.GL_TEXTURE_2D -> ctx.textures.getTextureUnitStates(unit);
            case GL11.GL_TEXTURE_1D -> ctx.textures.getTexture1DStates(unit);
            case GL12.GL_TEXTURE_3D -> ctx.textures.getTexture3DStates(unit);
            case GL13.GL_TEXTURE_CUBE_MAP -> ctx.textures.getTextureCubeMapStates(unit);
            case GL11.GL_TEXTURE_GEN_S -> ctx.textures.getTexGenSStates(unit);
            case GL11.GL_TEXTURE_GEN_T -> ctx.textures.getTexGenTStates(unit);
            case GL11.GL_TEXTURE_GEN_R -> ctx.textures.getTexGenRStates(unit);
            case GL11.GL_TEXTURE_GEN_Q -> ctx.textures.getTexGenQStates(unit);
            // A null result means the capability is untracked, and set() then forwards it straight
            // to the backend.
            default -> ctx.capabilities.get(cap);
        };
    }
}
