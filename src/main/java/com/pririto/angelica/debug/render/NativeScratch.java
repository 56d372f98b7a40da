package com.pririto.angelica.debug.render;

import com.gtnewhorizon.gtnhlib.bytebuf.MemoryUtilities;

import java.nio.ByteBuffer;

/** Growth-only native scratch buffer. Not thread-safe; the caller serializes access. */
public final class NativeScratch {
    private final int initial;
    private ByteBuffer buffer;
    private long address;
    private int capacity;

    public NativeScratch(int initial) {
        this.initial = initial;
    }

    /** Base address of the buffer; changes whenever ensure() reallocates. */
    public long address() {
        return address;
    }

    /** Grow to at least {@code bytes} capacity by doubling (no-op when already there). A realloc may move the block. */
    public void ensure(int bytes) {
        if (bytes <= capacity) {
            return;
        }
        // Starts from at least 1 so doubling cannot stay at zero; initial 64 and bytes 200 grows
        // 64, 128, 256.
        int grown = Math.max(1, Math.max(initial, capacity));
        while (grown < bytes) grown <<= 1;
        // With a null buffer this allocates; contents up to the old capacity carry over.
        buffer = MemoryUtilities.memRealloc(buffer, grown);
        // Addresses obtained before this call may now point at freed memory.
        address = MemoryUtilities.memAddress0(buffer);
        capacity = buffer.capacity();
    }

    /** The buffer prepared for {@code bytes} writes from 0: position reset, limit set. */
    public ByteBuffer window(int bytes) {
        // Requires a prior ensure(bytes) of at least this size; limit beyond capacity throws.
        buffer.clear();
        buffer.limit(bytes);
        return buffer;
    }

    public void free() {
        // Afterwards the next ensure() allocates afresh from the initial size.
        MemoryUtilities.memFree(buffer);
        buffer = null;
        address = 0L;
        capacity = 0;
    }
}
