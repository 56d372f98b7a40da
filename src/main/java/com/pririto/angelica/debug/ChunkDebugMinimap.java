/*
 * Draws the chunk map on every overlay text event while registered; enable and disable add and
 * remove the class itself as a static listener on the Forge event bus, and one flag keeps either
 * call from doing its work twice.
 */
package com.pririto.angelica.debug;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.entity.Entity;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * A HUD map of the chunks around the player at the bottom right: empty chunks dark, loaded ones
 * green, brighter the higher their top section, the player's chunk white.
 */
public final class ChunkDebugMinimap {

    /**
     * RADIUS 8 gives 2*8+1 = 17 cells per side and CELL 4 gives 4 px cells, so the map is 68 px
     * square.
     */
    private static final int RADIUS = 8, CELL = 4;
    private static boolean enabled;

    private ChunkDebugMinimap() {}

    public static void enable() {
        if (enabled) return;
        enabled = true;
        MinecraftForge.EVENT_BUS.register(ChunkDebugMinimap.class);
    }

    public static void disable() {
        if (!enabled) return;
        enabled = false;
        MinecraftForge.EVENT_BUS.unregister(ChunkDebugMinimap.class);
    }

    @SubscribeEvent
    public static void onText(RenderGameOverlayEvent.Text event) {
        final Minecraft mc = Minecraft.func_71410_x();
        final Entity player = mc.field_71439_g;
        if (mc.field_71441_e == null || player == null) return;
        final int size = (2 * RADIUS + 1) * CELL;
        final int left = event.resolution.func_78326_a() - size - 2, top = event.resolution.func_78328_b() - size - 2;
        // Floors before shifting by 4 so negative coordinates land in the right chunk: -0.5 floors
        // to -1 and -1 >> 4 is -1, where a plain cast would give 0.
        final int px = (int) Math.floor(player.field_70165_t) >> 4, pz = (int) Math.floor(player.field_70161_v) >> 4;
        for (int dz = -RADIUS; dz <= RADIUS; dz++) {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                final Chunk chunk = mc.field_71441_e.func_72964_e(px + dx, pz + dz);
                final int color;
                if (dx == 0 && dz == 0) {
                    color = 0xFFFFFFFF;
                } else if (chunk == null || chunk.func_76621_g()) {
                    color = 0xC0202020;
                } else {
                    // The shift binds tighter than the OR, and the sum is capped so green never
                    // passes 0xFF: a value of 64 gives 0x80 << 8, so the color is 0xE0008000.
                    color = 0xE0000000 | (0x40 + Math.min(0xBF, chunk.func_76625_h())) << 8;
                }
                final int x = left + (dx + RADIUS) * CELL, y = top + (dz + RADIUS) * CELL;
                Gui.func_73734_a(x, y, x + CELL, y + CELL, color);
            }
        }
    }
}
