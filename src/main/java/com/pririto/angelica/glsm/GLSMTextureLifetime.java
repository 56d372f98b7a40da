package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.profiling.Tracy;
import com.pririto.angelica.glsm.stacks.TextureBindingStack;
import com.pririto.angelica.glsm.states.ImageUnitBinding;
import com.pririto.angelica.glsm.texture.TextureInfoCache;
import com.pririto.angelica.glsm.texture.TextureTargets;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongMaps;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL46;

/**
 * Deferred texture deletion. A deleted texture is unbound everywhere, its storage is released after
 * {@link #RELEASE_DELAY_FRAMES} frames (or after its last framebuffer detach), and its name is deleted by
 * {@link #flushDeferredTextureDeletes}. Until then a bind with the same target rescues the name and resets its state.
 */
public final class GLSMTextureLifetime {
    private GLSMTextureLifetime() {}

    // fastutil Int2LongOpenHashMap: primitive-typed, no boxing on get/put/remove. Value = epoch-frame when deferred. defaultReturnValue(Long.MIN_VALUE) so missing-key returns a sentinel that's distinguishable from any real frame.
    private static final Int2LongOpenHashMap deferredDeleteTextures = new Int2LongOpenHashMap();
    private static final long DEFERRED_ABSENT = Long.MIN_VALUE;
    private static final long DEFERRED_ATTACHED = -1L; // still attached to a framebuffer: release is scheduled on the last detach
    private static final long DEFERRED_RELEASED = -2L; // storage freed, name kept aliasable for rescue
    private static final int RELEASE_DELAY_FRAMES = 3;
    private static long frameIndex;
    private static long nextReleaseFrame = Long.MAX_VALUE;

    // Only non-2D targets are stored; an absent key reads as GL_TEXTURE_2D.
    private static final Int2IntOpenHashMap non2DTextureTargets = new Int2IntOpenHashMap();
    // Number of framebuffer slots each texture is currently attached to.
    private static final Int2IntOpenHashMap textureFramebufferRefs = new Int2IntOpenHashMap();
    // Border color reset value (all zero).
    private static final FloatBuffer TRANSPARENT_BLACK = BufferUtils.createFloatBuffer(4);
    private static final Tracy.ZoneId Z_TEX_RELEASE_STORAGE = Tracy.zoneId("texReleaseStorage", 0x7A4E9E);
    private static final Tracy.ZoneId Z_TEX_RESCUE_RESET = Tracy.zoneId("texRescueReset", 0x7A4E9E);
    private static final Tracy.ZoneId Z_TEX_FLUSH_DELETES = Tracy.zoneId("texFlushDeletes", 0x7A4E9E);

    // Returned by claimForBind for a deferred texture bound under a different target; distinct from Long.MIN_VALUE (which is plain "not deferred-deleted").
    static final long BIND_REJECTED = 0x8000000000000001L;

    static {
        deferredDeleteTextures.defaultReturnValue(DEFERRED_ABSENT);
        non2DTextureTargets.defaultReturnValue(GL11.GL_TEXTURE_2D);
    }

