// Stand-in for the mod's SDL GPU key hashing: a 64-bit mix of a seed and a value.
package com.pririto.angelica.sdlgpu.pipeline;

public final class Hashing {
    private Hashing() {}

    /** MurmurHash3's finalizer over the seed combined with the value. */
    public static long fmix64(long seed, long value) {
        long h = seed ^ (value * 0x9E3779B97F4A7C15L);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        return h ^ (h >>> 33);
    }
}
