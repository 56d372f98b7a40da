/*
 * Writes terrain vertices in a 32-byte float layout that mirrors the declared attributes: the raw
 * float bits for position and UV, color as given, light masked into two shorts, then the
 * material/section bytes.
 */
package org.mibevia.embeddium.impl.render.chunk.vertex.format.impl;

import org.mibevia.embeddium.impl.gl.attribute.GlVertexAttributeFormat;
import org.mibevia.embeddium.impl.gl.attribute.GlVertexFormat;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder;
import org.taumc.celeritas.lwjgl.LWJGLServiceProvider;

/** 32-byte terrain vertex laid out like the game's tessellator: float position and UV, color,
 * light as block | sky << 16, then material and section bytes. */
public class VanillaLikeChunkVertex extends PlainChunkVertex {
    public VanillaLikeChunkVertex() {
        // The stride of 32 leaves no gaps: 12 bytes of position, 8 of UV, 4 of color, 4 of light,
        // and 4 for material and section, of which the attribute reads the first two.
        super(GlVertexFormat.builder(32)
                .addElement("a_Position", 0, GlVertexAttributeFormat.FLOAT, 3, false, false)
                .addElement("a_TexCoord", 12, GlVertexAttributeFormat.FLOAT, 2, false, false)
                .addElement("a_Color", 20, GlVertexAttributeFormat.UNSIGNED_BYTE, 4, true, false)
                .addElement("a_LightCoord", 24, GlVertexAttributeFormat.UNSIGNED_SHORT, 2, false, true)
                .addElement("a_MaterialSection", 28, GlVertexAttributeFormat.UNSIGNED_BYTE, 2, false, true)
                .build(), "sodium:include/vertex_format/vanilla_like.glsl");
    }

    @Override
    void writeVertex(long ptr, ChunkVertexEncoder.Vertex vertex, int materialSection) {
        var lwjgl = LWJGLServiceProvider.LWJGL;
        // floatToRawIntBits stores the float's exact bits, which the FLOAT attribute reads back
        // unchanged.
        lwjgl.memPutInt(ptr, Float.floatToRawIntBits(vertex.x));
        lwjgl.memPutInt(ptr + 4, Float.floatToRawIntBits(vertex.y));
        lwjgl.memPutInt(ptr + 8, Float.floatToRawIntBits(vertex.z));
        lwjgl.memPutInt(ptr + 12, Float.floatToRawIntBits(vertex.u));
        lwjgl.memPutInt(ptr + 16, Float.floatToRawIntBits(vertex.v));
        lwjgl.memPutInt(ptr + 20, vertex.color);
        // The mask keeps the low byte of each 16-bit half, so 0x12F34550 becomes 0x00F30050: block
        // light 0x50 and sky light 0xF3.
        lwjgl.memPutInt(ptr + 24, vertex.light & 0x00FF00FF);
        lwjgl.memPutInt(ptr + 28, materialSection);
    }
}
