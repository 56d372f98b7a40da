/*
 * Encodes terrain quads into a compact GPU layout of an 8-byte header followed by four 20-byte
 * vertices. Encoder.prepare quantizes the four positions to grid units of 1/2^20 block. It then
 * takes a per-axis origin in quarter-block steps from the minimum corner and picks the smallest
 * shift that lets the largest offset fit 21 bits. writeQuad reads that stored state to pack the
 * header and the per-vertex offsets, splitting offsets and texture coordinates into 16 high bits
 * plus low bits gathered in one extra int. writePrimitive runs prepare and then writeQuad, filling
 * the extension with RdhFactor's 7-bit-per-channel factor.
 */
package org.mibevia.embeddium.impl.render.chunk.vertex.format.impl;

import java.util.Map;

import org.mibevia.embeddium.impl.gl.attribute.GlVertexAttributeFormat;
import org.mibevia.embeddium.impl.gl.attribute.GlVertexFormat;
import org.mibevia.embeddium.impl.render.chunk.terrain.material.Material;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexLayout;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexType;
import org.taumc.celeritas.lwjgl.LWJGLServiceProvider;

/** Quad-relative terrain vertex: each quad stores an eight-byte header holding a 7-bit
 * origin per axis, a position shift, the section index, material bits and an extension
 * value, followed by four 20-byte vertices whose positions are offsets from the shared
 * quad origin. */
public class QuadRelativeChunkVertex implements ChunkVertexType {
    public static final int HEADER_STRIDE = 8;
    public static final int VERTEX_STRIDE = 20;
    public static final String QUAD_DATA = "a_QuadData";
    public static final int EXTENSION_SHIFT = 4;
    public static final int EXTENSION_BITS = 28;
    /**
     * Four channels at 7 bits give the 28 bits of EXTENSION_BITS, which fit above the four
     * material bits in the second header int.
     */
    private static final int RDH_CHANNEL_BITS = 7;

    /**
     * Two unsigned ints, matching the two ints writeQuad stores at the start of each quad.
     */
    public static final GlVertexFormat HEADER_FORMAT = GlVertexFormat.builder(HEADER_STRIDE)
            .addElement(QUAD_DATA, 0, GlVertexAttributeFormat.UNSIGNED_INT, 2, false, true)
            .build();
    /**
     * Offsets 0, 6, 8, 12 and 16 follow the memPut calls in writeQuad and add up to the 20-byte
     * stride; a_LowBits carries the bits the 16-bit position and texture fields drop.
     */
    public static final GlVertexFormat VERTEX_FORMAT = GlVertexFormat.builder(VERTEX_STRIDE)
            .addElement("a_Position", 0, GlVertexAttributeFormat.UNSIGNED_SHORT, 3, false, true)
            .addElement("a_LightCoord", 6, GlVertexAttributeFormat.UNSIGNED_SHORT, 1, false, true)
            .addElement("a_TexCoord", 8, GlVertexAttributeFormat.UNSIGNED_SHORT, 2, false, true)
            .addElement("a_Color", 12, GlVertexAttributeFormat.UNSIGNED_BYTE, 4, true, false)
            .addElement("a_LowBits", 16, GlVertexAttributeFormat.UNSIGNED_INT, 1, false, true)
            .build();
    /**
     * The 4 matches the number of vertices writeQuad writes after each header.
     */
    public static final ChunkVertexLayout LAYOUT = ChunkVertexLayout.withHeader(
            VERTEX_FORMAT,
            HEADER_FORMAT,
            4);

    private static final int GRID_BITS = 20;
    /**
     * One block is 2^20 grid units, so 0.5 block quantizes to 524288.
     */
    private static final float GRID_SCALE = (1 << GRID_BITS);
    /**
     * Clamping positions to -8..24 blocks keeps the unclamped origin in encodeOrigin between 0 and
     * 128.
     */
    private static final float POSITION_MIN = -8.0F * GRID_SCALE;
    private static final float POSITION_MAX = 24.0F * GRID_SCALE;
    private static final int ORIGIN_BITS = 7;
    private static final int ORIGIN_MAX = (1 << ORIGIN_BITS) - 1;
    /**
     * Origins are counted in quarter blocks, since 2^18 is a quarter of 2^20; the bias of 32 maps
     * -8 blocks to 0.
     */
    private static final int ORIGIN_UNIT_SHIFT = 18;
    private static final int ORIGIN_BIAS = 32;
    /**
     * Each offset has 21 bits, 16 in a short field and 5 in a_LowBits; at shift 0 this spans just
     * under two blocks.
     */
    private static final int OFFSET_MAX = (1 << 21) - 1;
    private static final int OFFSET_LOW_BITS = 5;
    private static final int OFFSET_LOW_MASK = (1 << OFFSET_LOW_BITS) - 1;
    /**
     * The shift occupies three header bits, so 7 is the largest value that fits.
     */
    private static final int MAX_SHIFT = 7;
    private static final int TEXTURE_BITS = 20;
    private static final float TEXTURE_SCALE = (1 << TEXTURE_BITS);
    /**
     * A coordinate of exactly 1.0 scales to 2^20 and is clamped to this value.
     */
    private static final int TEXTURE_MAX = (1 << TEXTURE_BITS) - 1;
    private static final int TEXTURE_LOW_BITS = 4;
    private static final int TEXTURE_LOW_MASK = (1 << TEXTURE_LOW_BITS) - 1;
    private static final int MATERIAL_MASK = (1 << EXTENSION_SHIFT) - 1;

