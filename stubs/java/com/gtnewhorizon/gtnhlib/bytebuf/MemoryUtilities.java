// Stand-in for GTNHLib's MemoryUtilities: native memory helpers, delegating to LWJGL's MemoryUtil.
package com.gtnewhorizon.gtnhlib.bytebuf;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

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

    public static void memPutByte(long address, byte value) {
        MemoryUtil.memPutByte(address, value);
    }

    public static void memCopy(long src, long dst, long bytes) {
        MemoryUtil.memCopy(src, dst, bytes);
    }

    public static void memPutInt(long address, int value) {
        MemoryUtil.memPutInt(address, value);
    }

    public static long memAddress(ByteBuffer buffer) {
        return MemoryUtil.memAddress(buffer);
    }

    public static ByteBuffer memByteBuffer(long address, int capacity) {
        return MemoryUtil.memByteBuffer(address, capacity);
    }

    public static ByteBuffer memByteBuffer(FloatBuffer buffer) {
        return MemoryUtil.memByteBuffer(buffer);
    }

    public static ByteBuffer memByteBuffer(DoubleBuffer buffer) {
        return MemoryUtil.memByteBuffer(buffer);
    }

    public static ByteBuffer memByteBuffer(IntBuffer buffer) {
        return MemoryUtil.memByteBuffer(buffer);
    }

    public static ByteBuffer memByteBuffer(ShortBuffer buffer) {
        return MemoryUtil.memByteBuffer(buffer);
    }

    public static ByteBuffer memSlice(ByteBuffer buffer, int offset, int capacity) {
        return MemoryUtil.memSlice(buffer, offset, capacity);
    }
}
