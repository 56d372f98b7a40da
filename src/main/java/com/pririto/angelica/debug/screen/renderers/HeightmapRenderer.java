package com.pririto.angelica.debug.screen.renderers;

/**
 * A plate over the heightmap of each column in the 5x5 chunks around the player.
 */
final class HeightmapRenderer implements DebugWorldRenderer {

    /**
     * Two chunks each way around the viewer's chunk gives the 5x5 area.
     */
    private static final int CHUNK_DIST = 2;
    // A plate sitting on the surface, not flush with it.
    private static final double BOX_HEIGHT = 3.0 / 32.0;
    /**
     * Opaque colour in 0xAARRGGBB form.
     */
    private static final int COLOR = 0xFF00B200; // A = 255, RGB = 0 178 0

    @Override
    public Granularity viewerGranularity() {
        // The plates are laid out per chunk, so moving within a chunk changes nothing.
        return Granularity.CHUNK;
    }

    @Override
    public int minIntervalMillis() {
        return 500;
    }

    @Override
    public int fallbackIntervalMillis() {
        // The heightmap only moves when blocks change, and the watched region covers that.
        return -1;
    }

    @Override
    public void rebuild(ScanState scan, DebugMeshData mesh) {
        final int chunkX = scan.viewerX() >> 4;
        final int chunkZ = scan.viewerZ() >> 4;

        // Lowest surface found across the loaded columns. MAX_VALUE means no chunk was loaded.
        int lowestY = Integer.MAX_VALUE;
        for (int cx = -CHUNK_DIST; cx <= CHUNK_DIST; cx++) {
            for (int cz = -CHUNK_DIST; cz <= CHUNK_DIST; cz++) {
                final int baseX = (chunkX + cx) << 4;
                final int baseZ = (chunkZ + cz) << 4;
                // An unloaded chunk would give height 0 everywhere, so it is skipped.
                if (!scan.isLoaded(baseX, baseZ)) continue;
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        final double worldX = baseX + x;
                        final double worldZ = baseZ + z;
                        final int y = scan.getHeight(baseX + x, baseZ + z);
                        if (y < lowestY) lowestY = y;
                        // A plate resting on the surface at y, not buried in the block below it.
                        final double base = y + BOX_HEIGHT;
                        // The plate is half a block wide, inset by a quarter on each side of the
                        // column.
                        mesh.fillBox(worldX + 0.25, base, worldZ + 0.25, worldX + 0.75, base + BOX_HEIGHT, worldZ + 0.75, COLOR);
                    }
                }
            }
        }

        // Watch the scanned chunks from one block below the lowest surface found up to the top of
        // the world.
        scan.watch(
            chunkX - CHUNK_DIST << 4,
            lowestY == Integer.MAX_VALUE ? 0 : lowestY - 1,
            (chunkZ - CHUNK_DIST) << 4,
            ((chunkX + CHUNK_DIST) << 4) + 15,
            255,
            ((chunkZ + CHUNK_DIST) << 4) + 15);
    }
}