    static void deferDeleteTexture(int id) {
        GLContextState glCtx = GLStateManager.ctx();
        if (id == 0) return;

        // Scrub every unit still referencing this texture.
        int savedUnit = glCtx.activeTextureUnit.getValue();
        int activeUnit = savedUnit;
        for (int i = 0; i <= glCtx.maxBoundTextureUnit; i++) {
            TextureBindingStack unitBindings = glCtx.textures.getTextureUnitBindings(i);
            boolean bound = unitBindings.getBinding() == id;
            boolean boundAsBuffer = unitBindings.getBufferBinding() == id;
            if (!bound && !boundAsBuffer) continue;

            if (i != activeUnit) {
                BackendManager.RENDER_BACKEND.activeTexture(GL13.GL_TEXTURE0 + i);
                activeUnit = i;
            }
            if (bound) {
                int unitTarget = unitBindings.getTarget();
                BackendManager.RENDER_BACKEND.bindTexture(unitTarget == 0 ? GL11.GL_TEXTURE_2D : unitTarget, 0);
            }
            if (boundAsBuffer) {
                BackendManager.RENDER_BACKEND.bindTexture(GL31.GL_TEXTURE_BUFFER, 0);
            }
        }

        // Unbind the texture from every image unit.
        for (int i = 0; i <= glCtx.maxBoundImageUnit; i++) {
            ImageUnitBinding image = glCtx.imageUnits.get(i);
            if (image != null && image.getTexture() == id) {
                // Unbinding an image unit passes texture 0; the remaining arguments only need to
                // be valid values for the call.
                BackendManager.RENDER_BACKEND.bindImageTexture(i, 0, 0, false, 0, GL15.GL_READ_WRITE, GL30.GL_R8);
            }
        }
        // Restore activeTextureUnit; skipping this leaves GL state diverged from the logical stack.
        if (activeUnit != savedUnit) BackendManager.RENDER_BACKEND.activeTexture(GL13.GL_TEXTURE0 + savedUnit);

        // The active unit may still hold the texture on its hidden 2D binding.
        TextureBindingStack savedBindings = glCtx.textures.getTextureUnitBindings(savedUnit);
        // When the active unit's current target is not 2D, the deleted texture can still sit in
        // its 2D binding, which the scrub loop above did not check.
        if (!is2D(savedBindings.getTarget()) && previous2D(savedBindings) == id) {
            restoreUnitAfter2DBind(savedBindings, id, id);
        }

        // Detach from the bound framebuffers; a texture still attached elsewhere waits for its last detach.
        boolean locked = GLStateManager.acquireDrawLock();
        try {
            detachFromFramebuffer(glCtx, GL30.GL_DRAW_FRAMEBUFFER, glCtx.drawFramebuffer, id);
            if (glCtx.readFramebuffer != glCtx.drawFramebuffer) {
                detachFromFramebuffer(glCtx, GL30.GL_READ_FRAMEBUFFER, glCtx.readFramebuffer, id);
            }

            // A positive count means some framebuffer outside the current read/draw pair still
            // holds the texture, so release waits for setFramebufferSlot to see the last detach.
            if (textureFramebufferRefs.get(id) > 0) {
                deferredDeleteTextures.put(id, DEFERRED_ATTACHED);
            } else {
                scheduleRelease(id);
            }
        } finally {
            if (locked) GLStateManager.releaseDrawLock();
        }
    }

    private static void scheduleRelease(int id) {
        deferredDeleteTextures.put(id, frameIndex);
        // nextReleaseFrame only moves earlier here; onFrameEnd recomputes it when it scans.
        nextReleaseFrame = Math.min(nextReleaseFrame, frameIndex + RELEASE_DELAY_FRAMES);
    }

    /**
     * Decides whether a bind of {@code texture} as {@code target} may proceed.
     *
     * <p><b>Return-value contract:</b></p>
     * <ul>
     *   <li>{@code Long.MIN_VALUE} ({@link #DEFERRED_ABSENT}) — not deferred-deleted; the target is recorded and the normal path proceeds.</li>
     *   <li>{@link #BIND_REJECTED} — deferred under a different target: caller must bypass rescue. The deferred entry is left intact.</li>
     *   <li>Any other long — same target: the deferred entry is removed and its state returned for {@link #finishRescue}.</li>
     * </ul>
     */
    static long claimForBind(int texture, int target) {
        if (texture == 0) return DEFERRED_ABSENT;
        boolean locked = GLStateManager.acquireDrawLock();
        try {
            // Fast-path: skip the hash lookup entirely when the map is empty.
            long state = deferredDeleteTextures.isEmpty() ? DEFERRED_ABSENT : deferredDeleteTextures.get(texture);
            if (state == DEFERRED_ABSENT) {
                recordTarget(texture, target);
                return DEFERRED_ABSENT;
            }
            // A deferred name rebound under another target is refused rather than rescued, because
            // its recorded storage and parameters belong to the old target; the entry stays
            // deferred.
            if (non2DTextureTargets.get(texture) != target) return BIND_REJECTED;
            // remove returns the stored state: a frame number (storage still live),
            // DEFERRED_ATTACHED or DEFERRED_RELEASED, which finishRescue uses to decide whether
            // storage must still be dropped.
            return deferredDeleteTextures.remove(texture); // Caller calls finishRescue with this state after the bind.
        } finally {
            if (locked) GLStateManager.releaseDrawLock();
        }
    }

