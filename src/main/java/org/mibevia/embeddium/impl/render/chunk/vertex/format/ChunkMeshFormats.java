/*
 * Holds one shared instance of each of three chunk vertex types, each created once when the class
 * is first initialized.
 */
package org.mibevia.embeddium.impl.render.chunk.vertex.format;

import org.mibevia.embeddium.impl.render.chunk.vertex.format.impl.CompactChunkVertex;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.impl.QuadRelativeChunkVertex;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.impl.VanillaLikeChunkVertex;

public class ChunkMeshFormats {
    public static final ChunkVertexType COMPACT = new CompactChunkVertex();
    public static final ChunkVertexType VANILLA_LIKE = new VanillaLikeChunkVertex();
    /**
     * Typed as the concrete class rather than ChunkVertexType, so callers can use its own members
     * without casting.
     */
    public static final QuadRelativeChunkVertex QUAD_RELATIVE = new QuadRelativeChunkVertex();
}
