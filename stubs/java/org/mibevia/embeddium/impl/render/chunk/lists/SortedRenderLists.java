// Stand-in for the terrain renderer's SortedRenderLists: one ChunkRenderList per region in view.
package org.mibevia.embeddium.impl.render.chunk.lists;

import java.util.List;

public final class SortedRenderLists {
    private final List<ChunkRenderList> regions;

    public SortedRenderLists(List<ChunkRenderList> regions) {
        this.regions = regions;
    }

    public int getNumRegions() {
        return regions.size();
    }

    public ChunkRenderList getRegion(int index) {
        return regions.get(index);
    }
}
