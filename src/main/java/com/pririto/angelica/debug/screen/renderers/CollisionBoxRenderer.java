package com.pririto.angelica.debug.screen.renderers;

import java.util.List;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;

/**
 * F3+B collision boxes: every collision box within 6 blocks of the viewer's bounding box, drawn as white
 * wireframes. The query box, grown by one block on each side, is registered as the watched area.
 */
final class CollisionBoxRenderer implements DebugWorldRenderer {

    /** Upper limit on the number of boxes drawn; any further boxes are skipped. */
    private static final int MAX_BOXES = 2048;

    private static final double RANGE = 6;
    private static final int COLOR = 0xFFFFFFFF;

    @Override
    public int minIntervalMillis() {
        return 100;
    }

    @Override
    public int fallbackIntervalMillis() {
        return 100;
    }

    @Override
    public void rebuild(ScanState scan, DebugMeshData mesh) {
        EntityLivingBase viewer = scan.viewer();
        AxisAlignedBB query = viewer.field_70121_D.func_72314_b(RANGE, RANGE, RANGE);
        // The watched area is the query box floored to block coordinates and grown by one block
        // per side, so a block change just outside the query still triggers a rebuild.
        scan.watch(
                MathHelper.func_76128_c(query.field_72340_a) - 1, MathHelper.func_76128_c(query.field_72338_b) - 1, MathHelper.func_76128_c(query.field_72339_c) - 1,
                MathHelper.func_76128_c(query.field_72336_d) + 1, MathHelper.func_76128_c(query.field_72337_e) + 1, MathHelper.func_76128_c(query.field_72334_f) + 1);
        List<AxisAlignedBB> boxes = scan.world().func_72945_a(viewer, query);
        // Drawing stops at MAX_BOXES; an empty list draws nothing.
        int count = Math.min(boxes.size(), MAX_BOXES);
        for (int i = 0; i < count; i++) {
            AxisAlignedBB bb = boxes.get(i);
            mesh.lineBox(DebugMeshData.LineWidth.MEDIUM, bb.field_72340_a, bb.field_72338_b, bb.field_72339_c, bb.field_72336_d, bb.field_72337_e, bb.field_72334_f, COLOR);
        }
    }
}
