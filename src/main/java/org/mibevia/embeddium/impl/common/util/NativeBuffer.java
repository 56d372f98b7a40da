/*
 * Wraps one zero-filled off-heap ByteBuffer obtained from LWJGL's MemoryUtil.
 */
package org.mibevia.embeddium.impl.common.util;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/** Off-heap memory of a fixed size, freed explicitly. */
public final class NativeBuffer {
    private ByteBuffer buffer;

    public NativeBuffer(int size) {
        // memCalloc zeroes the memory.
        this.buffer = MemoryUtil.memCalloc(size);
    }

    public ByteBuffer getDirectBuffer() {
        return this.buffer;
    }

    public void free() {
        // After free the field is null, so getDirectBuffer returns null.
        MemoryUtil.memFree(this.buffer);
        this.buffer = null;
    }
}
