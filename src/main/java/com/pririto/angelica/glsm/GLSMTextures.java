package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.stacks.TextureBindingStack;
import com.pririto.angelica.glsm.states.PixelStoreState;
import com.pririto.angelica.glsm.texture.TextureInfoCache;
import com.pririto.angelica.rendering.tesr.EntityTextureAtlas;
import com.pririto.angelica.glsm.texture.TextureTargets;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL31;

import static com.pririto.angelica.glsm.backend.BackendManager.RENDER_BACKEND;

/** Texture units, bindings, uploads and parameters; deletes go through {@link GLSMTextureLifetime}. */
public final class GLSMTextures {
    private GLSMTextures() {}

    public static GLContextState.Textures getTextures() { return GLStateManager.ctx().textures; }

    /** 0-based index of the active texture unit. */
    public static int getActiveTextureUnit() { return GLStateManager.ctx().activeTextureUnit.getValue(); }

    public static int getActiveTextureUnitForServerState() { return getActiveTextureUnit(); }

    /** The texture bound to GL_TEXTURE_2D of the active unit. */
    public static int getBoundTextureForServerState() { return getBoundTextureForServerState(getActiveTextureUnit()); }

    public static int getBoundTextureForServerState(int unit) {
        final TextureBindingStack b = getTextures().getTextureUnitBindings(unit);
        if (GLSMTextureLifetime.is2D(b.getTarget())) return b.getBinding();
        // The unit's last bind was another target; its 2D binding is the driver's.
        final int active = getActiveTextureUnit();
        if (unit != active) RENDER_BACKEND.activeTexture(GL13.GL_TEXTURE0 + unit);
        final int bound = RENDER_BACKEND.getInteger(GL11.GL_TEXTURE_BINDING_2D);
        if (unit != active) RENDER_BACKEND.activeTexture(GL13.GL_TEXTURE0 + active);
        return bound;
    }

    public static int getBoundBufferTexture() { return getTextures().getTextureUnitBindings(getActiveTextureUnit()).getBufferBinding(); }

    public static void glActiveTexture(int texture) {
        final GLContextState ctx = GLStateManager.ctx();
        final int unit = texture - GL13.GL_TEXTURE0;
        ctx.exitCapture.write(ExitStateCapture.ACTIVE_UNIT);
        if (GLStateManager.isCachingEnabled() && ctx.activeTextureUnit.getValue() == unit) return;
        GLStateManager.mod(ctx.activeTextureUnit).setValue(unit);
        RENDER_BACKEND.activeTexture(texture);
    }