    /**
     * Resets a rescued texture; does nothing when {@code state} is {@link #DEFERRED_ABSENT}.
     */
    static void finishRescue(int target, int texture, long state) {
        if (state == DEFERRED_ABSENT) return;
        resetRescuedTexture(target, texture, state);
    }

    /**
     * Pure lookup — the recorded target of the texture, {@code GL_TEXTURE_2D} when none was recorded.
     */
    static int targetOf(int texture) {
        return non2DTextureTargets.get(texture);
    }

    static boolean isDeferredDelete(int texture) {
        if (texture == 0 || deferredDeleteTextures.isEmpty()) return false;
        boolean locked = GLStateManager.acquireDrawLock();
        try {
            return deferredDeleteTextures.containsKey(texture);
        } finally {
            if (locked) GLStateManager.releaseDrawLock();
        }
    }

    public static void onFrameEnd() {
        frameIndex++;
        // Nothing is released before the splash screen has completed.
        if (!GLStateManager.splashComplete || frameIndex < nextReleaseFrame) return;
        // Release storage of every deferred handle whose RELEASE_DELAY_FRAMES elapsed; recompute nextReleaseFrame from the survivors.
        nextReleaseFrame = Long.MAX_VALUE;
        for (Int2LongMap.Entry entry : Int2LongMaps.fastIterable(deferredDeleteTextures)) {
            long since = entry.getLongValue();
            // Negative states are skipped and do not feed nextReleaseFrame; an attached texture
            // only re-enters the schedule through scheduleRelease on its last detach.
            if (since < 0) continue; // ATTACHED (-1) or already-RELEASED (-2, awaiting flushDeferredTextureDeletes)
            // With RELEASE_DELAY_FRAMES = 3, a texture deferred at frame 10 is released when
            // onFrameEnd advances frameIndex to 13.
            if (frameIndex - since >= RELEASE_DELAY_FRAMES) {
                int id = entry.getIntKey();
                int target = non2DTextureTargets.get(id);
                // Targets other than 2D and buffer keep their storage until the name is deleted;
                // they are still marked released.
                if (target == GL11.GL_TEXTURE_2D) releaseStorage2D(id);
                else if (target == GL31.GL_TEXTURE_BUFFER) releaseStorageBuffer(id);
                entry.setValue(DEFERRED_RELEASED);
            } else {
                // nextReleaseFrame is rebuilt from the survivors only, so a later frame with
                // nothing due returns early without walking the map.
                nextReleaseFrame = Math.min(nextReleaseFrame, since + RELEASE_DELAY_FRAMES);
            }
        }
    }

    /** Number of deferred textures whose storage has not been released yet. */
    public static int deferredTexturesAwaitingRelease() {
        int count = 0;
        for (long v : deferredDeleteTextures.values()) if (v != DEFERRED_RELEASED) count++;
        return count;
    }

