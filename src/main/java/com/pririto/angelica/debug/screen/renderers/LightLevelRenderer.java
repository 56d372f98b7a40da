package com.pririto.angelica.debug.screen.renderers;

import net.minecraft.world.EnumSkyBlock;

/**
 * The sky or block light level at each block in a cube around the player, drawn as text coloured
 * along a ramp by level. Non-opaque blocks only.
 */
final class LightLevelRenderer implements DebugWorldRenderer, ScanState.CellVisitor {

    /** The number of light levels, 0 to 15. */
    private static final int LEVELS = 15 + 1;
    /**
     * Cube half-size, so 21 blocks on each axis.
     */
    private static final int RADIUS = 10;
    /** The most labels drawn per rebuild. */
    private static final int MAX_CELLS = 64 * 64;

    private final EnumSkyBlock type;
    /** The level at which nothing is drawn. */
    private final int unlit;
    /** A colour per level; index is the value. */
    private final int[] colors;
    /** The label's height within the block. */
    private final double labelY;

    LightLevelRenderer(boolean skyLight) {
        type = skyLight ? EnumSkyBlock.Sky : EnumSkyBlock.Block;
        // The colour array has an entry for every level from 0 to 15, so colors[light] stays in
        // bounds.
        unlit = skyLight ? 15 : 0; // Full sky light, or no block light, is left undrawn.
        // Colours, as 0xRRGGBB.
        colors = skyLight ? ramp(0x0000FF, 0x00FFFF) : ramp(0xAA0000, 0xFFFF00);
        // Sky and block labels sit at different heights, so the two can be told apart when both
        // are shown.
        labelY = skyLight ? 0.25 : 0.5;
    }

    /**
     * Interpolate between two colours by {@code t}, channel by channel.
     *
     * @param t a 0..1 ratio.
     * @param from the first colour, {@code 0xRRGGBB}
     * @param to the second colour, {@code 0xRRGGBB}
     * @return a colour somewhere between them, {@code 0xRRGGBB}
     */
    private static int lerp(float t, int from, int to) {
        int r = channel(t, from >> 16, to >> 16);
        int g = channel(t, from >> 8, to >> 8);
        int b = channel(t, from, to);
        // Each channel stays within 0..255 because t is 0..1, so nothing overlaps in the packed
        // value.
        return (r << 16) | (g << 8) | b;
    }

    private static int channel(float t, int from, int to) {
        final int a = from & 0xFF;
        final int b = to & 0xFF;
        // For example, t = 0.5, a = 0xAA (170), b = 0xFF (255) gives 170 + round(42.5) = 213.
        return a + Math.round((b - a) * t);
    }

    /**
     * A ramp with an entry per level, index {@code 0} being the first colour, {@code LEVELS - 1}
     * being the last.
     *
     * @param from the first colour, {@code 0xRRGGBB}
     * @param to the last colour, {@code 0xRRGGBB}
     */
    private static int[] ramp(int from, int to) {
        int[] colors = new int[LEVELS];
        // The ratio runs 0/15 to 15/15, so both end colours appear exactly.
        for (int i = 0; i < LEVELS; i++) colors[i] = lerp(i / (float) (LEVELS - 1), from, to);
        return colors;
    }

    @Override
    public int fallbackIntervalMillis() {
        // Light only changes with the world, which the watched cube covers.
        return -1;
    }

    @Override
    public void rebuild(ScanState scan, DebugMeshData mesh) {
        // Nothing to show for sky light in a dimension without a sky.
        if (type == EnumSkyBlock.Sky && scan.world().field_73011_w.field_76576_e) return;

        scan.scanCube(RADIUS, MAX_CELLS, this, mesh);
    }

    @Override
    public boolean visitCell(ScanState scan, DebugMeshData mesh, int x, int y, int z) {
        // Stored light, read straight from the chunk without any neighbour recomputation.
        final int light = scan.getSavedLight(type, x, y, z);
        if (light == unlit) return false;

        // Opaque blocks are skipped; their own level isn't meaningful.
        if (scan.getBlock(x, y, z).func_149662_c()) return false;

        // Opaque alpha is added because the ramp has none.
        mesh.label(x + 0.5, y + labelY, z + 0.5, light, 0xFF000000 | colors[light]);
        return true;
    }
}
