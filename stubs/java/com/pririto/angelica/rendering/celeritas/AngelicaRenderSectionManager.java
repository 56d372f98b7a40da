// Stand-in for the mod's render section manager: the 16-high section columns of the loaded chunks
// within the render distance, and the animated sprites their blocks use.
package com.pririto.angelica.rendering.celeritas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLiquid;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.world.chunk.Chunk;

public final class AngelicaRenderSectionManager {

    private final CeleritasWorldRenderer renderer;

    AngelicaRenderSectionManager(CeleritasWorldRenderer renderer) {
        this.renderer = renderer;
    }

    public int getTotalSections() {
        return loadedChunks().size() * 16;
    }

    /** "A: n": sprites animated by the blocks in view (each liquid has a still and a flowing one). */
    public String getTickerDebugString() {
        final Set<Block> liquids = new HashSet<>();
        for (Chunk chunk : loadedChunks()) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    final int top = chunk.func_76611_b(x, z);
                    for (int y = Math.max(0, top - 8); y < top; y++) {
                        final Block block = chunk.func_150810_a(x, y, z);
                        if (block instanceof BlockLiquid) liquids.add(block);
                    }
                }
            }
        }
        return "A: " + liquids.size() * 2;
    }

    List<Chunk> loadedChunks() {
        final List<Chunk> out = new ArrayList<>();
        final Entity player = Minecraft.func_71410_x().field_71439_g;
        if (player == null) return out;
        final int r = renderer.getEffectiveRenderDistance();
        final int cx = (int) Math.floor(player.field_70165_t) >> 4, cz = (int) Math.floor(player.field_70161_v) >> 4;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                final Chunk chunk = renderer.world().func_72964_e(x, z);
                if (chunk != null && !chunk.func_76621_g()) out.add(chunk);
            }
        }
        return out;
    }
}
