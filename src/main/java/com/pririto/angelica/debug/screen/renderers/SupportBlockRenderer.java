package com.pririto.angelica.debug.screen.renderers;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.MathHelper;

/** A box around the block below each nearby entity that is on the ground. */
final class SupportBlockRenderer implements DebugWorldRenderer {

    private static final double RADIUS_SQ = 16.0 * 16.0;
    // Enlarges the box.
    private static final double GROW = 0.02;
    // The most boxes that will be drawn.
    private static final int MAX_BLOCKS = 256;
    private static final int PLAYER = 0x66FF0000;
    private static final int OTHER = 0x6600FF00;

    @Override
    public int minIntervalMillis() {
        // Entities move without any block changing, so the boxes are polled often.
        return 100;
    }

    @Override
    public int fallbackIntervalMillis() {
        return 100;
    }

    @Override
    public void rebuild(ScanState scan, DebugMeshData mesh) {
        final EntityLivingBase viewer = scan.viewer();
        // The local player gets its own colour, even when the viewer is another entity.
        final Entity player = Minecraft.func_71410_x().field_71439_g;
        final List<Entity> entities = scan.world().field_72996_f;

        int painted = 0;
        for (int i = 0, n = entities.size(); i < n && painted < MAX_BLOCKS; i++) {
            final Entity entity = entities.get(i);
            if (!entity.field_70122_E) continue;

            // Only entities within 16 blocks of the viewer.
            final double vx = entity.field_70165_t - viewer.field_70165_t;
            final double vy = entity.field_70163_u - viewer.field_70163_u;
            final double vz = entity.field_70161_v - viewer.field_70161_v;
            if (vx * vx + vy * vy + vz * vz > RADIUS_SQ) continue;

            final int x = MathHelper.func_76128_c(entity.field_70165_t);
            // Going 0.2 below the bounding box's bottom finds the block under the feet, even when
            // standing on a partial-height block.
            int y = MathHelper.func_76128_c(entity.field_70121_D.field_72338_b - 0.2);
            final int z = MathHelper.func_76128_c(entity.field_70161_v);

            // A fence, wall or fence gate below reaches up past its own block, so it is the
            // actual support.
            final int type = scan.getBlock(x, y - 1, z).func_149645_b();
            // Render types are compared as raw ids taken from the block below.
            if (type == 11 || type == 32 || type == 21) y--;

            mesh.lineBox(
                DebugMeshData.LineWidth.MEDIUM, x - GROW, y - GROW, z - GROW, x + 1 + GROW, y + 1 + GROW, z + 1 + GROW, entity == player ? PLAYER : OTHER);
            painted++;
        }
    }
}
