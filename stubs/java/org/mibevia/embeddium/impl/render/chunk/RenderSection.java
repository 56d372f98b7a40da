// Stand-in for the terrain renderer's RenderSection: one 16x16x16 section with its visibility data (also named
// by the flyby leak check).
package org.mibevia.embeddium.impl.render.chunk;

public class RenderSection {
    private final long visibilityData;

    public RenderSection(long visibilityData) {
        this.visibilityData = visibilityData;
    }

    public long getVisibilityData() {
        return visibilityData;
    }
}
