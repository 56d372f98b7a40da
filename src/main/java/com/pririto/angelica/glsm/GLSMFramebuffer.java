/*
 * Static entry points for framebuffer, renderbuffer, draw/read-buffer, clear, read-pixels and blit
 * calls, each forwarded to BackendManager.RENDER_BACKEND. The class keeps the draw and read
 * framebuffer bindings and the draw-buffer value cached in the current GLContextState. Most calls
 * first pass GLStateManager.rejectExitCapture. The draw-buffer and clear calls also go through
 * DisplayListManager, which records them and returns early in COMPILE mode. Texture attachments
 * pass GLSMTextureLifetime.beginAttach, which can veto the backend call. A change to the draw
 * framebuffer bumps a generation counter, and a one-shot gate times the first main-thread clear of
 * the default framebuffer.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.backend.ScreenCapture;
import com.pririto.angelica.glsm.stacks.IntegerStateStack;
import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Not instantiable: all state lives in statics or in the GLContextState returned by
 * GLStateManager.ctx().
 */
public final class GLSMFramebuffer {
    private GLSMFramebuffer() {
    }

    // Cached default draw buffer for FBO 0 (GL_BACK until read back from GL)
    public static int DEFAULT_DRAW_BUFFER = GL11.GL_BACK;

    /**
     * Asks the active backend whether glCheckFramebufferStatus results are worth acting on;
     * nothing is cached here.
     */
    public static boolean framebufferCompletenessIsMeaningful() { return BackendManager.RENDER_BACKEND.framebufferCompletenessIsMeaningful(); }