    /** Selects the unit client texcoord arrays go to; tracked only, the arrays live on generic attributes. */
    public static void glClientActiveTexture(int texture) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.write(ExitStateCapture.CLIENT_ACTIVE_UNIT);
        ctx.clientActiveTextureUnit = texture - GL13.GL_TEXTURE0;
    }

    public static void enableTexture() { GLSMEnable.glEnable(GL11.GL_TEXTURE_2D); }
    public static void disableTexture() { GLSMEnable.glDisable(GL11.GL_TEXTURE_2D); }

    public static int glGenTextures() { return RENDER_BACKEND.genTextures(); }

    /**
     * A name awaiting deferred deletion is rescued by a bind under its old target (storage and
     * parameters reset), refused under another one.
     */
    public static void glBindTexture(int target, int texture) {
        final GLContextState ctx = GLStateManager.ctx();
        final int unit = ctx.activeTextureUnit.getValue();
        final TextureBindingStack b = ctx.textures.getTextureUnitBindings(unit);
        ctx.exitCapture.write(ExitStateCapture.TEXTURE_BINDING);
        final boolean buffer = target == GL31.GL_TEXTURE_BUFFER;
        if (GLStateManager.isCachingEnabled() && (buffer ? b.getBufferBinding() == texture : b.getBinding() == texture && b.getTarget() == target)) return;
        final long state = GLSMTextureLifetime.claimForBind(texture, target);
        if (state == GLSMTextureLifetime.BIND_REJECTED) {
            GLStateManager.warnOnce("bind-deleted-" + texture, "Texture " + texture + " awaits deletion under another target; bind ignored");
            return;
        }
        GLStateManager.mod(b);
        if (buffer) {
            b.setBufferBinding(texture);
            GLSMAttribStack.trackBufferTextureUnit(ctx, unit, texture);
        } else {
            b.setBinding(target, texture);
        }
        if (texture != 0 && unit > ctx.maxBoundTextureUnit) ctx.maxBoundTextureUnit = unit;
        RENDER_BACKEND.bindTexture(target, texture);
        TextureInfoCache.INSTANCE.onBind(texture, target);
        GLSMTextureLifetime.finishRescue(target, texture, state);
    }

    /** Deletion is deferred: the name is unbound everywhere now, its storage freed some frames later. */
    public static void glDeleteTextures(int texture) {
        GLStateManager.rejectExitCapture();
        if (texture == 0) return;
        TextureInfoCache.INSTANCE.onDelete(texture);
        // The entity atlas lets go of the copy of a deleted texture.
        EntityTextureAtlas.INSTANCE.onTextureDeleted(texture);
        GLSMTextureLifetime.deferDeleteTexture(texture);
        // GL reverts every unit holding the name to texture 0.
        clearTextureBindings(GLStateManager.ctx(), texture);
    }

    /** Forgets {@code texture} in every unit binding of {@code ctx}. */
    static void clearTextureBindings(GLContextState ctx, int texture) {
        for (int i = 0; i <= ctx.maxBoundTextureUnit; i++) {
            final TextureBindingStack b = ctx.textures.getTextureUnitBindings(i);
            if (b.getBinding() == texture) b.setBinding(b.getTarget(), 0);
            if (b.getBufferBinding() == texture) {
                b.setBufferBinding(0);
                GLSMAttribStack.trackBufferTextureUnit(ctx, i, 0);
            }
        }
    }

    /** The texture bound to {@code target} on the active unit. */
    private static int bound(int target) {
        final TextureBindingStack b = getTextures().getTextureUnitBindings(getActiveTextureUnit());
        if (target == GL31.GL_TEXTURE_BUFFER) return b.getBufferBinding();
        return b.getTarget() == target || b.getTarget() == 0 && target == GL11.GL_TEXTURE_2D ? b.getBinding()
            : RENDER_BACKEND.getInteger(TextureTargets.bindingQuery(target));
    }

    public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels) {
        GLStateManager.rejectExitCapture();
        RENDER_BACKEND.texImage2D(target, level, internalformat, width, height, border, format, remapPixelTypeForGLES(format, type), pixels);
        if (target == GL11.GL_TEXTURE_2D) TextureInfoCache.INSTANCE.onTexImage(bound(target), level, internalformat, width, height);
    }

    public static void glTexParameteri(int target, int pname, int param) {
        GLStateManager.rejectExitCapture();
        RENDER_BACKEND.texParameteri(target, pname, param);
        TextureInfoCache.INSTANCE.onTexParameter(bound(target), pname, param);
    }

    /** Sets the driver's pack parameters to {@code state}, leaving the tracked ones, for an internal read. */
    public static void forcePixelPackState(PixelStoreState state) {
        PixelStoreState.applyDiff(GLStateManager.ctx().pixelPackState, state, true);
    }

    /** Undoes {@link #forcePixelPackState}: the driver gets the tracked pack parameters back. */
    public static void restorePixelPackState(PixelStoreState forced) {
        PixelStoreState.applyDiff(forced, GLStateManager.ctx().pixelPackState, true);
    }

    /** GLES has no GL_UNSIGNED_INT_8_8_8_8_REV; on little-endian it reads the same bytes as GL_UNSIGNED_BYTE. */
    static int remapPixelTypeForGLES(int format, int type) {
        return RenderSystem.isGLES() && type == GL12.GL_UNSIGNED_INT_8_8_8_8_REV ? GL11.GL_UNSIGNED_BYTE : type;
    }
}
