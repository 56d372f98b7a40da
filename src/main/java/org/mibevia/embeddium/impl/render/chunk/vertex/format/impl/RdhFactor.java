package org.mibevia.embeddium.impl.render.chunk.vertex.format.impl;

import org.mibevia.embeddium.impl.common.util.MathUtil;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder;

/** Packs a per-channel color factor for a quad, computed from the difference between the
 * colors of its two diagonals. */
final class RdhFactor {
    private RdhFactor() {
    }

    /** Encode a factor for the 4 colors on a quad, using 8 bits per channel. */
    static int encode(ChunkVertexEncoder.Vertex[] vertices) {
        return encode(vertices, 8);
    }

    /**
     * Quads without exactly four vertices get factor 0.
     */
    static int encode(ChunkVertexEncoder.Vertex[] vertices, int bits) {
        if (vertices.length != 4) {
            return 0;
        }

        int c0 = vertices[0].color;
        int c1 = vertices[1].color;
        int c2 = vertices[2].color;
        int c3 = vertices[3].color;

        // A channel difference ranges from -510 to 510. Scaling by (2^(bits-1) - 1) / 510 maps it
        // into the signed range of `bits` bits; with 7 bits, ±510 becomes ±63.
        float scale = (((1 << bits - 1) - 1) / 510.0F);
        int mask = (1 << bits) - 1;

        // Arguments are passed so each channel computes (c3 + c1) - (c0 + c2), the sum of one
        // diagonal minus the other. The mask keeps each channel's result in two's complement
        // within `bits` bits.
        int factor = encodeChannel(c3, c1, c0, c2, 0, scale) & mask
                | ((encodeChannel(c3, c1, c0, c2, 8, scale) & mask) << bits)
                | ((encodeChannel(c3, c1, c0, c2, 16, scale) & mask) << (bits * 2))
                | ((encodeChannel(c3, c1, c0, c2, 24, scale) & mask) << (bits * 3));

        // A nonzero factor is dropped when two vertices of the quad share a position.
        return factor != 0 && hasRepeatedVertex(vertices) ? 0 : factor;
    }

    private static boolean hasRepeatedVertex(ChunkVertexEncoder.Vertex[] vertices) {
        // Compares all six vertex pairs, with tolerance.
        for (int a = 0; a < 3; a++) {
            for (int b = a + 1; b < 4; b++) {
                if (MathUtil.roughlyEqual(vertices[a].x, vertices[b].x)
                        && MathUtil.roughlyEqual(vertices[a].y, vertices[b].y)
                        && MathUtil.roughlyEqual(vertices[a].z, vertices[b].z)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int encodeChannel(int plusA, int plusB, int minusA, int minusB, int shift, float scale) {
        var difference = ((plusA >> shift) & 0xFF) + ((plusB >> shift) & 0xFF)
                - ((minusA >> shift) & 0xFF) - ((minusB >> shift) & 0xFF);
        return Math.round(difference * scale);
    }
}