    /**
     * Returns the depth bit count, or the stencil bit count when stencil is true, for the draw
     * framebuffer recorded in glCtx rather than the one the driver reports as bound. The default
     * framebuffer (0) is queried through the GL_DEPTH / GL_STENCIL attachment names. An FBO is
     * queried through its attachment point.
     */
    static int drawFramebufferBits(GLContextState glCtx, final boolean stencil) {
        final int sizePname = stencil ? ARBFramebufferObject.GL_FRAMEBUFFER_ATTACHMENT_STENCIL_SIZE : ARBFramebufferObject.GL_FRAMEBUFFER_ATTACHMENT_DEPTH_SIZE;
        if (glCtx.drawFramebuffer == 0) {
            // Default framebuffer: query its depth / stencil buffer directly
            return BackendManager.RENDER_BACKEND.getFramebufferAttachmentParameteri(ARBFramebufferObject.GL_DRAW_FRAMEBUFFER,
                stencil ? GL11.GL_STENCIL : GL11.GL_DEPTH, sizePname);
        }
        // For a bound FBO the matching attachment point is used, and its object type is checked
        // first. An empty slot therefore yields 0 instead of a size query on nothing.
        final int attachment = stencil ? GL30.GL_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT;
        // Nothing attached means no bits
        if (BackendManager.RENDER_BACKEND.getFramebufferAttachmentParameteri(ARBFramebufferObject.GL_DRAW_FRAMEBUFFER, attachment,
            ARBFramebufferObject.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == GL11.GL_NONE) {
            return 0;
        }
        return BackendManager.RENDER_BACKEND.getFramebufferAttachmentParameteri(ARBFramebufferObject.GL_DRAW_FRAMEBUFFER, attachment, sizePname);
    }

    // First-clear gate: once armed, the next clear of the default framebuffer on the main thread is timed
    // and the blocked time is reported to the backend.
    private static boolean firstClearPending;
    /**
     * Running total of nanoseconds spent in timed first clears. It grows across every armed clear
     * until takeFirstClearBlockNanos reads and resets it.
     */
    private static long firstClearBlockNanos;

    // Caches the default framebuffer's draw buffer.
    static void queryDefaultDrawBuffer() {
        // Overwrites the shared static with whatever the backend reports for GL_DRAW_BUFFER on the
        // current context. This replaces the GL_BACK starting value.
        DEFAULT_DRAW_BUFFER = BackendManager.RENDER_BACKEND.getInteger(GL11.GL_DRAW_BUFFER);
    }

    /**
     * Consumed by the next glClear that runs on the main thread with draw framebuffer 0. Arming
     * again before that clear still times only one clear.
     */
    static void armFirstClear() { firstClearPending = true; }

    public static void glDrawBuffer(final int mode) {
        GLStateManager.rejectExitCapture();
        // In a recording mode other than COMPILE the call is both recorded and executed; in
        // COMPILE it is only recorded.
        final DisplayListManager.RecordMode recordMode = DisplayListManager.getRecordMode();
        if (recordMode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordDrawBuffer(mode);
            if (recordMode == DisplayListManager.RecordMode.COMPILE) return;
        }

        // With caching on, an unchanged mode skips the pre-change hook. The backend drawBuffer
        // call below still runs either way.
        if (!GLStateManager.isCachingEnabled() || GLStateManager.ctx().drawBuffer.getValue() != mode) {
            GLStateManager.beforeUncapturedStateChange();
        }

        if (GLStateManager.isCachingEnabled()) {
            // The cached value is written only when caching is enabled, so getDrawBuffer()
            // reflects this call only in that case.
            GLStateManager.mod(GLStateManager.ctx().drawBuffer).setValue(mode);
        }
        BackendManager.RENDER_BACKEND.drawBuffer(mode);
    }

    public static void glClear(final int mask) {
        // Clears are skipped while DepthEcho replays, unless a display list is being recorded.
        if (DepthEcho.replaying() && !DisplayListManager.isRecording()) return;
        // The replay check above runs before rejectExitCapture, so a skipped clear never reaches
        // that check or the recorder.
        GLStateManager.rejectExitCapture();
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordClear(mask);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }

        // rasterizerDiscard makes rasterization a no-op, so a clear has no effect.
        if (GLStateManager.ctx().rasterizerDiscard.isEnabled()) return;

        // Selection and feedback modes never write the framebuffer.
        if (FeedbackManager.getRenderMode() != GL11.GL_RENDER) return;

        // All three conditions must hold. For example, an armed clear issued while an FBO is bound
        // is not timed and leaves the flag armed for a later clear of framebuffer 0.
        if (firstClearPending && Thread.currentThread() == GLStateManager.MainThread && getDrawFramebuffer() == 0) {
            firstClearPending = false;
            // The flag is cleared before the clear, so only this one call is measured. Example: s
            // = 1000 and e = 4000 adds 3000 to the total and calls recordGate(3000, 4000).
            final long s = System.nanoTime();
            BackendManager.RENDER_BACKEND.clear(mask);
            final long e = System.nanoTime();
            // A zero elapsed reading adds nothing and is not reported to the backend.
            if (e - s > 0) {
                firstClearBlockNanos += e - s;
                BackendManager.RENDER_BACKEND.recordGate(e - s, e);
            }
            // Returns here so the timed clear is not issued a second time by the line below.
            return;
        }
        BackendManager.RENDER_BACKEND.clear(mask);
    }

    /**
     * Hands back the accumulated total and zeroes it, so each measured nanosecond is reported to
     * only one caller.
     */
    public static long takeFirstClearBlockNanos() {
        long v = firstClearBlockNanos;
        firstClearBlockNanos = 0;
        return v;
    }

    public static void glReadPixels(final int x, final int y, final int width, final int height, final int format, int type, final ByteBuffer pixels) {
        GLStateManager.rejectExitCapture();
        // The pixel type is passed through the GLES remap before the read. Any bound pixel-pack
        // buffer is suspended for the read and restored afterwards, so the data goes to the client
        // ByteBuffer.
        type = GLSMTextures.remapPixelTypeForGLES(format, type);
        GLSMBuffers.suspendPixelPackBuffer();
        BackendManager.RENDER_BACKEND.readPixels(x, y, width, height, format, type, pixels);
        GLSMBuffers.restorePixelPackBuffer();
    }

    public static void glReadPixels(final int x, final int y, final int width, final int height, final int format, int type, final FloatBuffer pixels) {
        GLStateManager.rejectExitCapture();
        // Same sequence as the ByteBuffer overload, for float destinations.
        type = GLSMTextures.remapPixelTypeForGLES(format, type);
        GLSMBuffers.suspendPixelPackBuffer();
        BackendManager.RENDER_BACKEND.readPixels(x, y, width, height, format, type, pixels);
        GLSMBuffers.restorePixelPackBuffer();
    }

