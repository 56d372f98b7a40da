package org.mibevia.embeddium.impl.render.chunk.vertex.format;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.MustBeInvokedByOverriders;

public interface ChunkVertexType {
    ChunkVertexLayout getLayout();

    /**
     * @return The shader library for this vertex format.
     */
    String getShaderLibrary();

    /**
     * Creates a new encoder on each call rather than returning a shared instance.
     */
    ChunkVertexEncoder createEncoder();

    /**
     * @return The shader defines required by this vertex format.
     */
    @MustBeInvokedByOverriders
    default Map<String, String> getDefines() {
        // Returns a fresh mutable map on each call so overriders can call super and add their own
        // entries to it.
        return new HashMap<>();
    }
}
