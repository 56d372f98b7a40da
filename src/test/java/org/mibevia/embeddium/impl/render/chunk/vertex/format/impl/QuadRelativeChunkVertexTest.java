package org.mibevia.embeddium.impl.render.chunk.vertex.format.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;
import org.mibevia.embeddium.impl.render.chunk.compile.sorting.ChunkPrimitiveType;
import org.mibevia.embeddium.impl.render.chunk.terrain.material.Material;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkMeshFormats;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder.Vertex;

class QuadRelativeChunkVertexTest {
    static Vertex[] quad(float x0, float x1, float y, float z0, float z1) {
        float[][] corners = {{x0, z0}, {x0, z1}, {x1, z1}, {x1, z0}};
        var quad = new Vertex[4];
        for (int i = 0; i < 4; i++) {
            var v = quad[i] = new Vertex();
            v.x = corners[i][0];
            v.y = y;
            v.z = corners[i][1];
            v.u = 0.25F + i * 0.0625F;
            v.v = 0.5F - i * 0.03125F;
            v.color = 0xFF000000 | (i * 0x302010);
            v.light = (i * 16) | ((240 - i * 16) << 16);
        }
        return quad;
    }

    /** Decodes the quad at ptr as the vertex format's shader would and checks it against the input. */
    static int decodeAndCheck(long ptr, Vertex[] quad, float tolerance) {
        int h = MemoryUtil.memGetInt(ptr);
        int shift = (h >>> 21) & 7;
        for (int i = 0; i < 4; i++) {
            long p = ptr + 8 + i * 20L;
            int low = MemoryUtil.memGetInt(p + 16);
            float[] pos = new float[3];
            for (int axis = 0; axis < 3; axis++) {
                int offset = (Short.toUnsignedInt(MemoryUtil.memGetShort(p + axis * 2L)) << 5) | ((low >>> (axis * 5)) & 31);
                pos[axis] = ((((h >>> (axis * 7)) & 127) - 32) * (float) (1 << 18) + ((long) offset << shift)) / (1 << 20);
            }
            float u = ((Short.toUnsignedInt(MemoryUtil.memGetShort(p + 8)) << 4) | ((low >>> 15) & 15)) / (float) (1 << 20);
            float v = ((Short.toUnsignedInt(MemoryUtil.memGetShort(p + 10)) << 4) | ((low >>> 19) & 15)) / (float) (1 << 20);
            int light = Short.toUnsignedInt(MemoryUtil.memGetShort(p + 6));
            assertEquals(quad[i].x, pos[0], tolerance);
            assertEquals(quad[i].y, pos[1], tolerance);
            assertEquals(quad[i].z, pos[2], tolerance);
            assertEquals(quad[i].u, u, 1.0E-6F);
            assertEquals(quad[i].v, v, 1.0E-6F);
            assertEquals(quad[i].light, (light & 0xFF) | ((light >> 8) << 16));
            assertEquals(quad[i].color, MemoryUtil.memGetInt(p + 12));
        }
        return shift;
    }

    @Test
    void quadDecodesBackToItsInput() {
        var type = ChunkMeshFormats.QUAD_RELATIVE;
        assertEquals(88, type.getLayout().bytesPerPrimitive(ChunkPrimitiveType.QUADS));
        long ptr = MemoryUtil.nmemAlloc(88 * 2);
        try {
            var encoder = type.createEncoder();
            Vertex[] small = quad(1.25F, 2.25F, 3.5F, 0.0F, 1.0F);
            assertEquals(ptr + 88, encoder.writePrimitive(ptr, new Material(0x13), small, 0x1A5));
            assertEquals(0xA5, MemoryUtil.memGetInt(ptr) >>> 24);
            assertEquals(3, MemoryUtil.memGetInt(ptr + 4) & 0xF);
            assertEquals(0, decodeAndCheck(ptr, small, 1.0E-6F));
            // A quad spanning 16 blocks needs a coarser shift; it still decodes within that precision.
            Vertex[] big = quad(-8.0F, 8.0F, 15.75F, 0.0F, 16.0F);
            encoder.writePrimitive(ptr + 88, new Material(0), big, 0);
            assertEquals(4, decodeAndCheck(ptr + 88, big, 1.0F / (1 << 16)));
        } finally {
            MemoryUtil.nmemFree(ptr);
        }
    }

    @Test
    void rdhFactorIsDroppedForQuadsWithARepeatedVertex() {
        Vertex[] quad = quad(0.0F, 1.0F, 0.0F, 0.0F, 1.0F);
        assertNotEquals(0, RdhFactor.encode(quad, 7));
        quad[3].x = quad[2].x;
        quad[3].z = quad[2].z + 1.0E-6F;
        assertEquals(0, RdhFactor.encode(quad, 7));
    }
}