    public static void glReadPixels(final int x, final int y, final int width, final int height, final int format, int type, final IntBuffer pixels) {
        GLStateManager.rejectExitCapture();
        // Same sequence as the ByteBuffer overload, for int destinations.
        type = GLSMTextures.remapPixelTypeForGLES(format, type);
        GLSMBuffers.suspendPixelPackBuffer();
        BackendManager.RENDER_BACKEND.readPixels(x, y, width, height, format, type, pixels);
        GLSMBuffers.restorePixelPackBuffer();
    }

    public static void glReadBuffer(final int mode) {
        GLStateManager.rejectExitCapture();
        // Has no display-list form, so calling it while recording throws instead of silently
        // executing. The read buffer is not cached here.
        if (DisplayListManager.isRecording()) throw DisplayListManager.unsupportedInList("glReadBuffer");
        BackendManager.RENDER_BACKEND.readBuffer(mode);
    }

    /**
     * Unlike glDrawBuffer, this skips rejectExitCapture, always runs the pre-change hook and
     * leaves the cached drawBuffer untouched.
     */
    public static void glDrawBuffers(final int buffer) {
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordDrawBuffers(1, buffer);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        GLStateManager.beforeUncapturedStateChange();
        BackendManager.RENDER_BACKEND.drawBuffers(buffer);
    }

    public static void glDrawBuffers(final IntBuffer bufs) {
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            // Records bufs.remaining() entries, so the buffer's position and limit decide which
            // draw buffers are stored.
            DisplayListManager.recordDrawBuffers(bufs.remaining(), bufs);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        GLStateManager.beforeUncapturedStateChange();
        BackendManager.RENDER_BACKEND.drawBuffers(bufs);
    }

    public static boolean glIsFramebuffer(final int framebuffer) {
        GLStateManager.rejectExitCapture();
        return BackendManager.RENDER_BACKEND.isFramebuffer(framebuffer);
    }

    public static boolean glIsRenderbuffer(final int renderbuffer) {
        GLStateManager.rejectExitCapture();
        return BackendManager.RENDER_BACKEND.isRenderbuffer(renderbuffer);
    }

    /**
     * Keeps the cached bindings in step with the backend. The backend call is skipped only when
     * the cache already matches the requested target.
     */
    public static void glBindFramebuffer(final int target, final int framebuffer) {
        GLStateManager.rejectExitCapture();
        final GLContextState glCtx = GLStateManager.ctx();
        if (target == GL30.GL_FRAMEBUFFER) {
            // GL_FRAMEBUFFER returns early only if both draw and read already match. Example: with
            // draw = 5 and read = 7, binding 5 leaves the generation alone, sets read to 5 and
            // still calls the backend.
            if (glCtx.drawFramebuffer == framebuffer && glCtx.readFramebuffer == framebuffer) return;
            // Bump the generation only when the draw framebuffer actually changes
            if (glCtx.drawFramebuffer != framebuffer) glCtx.drawFramebufferGeneration++;
            glCtx.drawFramebuffer = framebuffer;
            glCtx.readFramebuffer = framebuffer;
        } else if (target == ARBFramebufferObject.GL_DRAW_FRAMEBUFFER) {
            if (glCtx.drawFramebuffer == framebuffer) return;
            glCtx.drawFramebufferGeneration++;
            glCtx.drawFramebuffer = framebuffer;
        } else if (target == ARBFramebufferObject.GL_READ_FRAMEBUFFER) {
            if (glCtx.readFramebuffer == framebuffer) return;
            glCtx.readFramebuffer = framebuffer;
        }
        // Reached for any target. An unrecognized target leaves the cache unchanged but is still
        // forwarded.
        BackendManager.RENDER_BACKEND.bindFramebuffer(target, framebuffer);
    }

