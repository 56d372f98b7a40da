package org.mibevia.embeddium.impl.render.chunk.vertex.format;

import org.mibevia.embeddium.impl.render.chunk.terrain.material.Material;

public interface ChunkVertexEncoder {
    /** Writes one primitive at {@code ptr} and returns the address just past it. */
    long writePrimitive(long ptr, Material material, Vertex[] vertices, int sectionIndex);

    /** A terrain vertex: position in blocks, atlas UV, ABGR color, light as block | sky << 16. */
    final class Vertex {
        public float x, y, z;
        public float u, v;
        public int color;
        public int light;
    }
}
