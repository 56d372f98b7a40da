/*
 * Shows the block under the crosshair, read from the client's hit result on every frame. Block
 * hits only: three facts go to the block group, namely the hit coordinates, the value
 * Block.field_149771_c.func_148750_c returns for the block at those coordinates in
 * context.world(), and the world's func_72805_g value there.
 */
package com.pririto.angelica.debug.screen.entries;

import com.pririto.angelica.api.debug.DebugContext;
import com.pririto.angelica.api.debug.DebugScreenDisplayer;
import com.pririto.angelica.api.debug.DebugScreenEntry;
import com.pririto.angelica.debug.screen.DebugGroup;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.util.MovingObjectPosition;

/** Coordinates, type and metadata of the block under the crosshair. */
public final class LookingAtBlockEntry implements DebugScreenEntry {

    private final Minecraft mc = Minecraft.func_71410_x();

    @Override
    public void display(DebugScreenDisplayer displayer, DebugContext context) {
        final MovingObjectPosition hit = mc.field_71476_x;
        // A miss or a non-block hit writes nothing, leaving this group empty for the frame.
        if (hit == null || hit.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK) return;
        final int x = hit.field_72311_b;
        final int y = hit.field_72312_c;
        final int z = hit.field_72309_d;
        // The world comes from the context, not from mc, and Type and Meta both read the same hit
        // coordinates.
        final Block block = context.world().func_147439_a(x, y, z);
        displayer.fact(DebugGroup.LOOKING_AT_BLOCK, "Coordinates")
            .value(x).text(", ").value(y).text(", ").value(z);
        displayer.fact(DebugGroup.LOOKING_AT_BLOCK, "Type").value(Block.field_149771_c.func_148750_c(block));
        displayer.fact(DebugGroup.LOOKING_AT_BLOCK, "Meta").value(context.world().func_72805_g(x, y, z));
    }
}