    public static void glDeleteFramebuffers(final int framebuffer) {
        GLStateManager.rejectExitCapture();
        final GLContextState glCtx = GLStateManager.ctx();
        // Deleting a bound framebuffer drops that binding back to 0 in the cache, bumping the
        // generation when the draw binding changes.
        if (glCtx.drawFramebuffer == framebuffer) {
            glCtx.drawFramebuffer = 0;
            glCtx.drawFramebufferGeneration++;
        }
        if (glCtx.readFramebuffer == framebuffer) {
            glCtx.readFramebuffer = 0;
        }
        // Drops the texture-slot record kept for this framebuffer. Each slot is set to 0 through
        // GLSMTextureLifetime so its attachment tracking is released.
        final int[] slots = glCtx.framebufferTextures.remove(framebuffer);
        if (slots != null) {
            for (int slot = 0; slot < slots.length; slot++) {
                GLSMTextureLifetime.setFramebufferSlot(slots, slot, 0);
            }
        }
        BackendManager.RENDER_BACKEND.deleteFramebuffers(framebuffer);
    }

    public static void glDeleteFramebuffers(final IntBuffer framebuffers) {
        // Uses absolute get(i) from position to limit, so the caller's buffer position is left
        // unchanged.
        for (int i = framebuffers.position(); i < framebuffers.limit(); i++) {
            glDeleteFramebuffers(framebuffers.get(i));
        }
    }

    public static void glDeleteFramebuffers(final int[] framebuffers) {
        for (int v : framebuffers) {
            glDeleteFramebuffers(v);
        }
    }

    /**
     * Only requires a current context; exit capture is not checked for generation.
     */
    public static int glGenFramebuffers() {
        GLStateManager.requireContext("glGenFramebuffers");
        return BackendManager.RENDER_BACKEND.genFramebuffers();
    }

    public static int glCheckFramebufferStatus(final int target) {
        GLStateManager.rejectExitCapture();
        return BackendManager.RENDER_BACKEND.checkFramebufferStatus(target);
    }

    public static int glGetFramebufferAttachmentParameteri(final int target, final int attachment, final int pname) {
        GLStateManager.rejectExitCapture();
        return BackendManager.RENDER_BACKEND.getFramebufferAttachmentParameteri(target, attachment, pname);
    }

    public static void glFramebufferTexture2D(final int target, final int attachment, final int textarget, final int texture, final int level) {
        GLStateManager.rejectExitCapture();
        // When beginAttach returns false the backend attach is skipped entirely. The same gate
        // precedes each texture-attach variant below.
        if (!GLSMTextureLifetime.beginAttach(target, attachment, texture)) return;
        BackendManager.RENDER_BACKEND.framebufferTexture2D(target, attachment, textarget, texture, level);
    }

    public static void glFramebufferTexture1D(final int target, final int attachment, final int textarget, final int texture, final int level) {
        GLStateManager.rejectExitCapture();
        if (!GLSMTextureLifetime.beginAttach(target, attachment, texture)) return;
        BackendManager.RENDER_BACKEND.framebufferTexture1D(target, attachment, textarget, texture, level);
    }

    public static void glFramebufferTexture3D(final int target, final int attachment, final int textarget, final int texture, final int level, final int zoffset) {
        GLStateManager.rejectExitCapture();
        if (!GLSMTextureLifetime.beginAttach(target, attachment, texture)) return;
        BackendManager.RENDER_BACKEND.framebufferTexture3D(target, attachment, textarget, texture, level, zoffset);
    }

    public static void glFramebufferTextureLayer(final int target, final int attachment, final int texture, final int level, final int layer) {
        GLStateManager.rejectExitCapture();
        if (!GLSMTextureLifetime.beginAttach(target, attachment, texture)) return;
        BackendManager.RENDER_BACKEND.framebufferTextureLayer(target, attachment, texture, level, layer);
    }

    // glFramebufferTexture is GL32.glFramebufferTexture()
    public static void glFramebufferTexture(final int target, final int attachment, final int texture, final int level) {
        GLStateManager.rejectExitCapture();
        if (!GLSMTextureLifetime.beginAttach(target, attachment, texture)) return;
        BackendManager.RENDER_BACKEND.framebufferTexture(target, attachment, texture, level);
    }

    public static void glFramebufferTextureFace(final int target, final int attachment, final int texture, final int level, final int face) {
        // The face value is passed as the textarget of a 2D attach.
        glFramebufferTexture2D(target, attachment, face, texture, level);
    }

