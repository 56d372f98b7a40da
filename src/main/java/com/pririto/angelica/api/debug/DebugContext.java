package com.pririto.angelica.api.debug;

import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

/**
 * Client state handed to a debug-screen entry when it displays.
 */
public interface DebugContext {

    /**
     * Accessors for the client state captured for the current display pass.
     */
    World world();

    EntityClientPlayerMP player();

    int blockX();

    int blockY();

    int blockZ();

    Chunk chunk();

    /** Timestamp of this sample, in nanoseconds. */
    long nanoTime();

    /** Whether a fresh sample is due for this display pass. */
    boolean isSampleDue();
}