    @Override
    public ChunkVertexLayout getLayout() {
        return LAYOUT;
    }

    @Override
    public String getShaderLibrary() {
        return "sodium:include/vertex_format/quad_relative.glsl";
    }

    @Override
    public Map<String, String> getDefines() {
        var defines = ChunkVertexType.super.getDefines();
        defines.put("VERT_QUAD_RDH_FACTOR", "");
        return defines;
    }

    @Override
    public Encoder createEncoder() {
        return new Encoder();
    }

    public static final class Encoder implements ChunkVertexEncoder {
        /**
         * These positions, plus origin and shift, are filled by prepare and read by writeQuad, so
         * one Encoder must not interleave two quads between those calls.
         */
        private final int[] positions = new int[12];
        private final int[] origin = new int[3];
        private int shift;

        @Override
        public long writePrimitive(long ptr, Material material, Vertex[] vertices, int sectionIndex) {
            // prepare must run first, because writeQuad uses only the state it leaves behind.
            prepare(vertices);
            return writeQuad(ptr, material, vertices, sectionIndex, RdhFactor.encode(vertices, RDH_CHANNEL_BITS), HEADER_STRIDE);
        }

        public void prepare(Vertex[] vertices) {
            int[] positions = this.positions;
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            // Reads exactly vertices 0 to 3, so an array with fewer than four vertices throws.
            for (int i = 0; i < 4; i++) {
                Vertex vertex = vertices[i];
                int x = quantizePosition(vertex.x);
                int y = quantizePosition(vertex.y);
                int z = quantizePosition(vertex.z);
                positions[i * 3] = x;
                positions[i * 3 + 1] = y;
                positions[i * 3 + 2] = z;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                maxZ = Math.max(maxZ, z);
            }
            int[] origin = this.origin;
            // The origin comes from the minimum corner, and min >> 18 floors. For example, -0.1
            // block rounds to -104858, which is -1 quarter, giving origin 31.
            origin[0] = encodeOrigin(minX);
            origin[1] = encodeOrigin(minY);
            origin[2] = encodeOrigin(minZ);
            this.shift = chooseShift(maxX, maxY, maxZ, origin[0], origin[1], origin[2]);
        }

        public int originBlock(int axis) {
            // Converts the quarter-block origin to a whole block, flooring: origin 30 is -2
            // quarters, which gives block -1.
            return (origin[axis] - ORIGIN_BIAS) >> 2;
        }

        public long writeQuad(long ptr, Material material, Vertex[] vertices, int sectionIndex, int extension, int headerStride) {
            int[] positions = this.positions;
            int originX = origin[0];
            int originY = origin[1];
            int originZ = origin[2];
            int shift = this.shift;

            // Bits 0-20 hold the three 7-bit origins, bits 21-23 the shift, and bits 24-31 the low
            // byte of sectionIndex.
            LWJGLServiceProvider.LWJGL.memPutInt(ptr, originX | (originY << ORIGIN_BITS) | (originZ << (ORIGIN_BITS * 2))
                    | (shift << (ORIGIN_BITS * 3)) | ((sectionIndex & 0xFF) << 24));
            // The extension is not masked, so any bits above its lowest 28 fall off the int.
            LWJGLServiceProvider.LWJGL.memPutInt(ptr + 4, (material.bits() & MATERIAL_MASK) | (extension << EXTENSION_SHIFT));

            float uSum = 0.0F;
            float vSum = 0.0F;

            for (Vertex vertex : vertices) {
                uSum += vertex.u;
                vSum += vertex.v;
            }

            // The average UV, in texture grid units, is the point quantizeTexture rounds toward;
            // the factor 0.25 counts four vertices.
            var uCenter = (uSum * 0.25F) * TEXTURE_SCALE;
            var vCenter = (vSum * 0.25F) * TEXTURE_SCALE;

            // Vertices begin headerStride bytes after ptr; writePrimitive passes HEADER_STRIDE,
            // which is 8.
            long vertexPtr = ptr + headerStride;

            for (int i = 0; i < 4; i++) {
                Vertex vertex = vertices[i];

                int x = encodeOffset(positions[i * 3], originX, shift);
                int y = encodeOffset(positions[i * 3 + 1], originY, shift);
                int z = encodeOffset(positions[i * 3 + 2], originZ, shift);
                int u = quantizeTexture(vertex.u, uCenter);
                int v = quantizeTexture(vertex.v, vCenter);

                // The shift >>> 5 keeps the high 16 bits of the 21-bit offset; the dropped low
                // bits go into lowBits.
                LWJGLServiceProvider.LWJGL.memPutShort(vertexPtr, (short) (x >>> OFFSET_LOW_BITS));
                LWJGLServiceProvider.LWJGL.memPutShort(vertexPtr + 2, (short) (y >>> OFFSET_LOW_BITS));
                LWJGLServiceProvider.LWJGL.memPutShort(vertexPtr + 4, (short) (z >>> OFFSET_LOW_BITS));
                LWJGLServiceProvider.LWJGL.memPutShort(vertexPtr + 6, (short) encodeLight(vertex.light));
                LWJGLServiceProvider.LWJGL.memPutShort(vertexPtr + 8, (short) (u >>> TEXTURE_LOW_BITS));
                LWJGLServiceProvider.LWJGL.memPutShort(vertexPtr + 10, (short) (v >>> TEXTURE_LOW_BITS));
                LWJGLServiceProvider.LWJGL.memPutInt(vertexPtr + 12, vertex.color);

                // Bits 0-14 hold the low five bits of x, y and z, and bits 15-22 the low four bits
                // of u and v; the fixed constant is ORed on top.
                int lowBits = (x & OFFSET_LOW_MASK)
                        | ((y & OFFSET_LOW_MASK) << OFFSET_LOW_BITS)
                        | ((z & OFFSET_LOW_MASK) << (OFFSET_LOW_BITS * 2))
                        | ((u & TEXTURE_LOW_MASK) << (OFFSET_LOW_BITS * 3))
                        | ((v & TEXTURE_LOW_MASK) << ((OFFSET_LOW_BITS * 3) + TEXTURE_LOW_BITS)) | 0x7F800000;
                LWJGLServiceProvider.LWJGL.memPutInt(vertexPtr + 16, lowBits);

                vertexPtr += VERTEX_STRIDE;
            }

            // This is ptr + headerStride + 80, the first byte after the quad.
            return vertexPtr;
        }
    }