    // DSA variant: tracks the attachment on the named framebuffer without binding it.
    public static void glNamedFramebufferTexture(final int framebuffer, final int attachment, final int texture, final int level) {
        GLStateManager.rejectExitCapture();
        if (!GLSMTextureLifetime.beginAttach(GLStateManager.ctx(), framebuffer, attachment, texture)) return;
        BackendManager.RENDER_BACKEND.namedFramebufferTexture(framebuffer, attachment, texture, level);
    }

    /**
     * Rebinds GL_DRAW_FRAMEBUFFER in both the cache and the backend and returns the previous
     * binding for the caller to restore. It does not bump drawFramebufferGeneration and skips the
     * no-change check in glBindFramebuffer.
     */
    private static int swapDrawFramebuffer(final int framebuffer) {
        final GLContextState glCtx = GLStateManager.ctx();
        final int prev = glCtx.drawFramebuffer;
        glCtx.drawFramebuffer = framebuffer;
        BackendManager.RENDER_BACKEND.bindFramebuffer(ARBFramebufferObject.GL_DRAW_FRAMEBUFFER, framebuffer);
        return prev;
    }

    public static void glNamedFramebufferTextureLayer(final int framebuffer, final int attachment, final int texture, final int level, final int layer) {
        // The named variants are emulated with a swap, the non-named call, and a swap back. While
        // the wrapped call runs, the cached draw binding is the named framebuffer, and the
        // previous binding is restored afterwards.
        final int prev = swapDrawFramebuffer(framebuffer);
        glFramebufferTextureLayer(ARBFramebufferObject.GL_DRAW_FRAMEBUFFER, attachment, texture, level, layer);
        swapDrawFramebuffer(prev);
    }

    public static void glNamedFramebufferRenderbuffer(final int framebuffer, final int attachment, final int renderbuffertarget, final int renderbuffer) {
        final int prev = swapDrawFramebuffer(framebuffer);
        glFramebufferRenderbuffer(ARBFramebufferObject.GL_DRAW_FRAMEBUFFER, attachment, renderbuffertarget, renderbuffer);
        swapDrawFramebuffer(prev);
    }

    public static void glNamedFramebufferTexture1DEXT(final int framebuffer, final int attachment, final int textarget, final int texture, final int level) {
        final int prev = swapDrawFramebuffer(framebuffer);
        glFramebufferTexture1D(ARBFramebufferObject.GL_DRAW_FRAMEBUFFER, attachment, textarget, texture, level);
        swapDrawFramebuffer(prev);
    }

    public static void glNamedFramebufferTexture2DEXT(final int framebuffer, final int attachment, final int textarget, final int texture, final int level) {
        final int prev = swapDrawFramebuffer(framebuffer);
        glFramebufferTexture2D(ARBFramebufferObject.GL_DRAW_FRAMEBUFFER, attachment, textarget, texture, level);
        swapDrawFramebuffer(prev);
    }

    public static void glNamedFramebufferTexture3DEXT(final int framebuffer, final int attachment, final int textarget, final int texture, final int level, final int zoffset) {
        final int prev = swapDrawFramebuffer(framebuffer);
        glFramebufferTexture3D(ARBFramebufferObject.GL_DRAW_FRAMEBUFFER, attachment, textarget, texture, level, zoffset);
        swapDrawFramebuffer(prev);
    }

    public static void glNamedFramebufferTextureEXT(final int framebuffer, final int attachment, final int texture, final int level) {
        final int prev = swapDrawFramebuffer(framebuffer);
        glFramebufferTexture(ARBFramebufferObject.GL_DRAW_FRAMEBUFFER, attachment, texture, level);
        swapDrawFramebuffer(prev);
    }

    public static void glNamedFramebufferTextureFaceEXT(final int framebuffer, final int attachment, final int texture, final int level, final int face) {
        // Forwards the face value as the textarget of the 2D EXT emulation.
        glNamedFramebufferTexture2DEXT(framebuffer, attachment, face, texture, level);
    }

