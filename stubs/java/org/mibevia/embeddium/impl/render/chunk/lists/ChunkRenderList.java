// Stand-in for the terrain renderer's ChunkRenderList: the sections of one region that have geometry.
package org.mibevia.embeddium.impl.render.chunk.lists;

import org.mibevia.embeddium.impl.render.chunk.region.RenderRegion;

public final class ChunkRenderList {
    private final RenderRegion region;
    private final byte[] sectionsWithGeometry = new byte[256];
    private int sectionsWithGeometryCount;

    public ChunkRenderList(RenderRegion region) {
        this.region = region;
    }

    /**
     * Records a raw index unchecked; the renderer's add takes a RenderSection.
     */
    public void add(int localIndex) {
        sectionsWithGeometry[sectionsWithGeometryCount++] = (byte) localIndex;
    }

    public RenderRegion getRegion() {
        return region;
    }

    public byte[] getSectionsWithGeometry() {
        return sectionsWithGeometry;
    }

    public int getSectionsWithGeometryCount() {
        return sectionsWithGeometryCount;
    }
}
