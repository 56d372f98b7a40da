package com.pririto.angelica.rendering.tesr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.pririto.angelica.glsm.GLStateManager;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.init.Blocks;

import org.junit.jupiter.api.Test;

class TesrLightCacheTest {

    /** The cache answers as the world does, keeps its answer for the tick and forgets it on the next. */
    @Test
    void answersAsTheWorldDoesAndForgetsOnTheNextTick() throws Exception {
        GLStateManager.MainThread = Thread.currentThread();
        TesrLightCache.clear();
        final WorldClient world = new WorldClient();
        // A glowstone lamp stands at (-3, surface + 1, -3); the air above it is lit by it.
        final int lampY = Math.max(WorldClient.terrainHeight(-3, -3), WorldClient.SEA_LEVEL) + 1;
        final int x = -3, y = lampY + 1, z = -3;
        final int lit = world.func_72802_i(x, y, z, 0);
        assertEquals(lit, TesrLightCache.getLightBrightnessForSkyBlocks(world, x, y, z, 0));

        world.func_147465_d(-3, lampY, -3, Blocks.field_150350_a, 0, 3);
        final int dark = world.func_72802_i(x, y, z, 0);
        assertNotEquals(lit, dark);
        assertEquals(lit, TesrLightCache.getLightBrightnessForSkyBlocks(world, x, y, z, 0), "kept for the tick");
        // Other minimum block light values, and other threads, always ask the world.
        assertEquals(world.func_72802_i(x, y, z, 3), TesrLightCache.getLightBrightnessForSkyBlocks(world, x, y, z, 3));
        assertEquals(dark, CompletableFuture.supplyAsync(() -> TesrLightCache.getLightBrightnessForSkyBlocks(world, x, y, z, 0)).get());

        TesrLightCache.onClientTick();
        assertEquals(dark, TesrLightCache.getLightBrightnessForSkyBlocks(world, x, y, z, 0));
    }
}
