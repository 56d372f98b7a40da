package com.pririto.angelica.debug.screen.renderers;

/**
 * Walks the cells of a cube around (cx, cy, cz) shell by shell, from radius 0 outwards. On each shell the outer
 * columns are visited over the full height cy ± r, the inner cells only on the bottom and top layers; layers
 * outside the buildable 0..255 range are skipped. The sink returns whether the walk continues.
 */
final class CubeWalker {

    private static final int MIN_Y = 0;
    private static final int MAX_Y = 255;

    private CubeWalker() {}

    static void walk(int cx, int cy, int cz, int radius, Sink sink) {
        // Radius 0 visits only the centre column at cy, so a walk of radius n visits up to
        // (2n+1)^3 cells.
        for (int r = 0; r <= radius; r++) {
            int low = cy - r;
            int high = cy + r;
            // Layers outside 0..255 are skipped but the shell is still walked, so a centre far
            // above the world still reaches valid columns at larger radii.
            boolean doLow = low >= MIN_Y && low <= MAX_Y;
            boolean doHigh = high >= MIN_Y && high <= MAX_Y;
            int yMin = Math.max(low, MIN_Y);
            int yMax = Math.min(high, MAX_Y);
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the outer ring of each shell gets its full height; inner cells were
                    // already covered by smaller shells except for the new top and bottom layers.
                    if (dx == -r || dx == r || dz == -r || dz == r) {
                        for (int y = yMin; y <= yMax; y++) {
                            if (!sink.cell(cx + dx, y, cz + dz)) return;
                        }
                    } else {
                        // When r = 0, low equals high, but this branch is only reached for r > 0,
                        // so no cell is visited twice.
                        if (doLow && !sink.cell(cx + dx, low, cz + dz)) return;
                        if (doHigh && !sink.cell(cx + dx, high, cz + dz)) return;
                    }
                }
            }
        }
    }

    interface Sink {

        /** Returns whether the walk should continue. */
        boolean cell(int x, int y, int z);
    }
}
