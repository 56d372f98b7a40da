package com.pririto.angelica.glsm.backend;

import com.pririto.angelica.glsm.GLSMBuffers;
import org.lwjgl.opengl.GL32;

/**
 * Ring of asynchronous framebuffer captures, each guarded by a GPU fence.
 */
public abstract class ScreenCapture {
    public static final int RING = 5;
    private final int width;
    private final int height;
    private final long[] tags = new long[RING];
    private final long[] syncs = new long[RING];
    private int head;
    private int tail;
    private long mapped;
    /** Set by {@link #delete()}; no further captures are queued afterwards. */
    private boolean deleted;

    protected ScreenCapture(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("capture size " + width + "x" + height);
        this.width = width;
        this.height = height;
    }

    public final int width() { return width; }
    public final int height() { return height; }
    public final boolean idle() { return head == tail; }

    /**
     * Queue a capture into the next ring slot. Returns false if the ring is full, the capture
     * could not be started or no fence could be created; the slot is then not queued.
     */
    public final boolean begin(int srcFramebuffer, int srcWidth, int srcHeight, long tag) {
        // head and tail only grow and their difference is the number of queued captures; RING
        // outstanding means the ring is full.
        if (deleted || head - tail == RING || srcWidth <= 0 || srcHeight <= 0) return false;
        // Slot index is the counter modulo RING, e.g. head 7 maps to slot 2.
        final int slot = head % RING;
        if (!start(slot, srcFramebuffer, srcWidth, srcHeight)) return false;
        final long sync = GLSMBuffers.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        // On fence failure start() has already run but head is not advanced, so the slot is reused
        // by the next begin().
        if (sync == 0) return false;
        syncs[slot] = sync;
        tags[slot] = tag;
        head++;
        return true;
    }

    /** Return true when a completed capture is exposed via {@link #address()}. */
    public final boolean poll() {
        // While a capture is mapped its slot is still at tail, so polling again would advance past
        // it; release() must come first.
        if (mapped != 0) throw new IllegalStateException("poll() before release() of the previous capture");
        while (tail != head) {
            final int slot = tail % RING;
            final int status = GLSMBuffers.glClientWaitSync(syncs[slot], 0, 0L);
            // A fence that is not yet signalled stops the scan so captures are always handed out
            // in queue order.
            if (status == GL32.GL_TIMEOUT_EXPIRED) return false;
            dropSync(slot);
            // A failed wait or a failed map discards the slot and moves on to the next queued
            // capture.
            if (status != GL32.GL_WAIT_FAILED) {
                mapped = map(slot);
                if (mapped != 0) return true;
            }
            tail++;
        }
        return false;
    }

    public final long address() {
        if (mapped == 0) throw new IllegalStateException("no polled capture");
        return mapped;
    }

    public final long tag() {
        if (mapped == 0) throw new IllegalStateException("no polled capture");
        return tags[tail % RING];
    }

    public final void release() {
        if (mapped == 0) throw new IllegalStateException("no polled capture");
        mapped = 0;
        // mapped is cleared first so the state shows nothing exposed even if unmap throws.
        unmap(tail % RING);
        tail++;
    }

    public final void delete() {
        if (deleted) return;
        // Unmap before deleting slots so no slot is deleted while mapped.
        if (mapped != 0) release();
        deleted = true;
        for (int slot = 0; slot < RING; slot++) {
            dropSync(slot);
            deleteSlot(slot);
        }
        tail = 0;
        head = 0;
    }

    private void dropSync(int slot) {
        if (syncs[slot] == 0) return;
        GLSMBuffers.glDeleteSync(syncs[slot]);
        syncs[slot] = 0;
    }

    protected abstract boolean start(int slot, int srcFramebuffer, int srcWidth, int srcHeight);

    /** Map the slot's finished capture and return its address; 0 on failure. */
    protected abstract long map(int slot);

    protected abstract void unmap(int slot);

    protected abstract void deleteSlot(int slot);
}
