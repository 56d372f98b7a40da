package org.mibevia.embeddium.impl.render.chunk.vertex.format.impl;

import org.mibevia.embeddium.impl.gl.attribute.GlVertexFormat;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexLayout;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexType;

/** A vertex type without a header: each vertex is written on its own, one stride apart. */
abstract class PlainChunkVertex implements ChunkVertexType {
    private final ChunkVertexLayout layout;
    private final String shaderLibrary;

    PlainChunkVertex(GlVertexFormat format, String shaderLibrary) {
        this.layout = ChunkVertexLayout.of(format);
        this.shaderLibrary = shaderLibrary;
    }

    /** Writes one vertex; {@code materialSection} holds the material bits in byte 0 and the section index in byte 1. */
    abstract void writeVertex(long ptr, ChunkVertexEncoder.Vertex vertex, int materialSection);

    @Override
    public ChunkVertexLayout getLayout() {
        return this.layout;
    }

    @Override
    public String getShaderLibrary() {
        return this.shaderLibrary;
    }

    @Override
    public ChunkVertexEncoder createEncoder() {
        return (ptr, material, vertices, sectionIndex) -> {
            int materialSection = (material.bits() & 0xFF) | ((sectionIndex & 0xFF) << 8);
            for (ChunkVertexEncoder.Vertex vertex : vertices) {
                this.writeVertex(ptr, vertex, materialSection);
                ptr += this.layout.vertex().getStride();
            }
            return ptr;
        };
    }
}