    private static void releaseStorage2D(int id) {
        if (Tracy.ENABLED) Tracy.beginZone(Z_TEX_RELEASE_STORAGE);
        try {
        GLContextState glCtx = GLStateManager.ctx();
        TextureBindingStack unit = glCtx.textures.getTextureUnitBindings(GLSMTextures.getActiveTextureUnit());
        // previous2D is read before the bind, because afterwards the driver's 2D binding is the
        // texture being released.
        int previous2D = previous2D(unit);
        BackendManager.RENDER_BACKEND.bindTexture(GL11.GL_TEXTURE_2D, id);
        // The release only runs if the driver really bound the name, so a stale or already deleted
        // name never has another texture's storage re-specified.
        if (bindTook(GL11.GL_TEXTURE_2D, id)) releaseBoundStorage2D();
        // Passing id as the deleted name makes the restore bind 0 instead of the freed texture if
        // it was the previous 2D binding.
        restoreUnitAfter2DBind(unit, id, previous2D);
        } finally { if (Tracy.ENABLED) Tracy.endZone(); }
    }

    private static void releaseStorageBuffer(int id) {
        if (Tracy.ENABLED) Tracy.beginZone(Z_TEX_RELEASE_STORAGE);
        try {
        GLContextState glCtx = GLStateManager.ctx();
        TextureBindingStack unit = glCtx.textures.getTextureUnitBindings(GLSMTextures.getActiveTextureUnit());
        BackendManager.RENDER_BACKEND.bindTexture(GL31.GL_TEXTURE_BUFFER, id);
        if (bindTook(GL31.GL_TEXTURE_BUFFER, id)) BackendManager.RENDER_BACKEND.texBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_R32UI, 0);
        // The buffer binding is restored from the tracked unit state, so the GL state matches the
        // logical stack again.
        BackendManager.RENDER_BACKEND.bindTexture(GL31.GL_TEXTURE_BUFFER, unit.getBufferBinding());
        } finally { if (Tracy.ENABLED) Tracy.endZone(); }
    }

    private static void restoreUnitAfter2DBind(TextureBindingStack unit, int deleted, int previous2D) {
        BackendManager.RENDER_BACKEND.bindTexture(GL11.GL_TEXTURE_2D, previous2D == deleted ? 0 : previous2D);
        int target = unit.getTarget();
        if (is2D(target)) return;
        BackendManager.RENDER_BACKEND.bindTexture(target, unit.getBinding() == deleted ? 0 : unit.getBinding());
    }

    static boolean is2D(int target) { return target == 0 || target == GL11.GL_TEXTURE_2D; }

    private static int previous2D(TextureBindingStack unit) {
        return is2D(unit.getTarget()) ? unit.getBinding() : BackendManager.RENDER_BACKEND.getInteger(GL11.GL_TEXTURE_BINDING_2D);
    }

    /** Only non-2D targets are stored; an absent entry means GL_TEXTURE_2D. */
    static void recordTarget(int texture, int target) {
        if (target != GL11.GL_TEXTURE_2D) non2DTextureTargets.put(texture, target);
    }

    /** Frees the bound 2D texture's mip levels by re-specifying them empty; immutable-format textures are left alone. */
    private static void releaseBoundStorage2D() {
        // Immutable storage cannot be re-specified with texImage2D, so such textures keep their
        // storage until the name is deleted.
        if (RenderSystem.supportsTextureStorage() && BackendManager.RENDER_BACKEND.getTexParameteri(GL11.GL_TEXTURE_2D, GL42.GL_TEXTURE_IMMUTABLE_FORMAT) != 0) return;
        int size = Math.max(BackendManager.RENDER_BACKEND.getTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH), BackendManager.RENDER_BACKEND.getTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT));
        // Mip count from the larger base dimension: a 1024x256 texture gives size 1024, bit length
        // 11, so levels 0 to 10 are emptied. A 0x0 texture still clears level 0.
        int levels = Math.max(1, 32 - Integer.numberOfLeadingZeros(size));
        // Drop the user PIXEL_UNPACK_BUFFER binding so texImage2D(data=0) doesn't reinterpret it as a pixel pointer.
        GLSMBuffers.suspendPixelUnpackBuffer();
        for (int level = 0; level < levels; level++) {
            BackendManager.RENDER_BACKEND.texImage2D(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA8, 0, 0, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null);
        }
        // The unpack buffer is restored after the loop so later uploads see the caller's binding.
        GLSMBuffers.restorePixelUnpackBuffer();
    }

    /** True if the driver reports {@code texture} as bound to {@code target}. */
    private static boolean bindTook(int target, int texture) {
        return BackendManager.RENDER_BACKEND.getInteger(TextureTargets.bindingQuery(target)) == texture;
    }

    /** Resets a rescued texture's parameters to GL defaults, first dropping storage that was not yet released. */
    private static void resetRescuedTexture(int target, int texture, long state) {
        if (Tracy.ENABLED) Tracy.beginZone(Z_TEX_RESCUE_RESET);
        try {
        // If the bind did not take, nothing is touched, so parameters are never written onto
        // whatever texture the driver actually has bound.
        if (!bindTook(target, texture)) return;
        if (target == GL11.GL_TEXTURE_2D) {
            // state >= 0 means the storage was not released yet; DEFERRED_RELEASED and
            // DEFERRED_ATTACHED are negative.
            if (state >= 0) releaseBoundStorage2D();
        }
        if (target == GL31.GL_TEXTURE_BUFFER) {
            if (state >= 0) BackendManager.RENDER_BACKEND.texBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_R32UI, 0);
        }
        // These targets take no sampler parameters, so the reset stops after the storage step.
        if (target == GL31.GL_TEXTURE_BUFFER || target == GL32.GL_TEXTURE_2D_MULTISAMPLE || target == GL32.GL_TEXTURE_2D_MULTISAMPLE_ARRAY) return;
        boolean rectangle = target == GL31.GL_TEXTURE_RECTANGLE;
        // Rectangle textures allow neither REPEAT wrapping nor mipmap filters, so they get
        // CLAMP_TO_EDGE and LINEAR and no MAX_LEVEL.
        int wrap = rectangle ? GL12.GL_CLAMP_TO_EDGE : GL11.GL_REPEAT;
        BackendManager.RENDER_BACKEND.texParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, rectangle ? GL11.GL_LINEAR : GL11.GL_NEAREST_MIPMAP_LINEAR);
        BackendManager.RENDER_BACKEND.texParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        BackendManager.RENDER_BACKEND.texParameteri(target, GL11.GL_TEXTURE_WRAP_S, wrap);
        BackendManager.RENDER_BACKEND.texParameteri(target, GL11.GL_TEXTURE_WRAP_T, wrap);
        BackendManager.RENDER_BACKEND.texParameteri(target, GL12.GL_TEXTURE_WRAP_R, wrap);
        BackendManager.RENDER_BACKEND.texParameteri(target, GL12.GL_TEXTURE_BASE_LEVEL, 0);
        if (!rectangle) BackendManager.RENDER_BACKEND.texParameteri(target, GL12.GL_TEXTURE_MAX_LEVEL, 1000);
        BackendManager.RENDER_BACKEND.texParameterf(target, GL12.GL_TEXTURE_MIN_LOD, -1000.0f);
        BackendManager.RENDER_BACKEND.texParameterf(target, GL12.GL_TEXTURE_MAX_LOD, 1000.0f);
        BackendManager.RENDER_BACKEND.texParameteri(target, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        BackendManager.RENDER_BACKEND.texParameteri(target, GL14.GL_TEXTURE_COMPARE_FUNC, GL11.GL_LEQUAL);
        BackendManager.RENDER_BACKEND.texParameteri(target, GL33.GL_TEXTURE_SWIZZLE_R, GL11.GL_RED);
        BackendManager.RENDER_BACKEND.texParameteri(target, GL33.GL_TEXTURE_SWIZZLE_G, GL11.GL_GREEN);
        BackendManager.RENDER_BACKEND.texParameteri(target, GL33.GL_TEXTURE_SWIZZLE_B, GL11.GL_BLUE);
        BackendManager.RENDER_BACKEND.texParameteri(target, GL33.GL_TEXTURE_SWIZZLE_A, GL11.GL_ALPHA);
        // Border color and the LOD-bias parameter are not set on GLES.
        if (!RenderSystem.isGLES()) {
            BackendManager.RENDER_BACKEND.texParameterf(target, GL14.GL_TEXTURE_LOD_BIAS, 0.0f);
            BackendManager.RENDER_BACKEND.texParameterfv(target, GL11.GL_TEXTURE_BORDER_COLOR, TRANSPARENT_BLACK);
        }
        if (RenderSystem.supportsStencilTexturing()) BackendManager.RENDER_BACKEND.texParameteri(target, GL43.GL_DEPTH_STENCIL_TEXTURE_MODE, GL11.GL_DEPTH_COMPONENT);
        if (BackendManager.RENDER_BACKEND.isAnisotropicSupported()) BackendManager.RENDER_BACKEND.texParameterf(target, GL46.GL_TEXTURE_MAX_ANISOTROPY, 1.0f);
        } finally { if (Tracy.ENABLED) Tracy.endZone(); }
    }

    /** Deletes the names of all deferred textures that are not still attached to a framebuffer. */
    static void flushDeferredTextureDeletes() {
        if (!GLStateManager.splashComplete || deferredDeleteTextures.isEmpty()) return;
        if (Tracy.ENABLED) Tracy.beginZone(Z_TEX_FLUSH_DELETES);
        try {
        GLContextState primary = GLStateManager.primaryContext();
        GLContextState[] drawables = GLStateManager.drawableContextStates;
        ObjectIterator<Int2LongMap.Entry> iterator = Int2LongMaps.fastIterator(deferredDeleteTextures);
        while (iterator.hasNext()) {
            Int2LongMap.Entry entry = iterator.next();
            // Attached textures keep their name; their storage was never released, and deleting
            // the name would leave framebuffers pointing at it.
            if (entry.getLongValue() == DEFERRED_ATTACHED) continue;
            int id = entry.getIntKey();
            // The entry is removed through the iterator before the GL delete, so the map is never
            // changed under an active fast iterator.
            iterator.remove();
            BackendManager.RENDER_BACKEND.deleteTextures(id);
            non2DTextureTargets.remove(id);
            GLSMTextures.clearTextureBindings(primary, id);
            // Cached bindings of the deleted name are cleared in the primary and in every drawable
            // context, not only the current one.
            for (GLContextState drawable : drawables) GLSMTextures.clearTextureBindings(drawable, id);
        }
        } finally { if (Tracy.ENABLED) Tracy.endZone(); }
    }

    private static final int DEPTH_SLOT = 16;
    private static final int STENCIL_SLOT = 17;
    private static final int FRAMEBUFFER_SLOTS = 18;

    // Slot index of an attachment point; -1 for attachments that are not tracked.
    private static int attachmentSlot(int attachment) {
        return switch (attachment) {
            case GL30.GL_DEPTH_ATTACHMENT -> DEPTH_SLOT;
            case GL30.GL_STENCIL_ATTACHMENT -> STENCIL_SLOT;
            // Color attachments 0 to 15 map to slots 0 to 15, depth to 16 and stencil to 17,
            // giving FRAMEBUFFER_SLOTS = 18.
            default -> (attachment >= GL30.GL_COLOR_ATTACHMENT0 && attachment <= GL30.GL_COLOR_ATTACHMENT15) ? attachment - GL30.GL_COLOR_ATTACHMENT0 : -1;
        };
    }
    private static int slotAttachment(int slot) { return switch (slot) { case DEPTH_SLOT -> GL30.GL_DEPTH_ATTACHMENT; case STENCIL_SLOT -> GL30.GL_STENCIL_ATTACHMENT; default -> GL30.GL_COLOR_ATTACHMENT0 + slot; }; }

    /**
     * Pre-condition for attaching a texture to the framebuffer bound at {@code target}: returns false when the texture is
     * awaiting deletion; otherwise records the attachment and returns true.
     */
    static boolean beginAttach(int target, int attachment, int texture) {
        GLContextState glCtx = GLStateManager.ctx();
        return beginAttach(glCtx, target == GL30.GL_READ_FRAMEBUFFER ? glCtx.readFramebuffer : glCtx.drawFramebuffer, attachment, texture);
    }

    /**
     * Same as above but against an explicit framebuffer id.
     */
    static boolean beginAttach(GLContextState glCtx, int framebuffer, int attachment, int texture) {
        // A texture awaiting deletion must not be attached, since attaching would hold a name that
        // is about to be freed.
        if (isDeferredDelete(texture)) return false;
        // An attached texture can be rendered into outside of texture uploads.
        TextureInfoCache.INSTANCE.onWrittenOutsideUploads(texture);
        trackFramebufferAttachment(glCtx, framebuffer, attachment, texture);
        return true;
    }

    /**
     * Records {@code texture} in the attachment slot of {@code framebuffer}; depth-stencil fills both the depth and the stencil slot.
     */
    static void trackFramebufferAttachment(GLContextState glCtx, int framebuffer, int attachment, int texture) {
        // The default framebuffer has no tracked attachments.
        if (framebuffer == 0) return;
        if (attachment == GL30.GL_DEPTH_STENCIL_ATTACHMENT) {
            trackFramebufferAttachment(glCtx, framebuffer, GL30.GL_DEPTH_ATTACHMENT, texture);
            trackFramebufferAttachment(glCtx, framebuffer, GL30.GL_STENCIL_ATTACHMENT, texture);
            return;
        }
        int slot = attachmentSlot(attachment);
        if (slot < 0) return;
        // Read-or-create the per-FB slot row; treat an absent row as all-zero so a detach doesn't allocate one.
        int[] slots = glCtx.framebufferTextures.get(framebuffer);
        if (slots == null) {
            // Clearing a slot on a framebuffer that has no row is already a no-op, so no row is
            // created.
            if (texture == 0) return;
            slots = new int[FRAMEBUFFER_SLOTS];
            glCtx.framebufferTextures.put(framebuffer, slots);
        }
        setFramebufferSlot(slots, slot, texture);
    }

    /**
     * Keeps {@code slots[slot]} and {@code textureFramebufferRefs} in sync. When a deferred-deleted texture loses its last
     * attachment, its storage release is scheduled.
     */
    static void setFramebufferSlot(int[] slots, int slot, int texture) {
        int previous = slots[slot];
        if (previous == texture) return;
        slots[slot] = texture;
        boolean locked = GLStateManager.acquireDrawLock();
        try {
            if (texture != 0) textureFramebufferRefs.addTo(texture, 1);
            // addTo returns the old count; an old count of 1 means this was the last attachment,
            // so the key is removed rather than left at zero.
            if (previous != 0 && textureFramebufferRefs.addTo(previous, -1) == 1) {
                textureFramebufferRefs.remove(previous);
                // Only DEFERRED_ATTACHED entries are moved onto the frame schedule; a live
                // texture's last detach changes nothing else.
                if (deferredDeleteTextures.get(previous) == DEFERRED_ATTACHED) scheduleRelease(previous);
            }
        } finally {
            if (locked) GLStateManager.releaseDrawLock();
        }
    }

    private static void detachFromFramebuffer(GLContextState glCtx, int target, int framebuffer, int texture) {
        int[] slots = glCtx.framebufferTextures.get(framebuffer);
        if (slots == null) return;
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != texture) continue;
            // Each tracked slot is detached with GL_TEXTURE_2D and name 0, and then the tracking
            // is updated so the ref count drops.
            BackendManager.RENDER_BACKEND.framebufferTexture2D(target, slotAttachment(slot), GL11.GL_TEXTURE_2D, 0, 0);
            setFramebufferSlot(slots, slot, 0);
        }
    }
}
