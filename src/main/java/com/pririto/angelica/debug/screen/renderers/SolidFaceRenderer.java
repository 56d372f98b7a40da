package com.pririto.angelica.debug.screen.renderers;

import net.minecraft.block.Block;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * A translucent overlay on each solid side of a block in a cube around the player, where the
 * neighbouring block on that side is not opaque.
 */
final class SolidFaceRenderer implements DebugWorldRenderer, ScanState.CellVisitor {

    private static final int RADIUS = 6;
    private static final int MAX_CELLS = 8192;
    /** Pushes the quad off the block's own face so the two don't overlap. */
    private static final double OFFSET = 0.002;
    private static final int COLOR = 0x80FF0000; // A = 128, RGB = 255 0 0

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
        final World world = scan.world();
        final Block block = scan.getBlock(x, y, z);
        // Air has no sides to draw, and it does not spend the budget.
        if (block.isAir(world, x, y, z)) return false;

        final ForgeDirection[] directions = ForgeDirection.VALID_DIRECTIONS;
        boolean drawn = false;
        // The index i is passed to face, so it must keep the VALID_DIRECTIONS order.
        for (int i = 0; i < 6; i++) {
            final ForgeDirection dir = directions[i];
            // The block's own answer, not opacity.
            if (!block.isSideSolid(world, x, y, z, dir)) continue;
            // A face against an opaque neighbour is hidden, so it is not drawn.
            if (scan.getBlock(x + dir.offsetX, y + dir.offsetY, z + dir.offsetZ).func_149662_c()) continue;

            mesh.face(i, x, y, z, x + 1.0, y + 1.0, z + 1.0, OFFSET, COLOR);
            drawn = true;
        }

        // Only cells with at least one drawn face count against MAX_CELLS.
        return drawn;
    }
}
