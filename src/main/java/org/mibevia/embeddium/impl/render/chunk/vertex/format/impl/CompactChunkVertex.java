/*
 * Packs terrain vertices into 20 bytes at offsets that match the attributes declared in the
 * constructor. Positions and UVs are quantized to 16 bits with clamping, the light bytes are
 * squeezed into one short, and color and the material/section value are copied through.
 */
package org.mibevia.embeddium.impl.render.chunk.vertex.format.impl;

import org.mibevia.embeddium.impl.gl.attribute.GlVertexAttributeFormat;
import org.mibevia.embeddium.impl.gl.attribute.GlVertexFormat;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder;
import org.taumc.celeritas.lwjgl.LWJGLServiceProvider;

/** 20-byte terrain vertex: positions as 16-bit fixed point over [-8, 24) blocks (1/2048 block),
 * light as block | sky << 8, normalized 16-bit UVs, then material and section bytes. */
public class CompactChunkVertex extends PlainChunkVertex {
    public CompactChunkVertex() {
        // Offsets match writeVertex: position 0 to 5, light 6, color 8, UV 12, material and
        // section 16; bytes 18 and 19 receive the upper half of the int written there.
        super(GlVertexFormat.builder(20)
                .addElement("a_Position", 0, GlVertexAttributeFormat.UNSIGNED_SHORT, 3, false, true)
                .addElement("a_LightCoord", 6, GlVertexAttributeFormat.UNSIGNED_SHORT, 1, false, true)
                .addElement("a_Color", 8, GlVertexAttributeFormat.UNSIGNED_BYTE, 4, true, false)
                .addElement("a_TexCoord", 12, GlVertexAttributeFormat.UNSIGNED_SHORT, 2, true, false)
                .addElement("a_MaterialSection", 16, GlVertexAttributeFormat.UNSIGNED_BYTE, 2, false, true)
                .build(), "sodium:include/vertex_format/compact.glsl");
    }

    @Override
    void writeVertex(long ptr, ChunkVertexEncoder.Vertex vertex, int materialSection) {
        var lwjgl = LWJGLServiceProvider.LWJGL;
        lwjgl.memPutShort(ptr, encodePosition(vertex.x));
        lwjgl.memPutShort(ptr + 2, encodePosition(vertex.y));
        lwjgl.memPutShort(ptr + 4, encodePosition(vertex.z));
        // Takes block light from the low byte and sky light from bits 16 to 23, so light
        // 0x00F00050 gives 0xF050.
        lwjgl.memPutShort(ptr + 6, (short) ((vertex.light & 0xFF) | ((vertex.light >> 8) & 0xFF00)));
        lwjgl.memPutInt(ptr + 8, vertex.color);
        lwjgl.memPutShort(ptr + 12, encodeTexture(vertex.u));
        lwjgl.memPutShort(ptr + 14, encodeTexture(vertex.v));
        lwjgl.memPutInt(ptr + 16, materialSection);
    }

    private static short encodePosition(float value) {
        // Shifts by 8 and scales by 2048, clamped to 0 to 65535. For example x = 0.5 gives 17408,
        // values below -8 give 0, and values at or above 24 give 65535, stored as short -1 and
        // read back unsigned.
        return (short) Math.max(0, Math.min(65535, Math.round((value + 8.0F) * 2048.0F)));
    }

    private static short encodeTexture(float value) {
        // Clamps to [0,1] and scales to 16 bits that GL reads back normalized; u = 0.5 stores
        // 32768, which is short -32768.
        return (short) Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 65535.0F);
    }
}
