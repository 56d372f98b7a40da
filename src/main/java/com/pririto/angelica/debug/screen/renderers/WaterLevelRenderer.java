/*
 * Draws a translucent box over each water block near the scan, reaching its surface height and
 * labelled with its liquid level. rebuild hands this class to scanCube with a radius of 10 and a
 * cap of 8192 cells, and scanCube calls visitCell for each cell.
 */
package com.pririto.angelica.debug.screen.renderers;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLiquid;
import net.minecraft.block.material.Material;

/**
 * Translucent fill per water block, labelled with its liquid level.
 */
final class WaterLevelRenderer implements DebugWorldRenderer, ScanState.CellVisitor {

    private static final int RADIUS = 10;
    private static final int MAX_CELLS = 8192;

    private static final int FILL = 0x26_00FF00;
    private static final int LABEL = 0xFF_000000;

    /** Liquid level, 8 (source or falling) down to 1 (about to vanish). */
    static int level(int meta) {
        // Metadata 0 gives 8 and metadata 3 gives 5; any metadata of 8 or more gives 8.
        return meta >= 8 ? 8 : 8 - meta;
    }

    @Override
    public int fallbackIntervalMillis() {
        return -1;
    }

    @Override
    public void rebuild(ScanState scan, DebugMeshData mesh) {
        scan.scanCube(RADIUS, MAX_CELLS, this, mesh);
    }

    @Override
    public boolean visitCell(ScanState scan, DebugMeshData mesh, int x, int y, int z) {
        final Block block = scan.getBlock(x, y, z);

        // Blocks that are not liquid, or that are liquid of another material, return false and get
        // no box.
        if (!(block instanceof BlockLiquid) || block.func_149688_o() != Material.field_151586_h) {
            return false;
        }

        final int meta = scan.getBlockMetadata(x, y, z);
        final double height;

        // Water with water above it fills the whole cell.
        if (scan.getBlock(x, y + 1, z).func_149688_o() == Material.field_151586_h) {
            height = 1.0;
        } else {
            height = 1.0 - BlockLiquid.func_149801_b(meta);
        }

        // The box sits 0.01 inside the block on the sides and bottom, but its top is the full
        // computed height.
        mesh.fillBox(x + 0.01, y + 0.01, z + 0.01, x + 0.99, y + height, z + 0.99, FILL);
        mesh.label(x + 0.5, y + height, z + 0.5, level(meta), LABEL);
        return true;
    }
}
