// Stand-in for the chunk renderer's build buffers (named by the flyby leak check).
package org.mibevia.embeddium.impl.render.chunk.compile;

public class ChunkBuildBuffers {
}
