/*
 * Routes buffer-object and sync-fence calls to the render backend and keeps a per-context record
 * of four bindings, so redundant binds can be skipped and deletions clear stale records.
 * glBindBuffer updates the record before it forwards the call. glDeleteBuffers zeroes any record
 * that names the deleted id. The suspend/restore pairs unbind the pack or unpack target on the
 * driver around client-memory transfers, while the record keeps the application's value. Data
 * upload, mapping and fence calls pass straight through.
 */
package com.pririto.angelica.glsm;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryUtil;

import static com.pririto.angelica.glsm.backend.BackendManager.RENDER_BACKEND;

/**
 * Buffer objects and sync fences. The array, element, pixel-pack and pixel-unpack bindings are
 * tracked on the context; the other targets pass through.
 */
public final class GLSMBuffers {
    private GLSMBuffers() {}

    public static int getBoundVBO() { return GLStateManager.ctx().boundVBO; }

    /** The buffer bound at {@code index} of GL_UNIFORM_BUFFER or GL_SHADER_STORAGE_BUFFER. */
    public static int getIndexedBufferBinding(int target, int index) {
        // Any target other than GL_UNIFORM_BUFFER is queried as a shader storage binding, and the
        // answer comes from the backend, not from the tracked context.
        return RENDER_BACKEND.getIntegerIndexed(target == GL31.GL_UNIFORM_BUFFER ? GL31.GL_UNIFORM_BUFFER_BINDING : GL43.GL_SHADER_STORAGE_BUFFER_BINDING, index);
    }

    public static void glBindBuffer(int target, int buffer) {
        final GLContextState ctx = GLStateManager.ctx();
        // Redundant binds are skipped only when caching is on; with caching off, every call
        // reaches the backend even when the record already matches.
        final boolean caching = GLStateManager.isCachingEnabled();
        switch (target) {
            case GL15.GL_ARRAY_BUFFER -> {
                if (caching && ctx.boundVBO == buffer) return;
                ctx.boundVBO = buffer;
            }
            case GL15.GL_ELEMENT_ARRAY_BUFFER -> {
                // The element binding is recorded in ctx.vaos, matching GL, where it belongs to
                // the bound vertex array object.
                if (caching && ctx.vaos.boundEBO == buffer) return;
                ctx.vaos.boundEBO = buffer;
            }
            case GL21.GL_PIXEL_PACK_BUFFER -> {
                if (caching && ctx.boundPixelPackBuffer == buffer) return;
                ctx.boundPixelPackBuffer = buffer;
            }
            case GL21.GL_PIXEL_UNPACK_BUFFER -> {
                if (caching && ctx.boundPixelUnpackBuffer == buffer) return;
                ctx.boundPixelUnpackBuffer = buffer;
            }
            // Untracked targets such as uniform or storage buffers are never skipped and always
            // reach the backend.
            default -> {}
        }
        RENDER_BACKEND.bindBuffer(target, buffer);
    }

    public static int glGenBuffers() { return RENDER_BACKEND.genBuffers(); }

    /** GL unbinds a deleted buffer from the current context's bindings; the tracked ones follow. */
    public static void glDeleteBuffers(int buffer) {
        // Deleting id 0 is ignored by GL; returning early also keeps the tracked zeros from being
        // compared against it.
        if (buffer == 0) return;
        RENDER_BACKEND.deleteBuffers(buffer);
        final GLContextState ctx = GLStateManager.ctx();
        // Only the current context's records are cleared; another context's record of the same id
        // is left as it is.
        if (ctx.boundVBO == buffer) ctx.boundVBO = 0;
        if (ctx.vaos.boundEBO == buffer) ctx.vaos.boundEBO = 0;
        if (ctx.boundPixelPackBuffer == buffer) ctx.boundPixelPackBuffer = 0;
        if (ctx.boundPixelUnpackBuffer == buffer) ctx.boundPixelUnpackBuffer = 0;
    }

    public static void glBufferData(int target, long size, int usage) { RENDER_BACKEND.bufferData(target, size, usage); }
    public static void glBufferData(int target, ByteBuffer data, int usage) { RENDER_BACKEND.bufferData(target, data, usage); }
    public static void glBufferSubData(int target, long offset, ByteBuffer data) { RENDER_BACKEND.bufferSubData(target, offset, data); }

    /** The mapped range as a buffer, null when the map failed. */
    public static ByteBuffer glMapBufferRange(int target, long offset, long length, int access) {
        final long address = RENDER_BACKEND.mapBufferRange(target, offset, length, access);
        // The returned buffer is a view over driver memory at the mapped address, so it must not
        // be used after glUnmapBuffer on the same target.
        return address == 0 ? null : MemoryUtil.memByteBuffer(address, (int) length);
    }

    /** The mapped range's address, 0 when the map failed. */
    public static long glMapBufferRangeAddress(int target, long offset, long length, int access) {
        // Lets callers write through the raw address without creating a ByteBuffer view; 0 again
        // signals failure.
        return RENDER_BACKEND.mapBufferRange(target, offset, length, access);
    }

    public static boolean glUnmapBuffer(int target) { return RENDER_BACKEND.unmapBuffer(target); }

    /** Lifts the pixel-pack buffer on the driver only, so a read goes to client memory; the tracked binding stays. */
    public static void suspendPixelPackBuffer() {
        // The driver is touched only when something is recorded, so suspending with nothing bound
        // costs no call.
        if (GLStateManager.ctx().boundPixelPackBuffer != 0) RENDER_BACKEND.bindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
    }

    /**
     * Rebinds from the record, so pairing this with suspendPixelPackBuffer returns the driver to
     * the application's binding; with 0 recorded there is nothing to restore.
     */
    public static void restorePixelPackBuffer() {
        final int buffer = GLStateManager.ctx().boundPixelPackBuffer;
        if (buffer != 0) RENDER_BACKEND.bindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffer);
    }

    public static void suspendPixelUnpackBuffer() {
        if (GLStateManager.ctx().boundPixelUnpackBuffer != 0) RENDER_BACKEND.bindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
    }

    /**
     * Mirrors restorePixelPackBuffer for the unpack target and must follow
     * suspendPixelUnpackBuffer.
     */
    public static void restorePixelUnpackBuffer() {
        final int buffer = GLStateManager.ctx().boundPixelUnpackBuffer;
        if (buffer != 0) RENDER_BACKEND.bindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, buffer);
    }

    /**
     * Fence handles are opaque longs from the backend; each one is released through glDeleteSync.
     */
    public static long glFenceSync(int condition, int flags) { return RENDER_BACKEND.fenceSync(condition, flags); }
    public static int glClientWaitSync(long sync, int flags, long timeout) { return RENDER_BACKEND.clientWaitSync(sync, flags, timeout); }
    public static void glDeleteSync(long sync) { RENDER_BACKEND.deleteSync(sync); }
}
