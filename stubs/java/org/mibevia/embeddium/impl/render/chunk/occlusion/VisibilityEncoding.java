// Stand-in for the terrain renderer's VisibilityEncoding: which faces of a section can be seen through from
// which, as six rows of six bits (row = incoming face, bit = outgoing face).
package org.mibevia.embeddium.impl.render.chunk.occlusion;

public final class VisibilityEncoding {
    private VisibilityEncoding() {}

    /** The visibility data with every pair of the given face set connected both ways. */
    public static long connectAll(long data, int faces) {
        for (int from = 0; from < GraphDirection.COUNT; from++) {
            if (GraphDirectionSet.contains(faces, from)) data |= (long) faces << (from * GraphDirection.COUNT);
        }
        return data;
    }

    /** The faces reachable from any of the incoming faces. */
    public static int getConnections(long data, int incoming) {
        int out = 0;
        for (int from = 0; from < GraphDirection.COUNT; from++) {
            if (GraphDirectionSet.contains(incoming, from)) out |= (int) (data >>> (from * GraphDirection.COUNT)) & 63;
        }
        return out;
    }
}
