// Stand-in for GTNHLib's MemoryUtilities: native memory helpers, delegating to LWJGL's MemoryUtil.
package com.gtnewhorizon.gtnhlib.bytebuf;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

public final class MemoryUtilities {

    private MemoryUtilities() {}

    public static ByteBuffer memAlloc(int size) {
        return MemoryUtil.memAlloc(size);
    }

    public static ByteBuffer memRealloc(ByteBuffer buffer, int size) {
        return MemoryUtil.memRealloc(buffer, size);
    }

    public static void memFree(ByteBuffer buffer) {
        MemoryUtil.memFree(buffer);
    }

    public static long memAddress0(ByteBuffer buffer) {
        return MemoryUtil.memAddress0(buffer);
    }

    public static void memPutFloat(long address, float value) {
        MemoryUtil.memPutFloat(address, value);
    }

    public static void memPutInt(long address, int value) {
        MemoryUtil.memPutInt(address, value);
    }
}
