package com.pririto.angelica.glsm.streaming;

import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormat;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormatElement;

import java.util.Arrays;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/**
 * Expands line segments into two triangles each, for drawing wide lines in screen space (the debug_lines vertex
 * shader). Each of a segment's six corners is its source vertex followed by the position of the segment's other
 * endpoint; the corners take the endpoints A, A, B, A, B, B, the shader picking each corner's side from its index.
 */
public final class LineQuads {
    private static final int[] CORNER_IS_B = {0, 0, 1, 0, 1, 1};
    /** Position leads every vertex format: three floats. */
    private static final int POSITION_BYTES = 12;

    private LineQuads() {}

    /** The source format followed by the other endpoint, three floats on the NORMAL usage. */
    public static VertexFormat quadFormat(VertexFormat src) {
        final VertexFormatElement[] elements = Arrays.copyOf(src.elementsArray, src.elementsArray.length + 1);
        elements[elements.length - 1] = new VertexFormatElement(VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.NORMAL, 3);
        return new VertexFormat(elements);
    }

    public static int segmentCount(int glMode, int vertexCount) {
        if (glMode != GL11.GL_LINES) throw new IllegalArgumentException("Only GL_LINES expands to quads, not " + glMode);
        return vertexCount / 2;
    }

    /** Writes six {@link #quadFormat} vertices per segment of {@code vertexCount} source vertices to {@code dst}. */
    public static void expandWithOtherEnd(long src, VertexFormat srcFormat, int glMode, int vertexCount, long dst) {
        final int stride = srcFormat.getVertexSize();
        final int outStride = stride + POSITION_BYTES;
        for (int s = 0, segments = segmentCount(glMode, vertexCount); s < segments; s++) {
            final long a = src + 2L * s * stride;
            for (int c = 0; c < 6; c++) {
                final long out = dst + (6L * s + c) * outStride;
                MemoryUtil.memCopy(CORNER_IS_B[c] == 0 ? a : a + stride, out, stride);
                MemoryUtil.memCopy(CORNER_IS_B[c] == 0 ? a + stride : a, out + stride, POSITION_BYTES);
            }
        }
    }
}
