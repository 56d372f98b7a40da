package com.pririto.angelica.debug.screen.renderers;

/**
 * A single F3+4 world renderer. Rebuilds its own {@link DebugMeshData} mesh on a throttle, reading
 * the world through a {@link ScanState}.
 */
interface DebugWorldRenderer {

    /** How finely the viewer's position is tracked for this renderer. */
    enum Granularity {
        /**
         * BLOCK tracks the viewer's block, SECTION the 16-block section, CHUNK the 16x16 column.
         * Coarser granularity means fewer rebuilds from movement.
         */
        BLOCK,
        SECTION,
        CHUNK
    }

    /**
     * Rebuild the mesh.
     *
     * @param scan where to read the world, and where to register what it watched
     * @param mesh the mesh being rebuilt
     */
    void rebuild(ScanState scan, DebugMeshData mesh);

    /** {@link Granularity#BLOCK} by default. */
    default Granularity viewerGranularity() {
        return Granularity.BLOCK;
    }

    /** The floor between rebuilds. */
    default int minIntervalMillis() {
        // Even on a change, the mesh is not rebuilt more often than this.
        return 250;
    }

    /** The rebuild interval, whether the scene changed or not. {@code -1} rebuilds only on change. */
    default int fallbackIntervalMillis() {
        // Any non-negative value forces a periodic rebuild, so changes that are never watched
        // still show up.
        return 2000;
    }
}
