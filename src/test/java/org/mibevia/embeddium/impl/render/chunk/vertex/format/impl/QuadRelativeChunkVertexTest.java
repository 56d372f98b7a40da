/*
 * Checks the quad-relative chunk vertex format from both ends. decodeAndCheck mirrors the shader's
 * unpacking on the CPU to show that a written quad reads back to its input. A GL test then draws
 * an encoded quad through the terrain shaders and samples its pixels. quad() builds the shared
 * fixture, and a third test checks when RdhFactor drops its factor. Each quad takes 88 bytes: an
 * 8-byte header followed by four 20-byte vertices, the offsets decodeAndCheck reads.
 */
package org.mibevia.embeddium.impl.render.chunk.vertex.format.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.pririto.angelica.testutil.GLReads;
import com.pririto.angelica.testutil.GLTestContext;
import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;
import org.mibevia.embeddium.impl.gl.shader.GlProgram;
import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;
import org.mibevia.embeddium.impl.gl.shader.ShaderType;
import org.mibevia.embeddium.impl.render.chunk.compile.sorting.ChunkPrimitiveType;
import org.mibevia.embeddium.impl.render.chunk.terrain.material.Material;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkMeshFormats;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder.Vertex;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.VertexFetchGenerator;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.VertexFetchMode;
import org.mibevia.embeddium.impl.render.shader.ShaderLoader;

class QuadRelativeChunkVertexTest {
    /**
     * Builds a horizontal quad at height y, with corners in the order (x0,z0), (x0,z1), (x1,z1),
     * (x1,z0). Each corner gets its own UV, colour and light so that a swapped vertex fails the
     * check; corner 2, for instance, gets u 0.375, v 0.4375, colour 0xFF604020 and light 32 | 208
     * << 16.
     */
    static Vertex[] quad(float x0, float x1, float y, float z0, float z1) {
        float[][] corners = {{x0, z0}, {x0, z1}, {x1, z1}, {x1, z0}};
        var quad = new Vertex[4];
        for (int i = 0; i < 4; i++) {
            var v = quad[i] = new Vertex();
            v.x = corners[i][0];
            v.y = y;
            v.z = corners[i][1];
            // Steps of 1/16 and 1/32 are exact in the 20-bit fixed point the decoder reads, which
            // is why UVs are compared to 1e-6.
            v.u = 0.25F + i * 0.0625F;
            v.v = 0.5F - i * 0.03125F;
            v.color = 0xFF000000 | (i * 0x302010);
            v.light = (i * 16) | ((240 - i * 16) << 16);
        }
        return quad;
    }

