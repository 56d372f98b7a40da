/*
 * Names the primitive kinds used by chunk geometry, with their vertex counts.
 */
package org.mibevia.embeddium.impl.render.chunk.compile.sorting;

public enum ChunkPrimitiveType {
    TRIANGLES(3),
    QUADS(4);

    private final int verticesPerPrimitive;

    ChunkPrimitiveType(int verticesPerPrimitive) {
        this.verticesPerPrimitive = verticesPerPrimitive;
    }

    /**
     * 3 for triangles and 4 for quads, so 10 quads take 40 vertices.
     */
    public int getVerticesPerPrimitive() {
        return this.verticesPerPrimitive;
    }
}
