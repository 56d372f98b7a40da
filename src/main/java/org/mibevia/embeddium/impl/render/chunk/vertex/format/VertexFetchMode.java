package org.mibevia.embeddium.impl.render.chunk.vertex.format;

import org.mibevia.embeddium.impl.gl.device.RenderDevice;

public enum VertexFetchMode {
    ATTRIBUTES, PULLED, PULLED_STORAGE;

    private static final boolean PREFER_PULLING = Boolean.getBoolean("celeritas.preferVertexPulling");

    public boolean isPulled() {
        return this == PULLED || this == PULLED_STORAGE;
    }

    /**
     * Selects the fetch mode for a layout. Pulled layouts are always pulled (regardless of the configuration flag).
     * Plain layouts are only pulled when the configuration flag is set and the device supports it.
     */
    public static VertexFetchMode select(ChunkVertexLayout layout) {
        // A layout with a header can only be read by pulling, so the configuration flag is ignored
        // and an unsupported device fails here rather than at draw time.
        if (!layout.supportsAttributeFetch()) {
            if (!VertexFetchMode.isPullingSupported()) {
                throw new UnsupportedOperationException("Layout must be pulled by the vertex shader, which this " +
                        "device does not support: " + layout);
            }

            return VertexFetchMode.pulledMode();
        }

        // The flag is read once from a JVM system property at class load; changing it afterwards
        // has no effect.
        return PREFER_PULLING && VertexFetchMode.isPullingSupported() ? VertexFetchMode.pulledMode() : ATTRIBUTES;
    }

    private static VertexFetchMode pulledMode() {
         // Storage-buffer pulling is chosen whenever the device supports it, otherwise plain
         // pulling is used.
         return isStoragePullingSupported() ? PULLED_STORAGE : PULLED;
    }

    public static boolean isPullingSupported() {
        return RenderDevice.INSTANCE.getDeviceFunctions().supportsVertexPulling();
    }

    private static boolean isStoragePullingSupported() {
        return RenderDevice.INSTANCE.getDeviceFunctions().supportsStorageVertexFetch();
    }
}
