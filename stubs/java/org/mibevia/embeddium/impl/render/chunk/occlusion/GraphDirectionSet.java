// Stand-in for the terrain renderer's GraphDirectionSet: a set of GraphDirections as a bit mask.
package org.mibevia.embeddium.impl.render.chunk.occlusion;

public final class GraphDirectionSet {
    private GraphDirectionSet() {}

    public static int of(int direction) {
        return 1 << direction;
    }

    public static boolean contains(int set, int direction) {
        return (set & of(direction)) != 0;
    }
}