    // Attaches a 2D texture to the current read framebuffer, skipping textures pending deletion.
    public static void attachTextureForReading(final int attachment, final int texture) {
        if (GLSMTextureLifetime.isDeferredDelete(texture)) return;
        final GLContextState glCtx = GLStateManager.ctx();
        GLSMTextureLifetime.trackFramebufferAttachment(glCtx, glCtx.readFramebuffer, attachment, texture);
        BackendManager.RENDER_BACKEND.framebufferTexture2D(ARBFramebufferObject.GL_READ_FRAMEBUFFER, attachment, GL11.GL_TEXTURE_2D, texture, 0);
    }

    public static int glGenRenderbuffers() {
        GLStateManager.requireContext("glGenRenderbuffers");
        return BackendManager.RENDER_BACKEND.genRenderbuffers();
    }

    public static void glDeleteRenderbuffers(final int renderbuffer) {
        // Renderbuffer names, bindings and storage are not cached; these calls only check exit
        // capture and forward.
        GLStateManager.rejectExitCapture();
        BackendManager.RENDER_BACKEND.deleteRenderbuffers(renderbuffer);
    }

    public static void glBindRenderbuffer(final int target, final int renderbuffer) {
        GLStateManager.rejectExitCapture();
        BackendManager.RENDER_BACKEND.bindRenderbuffer(target, renderbuffer);
    }

    public static void glRenderbufferStorage(final int target, final int internalformat, final int width, final int height) {
        GLStateManager.rejectExitCapture();
        BackendManager.RENDER_BACKEND.renderbufferStorage(target, internalformat, width, height);
    }

    public static void glRenderbufferStorageMultisample(final int target, final int samples, final int internalformat, final int width, final int height) {
        GLStateManager.rejectExitCapture();
        BackendManager.RENDER_BACKEND.renderbufferStorageMultisample(target, samples, internalformat, width, height);
    }

    public static void glFramebufferRenderbuffer(final int target, final int attachment, final int renderbuffertarget, final int renderbuffer) {
        GLStateManager.rejectExitCapture();
        // Reports texture 0 for this attachment point to the lifetime tracker. The result is
        // ignored, so the renderbuffer attach always proceeds.
        GLSMTextureLifetime.beginAttach(target, attachment, 0);
        BackendManager.RENDER_BACKEND.framebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
    }

    public static void glBlitFramebuffer(final int srcX0, final int srcY0, final int srcX1, final int srcY1, final int dstX0, final int dstY0, final int dstX1, final int dstY1, final int mask, final int filter) {
        // Same replay gating as glClear.
        if (DepthEcho.replaying() && !DisplayListManager.isRecording()) return;
        GLStateManager.rejectExitCapture();
        BackendManager.RENDER_BACKEND.blitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter);
    }

    /**
     * Unconditionally true; no capability is queried.
     */
    public static boolean isFramebufferEnabled() {
        return true;
    }

    /**
     * Unlike the buffer overloads, this one leaves any bound pixel-pack buffer in place while
     * reading to the long address or offset.
     */
    public static void glReadPixels(final int x, final int y, final int width, final int height, final int format, int type, final long pixels) {
        GLStateManager.rejectExitCapture();
        type = GLSMTextures.remapPixelTypeForGLES(format, type);
        BackendManager.RENDER_BACKEND.readPixels(x, y, width, height, format, type, pixels);
    }

    public static ScreenCapture createScreenCapture(final int width, final int height) {
        GLStateManager.rejectExitCapture();
        // Builds a backend-specific ScreenCapture of the given size after the exit-capture check.
        return BackendManager.RENDER_BACKEND.createScreenCapture(width, height);
    }

    // Incremented whenever the draw framebuffer binding changes.
    public static int getDrawFramebufferGeneration() { return GLStateManager.ctx().drawFramebufferGeneration; }

    /**
     * Returns the cached draw-buffer stack itself, not a copy.
     */
    public static IntegerStateStack getDrawBuffer() { return GLStateManager.ctx().drawBuffer; }
    /**
     * These read the cached bindings maintained above rather than querying the backend.
     */
    public static int getDrawFramebuffer() { return GLStateManager.ctx().drawFramebuffer; }
    public static int getReadFramebuffer() { return GLStateManager.ctx().readFramebuffer; }
}
