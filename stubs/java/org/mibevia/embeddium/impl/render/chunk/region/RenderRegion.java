// Stand-in for the terrain renderer's RenderRegion: 8x4x8 sections from an origin in section coordinates.
package org.mibevia.embeddium.impl.render.chunk.region;

import org.mibevia.embeddium.impl.render.chunk.RenderSection;

public final class RenderRegion {
    public static final int WIDTH = 8, HEIGHT = 4, LENGTH = 8;

    private final int chunkX, chunkY, chunkZ;
    private final RenderSection[] sections = new RenderSection[WIDTH * HEIGHT * LENGTH];

    /**
     * Keeps the section-coordinate origin as given; the renderer's region keeps region coordinates
     * and scales them.
     */
    public RenderRegion(int chunkX, int chunkY, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkY() {
        return chunkY;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public RenderSection getSection(int localIndex) {
        return sections[localIndex];
    }

    public void setSection(int localIndex, RenderSection section) {
        sections[localIndex] = section;
    }
}
