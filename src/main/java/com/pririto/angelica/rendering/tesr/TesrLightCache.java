package com.pririto.angelica.rendering.tesr;

import com.pririto.angelica.glsm.GLStateManager;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.world.World;

/**
 * Per-tick cache of {@code World.getLightBrightnessForSkyBlocks(x, y, z, 0)}. Only queries with
 * a minimum block light of 0 made on the main thread are cached; the cache is dropped whenever
 * the client tick advances.
 */
public final class TesrLightCache {

    /**
     * Sentinel for "not cached"; it works only as long as no real packed brightness equals
     * Integer.MIN_VALUE.
     */
    private static final int MISSING = Integer.MIN_VALUE;

    private static final Long2IntOpenHashMap CACHE = new Long2IntOpenHashMap();
    private static int tick;
    private static int cachedTick;

    static {
        CACHE.defaultReturnValue(MISSING);
        cachedTick = MISSING;
    }

    private TesrLightCache() {}

    public static void onClientTick() {
        tick++;
    }

    public static void clear() {
        CACHE.clear();
        cachedTick = MISSING;
    }

    public static int getLightBrightnessForSkyBlocks(final World world, final int x, final int y, final int z,
            final int minBlockLight) {
        // Only the minBlockLight == 0 query on the main thread is cached.
        if (minBlockLight != 0 || !GLStateManager.isMainThread()) {
            return world.func_72802_i(x, y, z, minBlockLight);
        }
        // Lazy reset: the map is emptied on the first cached query after the tick advances, not
        // inside onClientTick.
        if (tick != cachedTick) {
            CACHE.clear();
            cachedTick = tick;
        }
        final long key = key(x, y, z);
        int packed = CACHE.get(key);
        if (packed == MISSING) {
            packed = world.func_72802_i(x, y, z, 0);
            CACHE.put(key, packed);
        }
        return packed;
    }

    // 26b x + 26b z + 8b y: injective for world coords (|x|,|z| < 2^25; y is 0..255).
    private static long key(final int x, final int y, final int z) {
        // Example: x = -1 keeps its low 26 bits (0x3FFFFFF) at bit 34, y = 64 sits at bits 26..33,
        // and z fills bits 0..25; masking keeps negative coordinates from spilling into other
        // fields.
        return ((long) (x & 0x3FFFFFF) << 34) | ((long) (y & 0xFF) << 26) | (z & 0x3FFFFFF);
    }
}