    /** Decodes the quad at ptr as the vertex format's shader would and checks it against the input. */
    static int decodeAndCheck(long ptr, Vertex[] quad, float tolerance) {
        // The first header int packs three 7-bit coarse fields (x in bits 0-6, y in 7-13, z in
        // 14-20) and the shift in bits 21-23; the test below expects a byte in bits 24-31.
        int h = MemoryUtil.memGetInt(ptr);
        int shift = (h >>> 21) & 7;
        for (int i = 0; i < 4; i++) {
            // Vertex i starts after the 8-byte header, at 20-byte steps. Within it, bytes 0-5 hold
            // the high position shorts, 6-7 the light, 8-11 the high u and v shorts, 12-15 the
            // colour and 16-19 the low bits.
            long p = ptr + 8 + i * 20L;
            int low = MemoryUtil.memGetInt(p + 16);
            float[] pos = new float[3];
            for (int axis = 0; axis < 3; axis++) {
                // Each axis offset is 21 bits: the 16-bit short shifted up 5, plus 5 low bits from
                // the last int (bits 0-4 for x, 5-9 for y, 10-14 for z).
                int offset = (Short.toUnsignedInt(MemoryUtil.memGetShort(p + axis * 2L)) << 5) | ((low >>> (axis * 5)) & 31);
                // The position is computed in units of 1/2^20 block. It is the coarse field minus
                // its bias of 32, in steps of 2^18 (a quarter block), plus the offset scaled by
                // the shift. For example, a field of 37 with offset 0 decodes to (37 - 32) * 0.25
                // = 1.25.
                pos[axis] = ((((h >>> (axis * 7)) & 127) - 32) * (float) (1 << 18) + ((long) offset << shift)) / (1 << 20);
            }
            // u and v are 20-bit fixed point: the high short shifted up 4, plus 4 low bits (15-18
            // for u, 19-22 for v).
            float u = ((Short.toUnsignedInt(MemoryUtil.memGetShort(p + 8)) << 4) | ((low >>> 15) & 15)) / (float) (1 << 20);
            float v = ((Short.toUnsignedInt(MemoryUtil.memGetShort(p + 10)) << 4) | ((low >>> 19) & 15)) / (float) (1 << 20);
            int light = Short.toUnsignedInt(MemoryUtil.memGetShort(p + 6));
            assertEquals(quad[i].x, pos[0], tolerance);
            assertEquals(quad[i].y, pos[1], tolerance);
            assertEquals(quad[i].z, pos[2], tolerance);
            assertEquals(quad[i].u, u, 1.0E-6F);
            assertEquals(quad[i].v, v, 1.0E-6F);
            // Light is stored in 16 bits, the low byte holding the input's low half and the high
            // byte its upper half; corner 1's 16 | 224 << 16 is stored as 0xE010.
            assertEquals(quad[i].light, (light & 0xFF) | ((light >> 8) << 16));
            assertEquals(quad[i].color, MemoryUtil.memGetInt(p + 12));
        }
        // Returning the shift lets callers check which precision the encoder chose.
        return shift;
    }

    @Test
    void quadDecodesBackToItsInput() {
        var type = ChunkMeshFormats.QUAD_RELATIVE;
        // An 8-byte header plus four 20-byte vertices.
        assertEquals(88, type.getLayout().bytesPerPrimitive(ChunkPrimitiveType.QUADS));
        // Room for two quads, written back to back.
        long ptr = MemoryUtil.nmemAlloc(88 * 2);
        try {
            var encoder = type.createEncoder();
            Vertex[] small = quad(1.25F, 2.25F, 3.5F, 0.0F, 1.0F);
            // writePrimitive returns the address just past the quad it wrote.
            assertEquals(ptr + 88, encoder.writePrimitive(ptr, new Material(0x13), small, 0x1A5));
            // Only the low byte of the section argument 0x1A5 is kept, in the header's top byte.
            assertEquals(0xA5, MemoryUtil.memGetInt(ptr) >>> 24);
            assertEquals(3, MemoryUtil.memGetInt(ptr + 4) & 0xF);
            // A quad inside one block fits at shift 0 and decodes exactly; at shift 0 the 21-bit
            // offset spans 2^21 / 2^20 = 2 blocks.
            assertEquals(0, decodeAndCheck(ptr, small, 1.0E-6F));
            // A quad spanning 16 blocks needs a coarser shift; it still decodes within that precision.
            Vertex[] big = quad(-8.0F, 8.0F, 15.75F, 0.0F, 16.0F);
            encoder.writePrimitive(ptr + 88, new Material(0), big, 0);
            // At shift 4 one offset step is 2^4 / 2^20 = 1/65536 block, the tolerance given, while
            // the span grows to 2^25 / 2^20 = 32 blocks.
            assertEquals(4, decodeAndCheck(ptr + 88, big, 1.0F / (1 << 16)));
        } finally {
            MemoryUtil.nmemFree(ptr);
        }
    }

    @Test
    void rdhFactorIsDroppedForQuadsWithARepeatedVertex() {
        Vertex[] quad = quad(0.0F, 1.0F, 0.0F, 0.0F, 1.0F);
        // A regular unit square gets a non-zero factor.
        assertNotEquals(0, RdhFactor.encode(quad, 7));
        quad[3].x = quad[2].x;
        // Moving corner 3 to within 1e-6 of corner 2 makes it a repeated vertex, and the factor
        // must then be 0.
        quad[3].z = quad[2].z + 1.0E-6F;
        assertEquals(0, RdhFactor.encode(quad, 7));
    }

