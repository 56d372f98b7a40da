// Stand-in for the terrain renderer's GraphDirection: the six faces of a section (0 down, 1 up, 2 north,
// 3 south, 4 west, 5 east) with their unit offsets.
package org.mibevia.embeddium.impl.render.chunk.occlusion;

public final class GraphDirection {
    public static final int COUNT = 6;
    private static final int[] X = {0, 0, 0, 0, -1, 1}, Y = {-1, 1, 0, 0, 0, 0}, Z = {0, 0, -1, 1, 0, 0};

    private GraphDirection() {}

    public static int x(int direction) {
        return X[direction];
    }

    public static int y(int direction) {
        return Y[direction];
    }

    public static int z(int direction) {
        return Z[direction];
    }
}
