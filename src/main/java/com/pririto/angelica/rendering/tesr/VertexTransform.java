package com.pririto.angelica.rendering.tesr;

import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormat;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormatElement;

import org.lwjgl.system.MemoryUtil;

/**
 * Converts vertices of any tessellator format into the canonical layout, 8 ints per vertex: position (3 floats),
 * texture UV (2 floats), colour (RGBA bytes), normal (XYZ signed bytes), lightmap (two shorts). Missing elements
 * read as white, no normal and no light.
 */
final class VertexTransform {
    static final int INTS_PER_VERTEX = 8;

    private VertexTransform() {}

    /** Copies {@code vertexCount} vertices at {@code address} out into a new array; the memory is not kept. */
    static int[] decode(long address, VertexFormat format, int vertexCount, int drawMode) {
        final int[] out = new int[vertexCount * INTS_PER_VERTEX];
        final int stride = format.getVertexSize();
        for (int v = 0; v < vertexCount; v++) {
            final int o = v * INTS_PER_VERTEX;
            out[o + 5] = -1;
            long at = address + (long) v * stride;
            for (VertexFormatElement e : format.elementsArray) {
                switch (e.getUsage()) {
                    case POSITION -> {
                        for (int i = 0; i < 3; i++) out[o + i] = MemoryUtil.memGetInt(at + 4L * i);
                    }
                    case PRIMARY_UV -> {
                        out[o + 3] = MemoryUtil.memGetInt(at);
                        out[o + 4] = MemoryUtil.memGetInt(at + 4);
                    }
                    case COLOR -> out[o + 5] = MemoryUtil.memGetInt(at);
                    case NORMAL -> out[o + 6] = MemoryUtil.memGetInt(at) & 0xFFFFFF;
                    case SECONDARY_UV -> out[o + 7] = MemoryUtil.memGetInt(at);
                    default -> { }
                }
                at += e.getByteSize();
            }
        }
        return out;
    }
}