    @Test
    void terrainShadersDrawAnEncodedQuadWhereAndAsItWasEncoded() {
        try (var ignored = GLTestContext.withStateManager()) {
            var type = ChunkMeshFormats.QUAD_RELATIVE;
            // The program is built with the format's own defines and the pulled fetch sources, so
            // the draw goes through the same decode path as the terrain shaders.
            var constants = ShaderConstants.builder();
            type.getDefines().forEach(constants::add);
            var sources = VertexFetchGenerator.sources(type, 4, VertexFetchMode.PULLED, false);
            var program = GlProgram.<Void>builder("terrain")
                    .attachShader(ShaderLoader.loadShader(ShaderType.VERTEX, "sodium:terrain.vert", constants.build(), sources))
                    .attachShader(ShaderLoader.loadShader(ShaderType.FRAGMENT, "sodium:terrain.frag", constants.build())).link(ctx -> null);
            // A quad facing the view, corners 1 and 3 grey and 0 and 2 black: on the triangles split along
            // corners 0-2 its centre would be black, but the quad's colour factor makes it bilinear (half grey).
            Vertex[] quad = quad(0.25F, 0.75F, 0.5F, 0.25F, 0.75F);
            for (int i = 0; i < 4; i++) {
                // The quad is turned to face the view: its z span becomes y, and every corner sits
                // at z 0.5.
                quad[i].y = quad[i].z;
                quad[i].z = 0.5F;
                quad[i].color = (i & 1) == 0 ? 0xFF000000 : 0xFF606060;
                quad[i].light = 0xF0 | 0xF0 << 16;
            }
            ByteBuffer data = BufferUtils.createByteBuffer(88);
            // Section 1 of its region sits 16 blocks along x.
            type.createEncoder().writePrimitive(MemoryUtil.memAddress(data), new Material(0), quad, 1);
            // The encoded bytes go into a buffer viewed as an R32UI texture buffer on unit 1,
            // which the pulled fetch reads through VERTEX_DATA_SAMPLER.
            // glGetInteger(GL_TEXTURE_BUFFER) returns the buffer just bound, so glTexBuffer
            // attaches that buffer.
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, GL15.glGenBuffers());
            GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, data, GL15.GL_STATIC_DRAW);
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, GL11.glGenTextures());
            GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_R32UI, GL15.glGetInteger(GL31.GL_TEXTURE_BUFFER));
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // A 1x1 white texture on unit 0. The NEAREST min filter matters because the default
            // filter expects mipmaps, and without them the texture would be incomplete.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, GL11.glGenTextures());
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 1, 1, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, new int[] { -1 });
            GL20.glUseProgram(program.handle());
            GL20.glUniform1i(GL20.glGetUniformLocation(program.handle(), VertexFetchGenerator.VERTEX_DATA_SAMPLER), 1);
            // Section 1 puts the quad at x 16.25..16.75, y 0.25..0.75 and z 0.5. This offset moves
            // it to x and y -0.25..0.25 at z 0, centred on the origin.
            GL20.glUniform3f(GL20.glGetUniformLocation(program.handle(), "u_RegionOffset"), -16.5F, -0.5F, -0.5F);
            GL11.glClearColor(1, 0, 0, 1);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);
            // The centre is expected at 48, half the 0x60 (96) grey of the odd corners, as
            // bilinear blending of the four corners gives; the read beside the quad keeps the red
            // clear colour.
            GLReads.assertRgb(new int[] {48, 48, 48}, GLReads.rgb(0, 32, 32));
            GLReads.assertRgb(new int[] {17, 17, 17}, GLReads.rgb(0, 25, 25));
            GLReads.assertRgb(new int[] {255, 0, 0}, GLReads.rgb(0, 22, 32));
        }
    }
}
