package com.pririto.angelica.compat.mojang;

public final class CompatMathHelper {

    private CompatMathHelper() {}

    /** Clamps a block y to the world's height range, 0..255. */
    public static int clampHeight(int y) {
        return Math.max(0, Math.min(y, 255));
    }
}