    static int quantizePosition(float value) {
        // Scales first, clamps in float, then rounds; for example, 1.5 blocks gives 1572864.
        return Math.round(Math.max(POSITION_MIN, Math.min(POSITION_MAX, value * GRID_SCALE)));
    }

    static int encodeOrigin(int min) {
        return Math.max(0, Math.min(ORIGIN_MAX, (min >> ORIGIN_UNIT_SHIFT) + ORIGIN_BIAS));
    }

    private static int originUnits(int origin) {
        // Reverses encodeOrigin without its clamp. Results are multiples of 2^18, so a later right
        // shift by up to 7 loses nothing.
        return (origin - ORIGIN_BIAS) << ORIGIN_UNIT_SHIFT;
    }

    private static int roundToShift(int value, int shift) {
        // Divides by 2^shift with halves rounded upward: 5 at shift 1 gives (5 + 1) >> 1 = 3.
        return shift == 0 ? value : (value + (1 << (shift - 1))) >> shift;
    }

    static int chooseShift(int maxX, int maxY, int maxZ, int originX, int originY, int originZ) {
        // Tries shifts from finest to coarsest and keeps the first where all three maximum offsets
        // fit 21 bits. For a quad from block 0 to 4, max is 2^22: shifts 0 and 1 overflow, and
        // shift 2 gives 2^20 and is chosen.
        for (int shift = 0; shift < MAX_SHIFT; shift++) {
            if (roundToShift(maxX, shift) - (originUnits(originX) >> shift) <= OFFSET_MAX
                    && roundToShift(maxY, shift) - (originUnits(originY) >> shift) <= OFFSET_MAX
                    && roundToShift(maxZ, shift) - (originUnits(originZ) >> shift) <= OFFSET_MAX) {
                return shift;
            }
        }
        // If no shift fits, encodeOffset's clamp limits the offsets at shift 7.
        return MAX_SHIFT;
    }

    static int encodeOffset(int position, int origin, int shift) {
        // Rounds the position at the chosen shift and subtracts the origin at the same scale, then
        // clamps the result to 0..OFFSET_MAX.
        return Math.max(0, Math.min(OFFSET_MAX, roundToShift(position, shift) - (originUnits(origin) >> shift)));
    }

    static int quantizeTexture(float value, float center) {
        var scaled = value * TEXTURE_SCALE;

        float rounded;

        // Rounds toward the quad's UV center instead of to nearest, so a corner never moves
        // outward. With center 100, 50.3 becomes 51 and 150.7 becomes 150.
        if (scaled < center) {
            rounded = (float)Math.ceil(scaled);
        } else if (scaled > center) {
            rounded = (float)Math.floor(scaled);
        } else {
            rounded = Math.round(scaled);
        }

        return (int)Math.max(0F, Math.min(TEXTURE_MAX, rounded));
    }

    private static int encodeLight(int light) {
        // Packs bits 0-7 and bits 16-23 of light into one 16-bit value; for example, 0x00F000F0
        // becomes 0xF0F0.
        int block = light & 0xFF;
        int sky = (light >> 16) & 0xFF;
        return block | (sky << 8);
    }
}
