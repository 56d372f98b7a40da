// Stand-in for the mod's terrain renderer: one per client world, reading its sections straight from
// the loaded chunks around the player, drawing their meshes through the chunk renderer (made on the
// first draw, deleted with the renderer when its world unloads).
package com.pririto.angelica.rendering.celeritas;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

public final class CeleritasWorldRenderer {

    private static CeleritasWorldRenderer instance;

    static {
        MinecraftForge.EVENT_BUS.register(CeleritasWorldRenderer.class);
    }

    private final World world;
    private final AngelicaRenderSectionManager sections;
    private ChunkRenderer chunks;

    private CeleritasWorldRenderer(World world) {
        this.world = world;
        this.sections = new AngelicaRenderSectionManager(this);
    }

    /** The renderer of the current client world, or null without one. */
    public static CeleritasWorldRenderer getInstanceOrNull() {
        final World world = Minecraft.func_71410_x().field_71441_e;
        if (world == null) return instance = null;
        if (instance == null || instance.world != world) instance = new CeleritasWorldRenderer(world);
        return instance;
    }

    /** The renderer goes with its world. */
    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (instance == null || instance.world != event.world) return;
        if (instance.chunks != null) instance.chunks.delete();
        instance.sections.deleteMeshes();
        instance = null;
    }

    /** Draws one terrain pass (0 solid, 1 translucent) seen from the camera at (x, y, z); returns how many sections drew. */
    public int drawChunkLayer(int pass, double x, double y, double z) {
        if (chunks == null) chunks = new ChunkRenderer();
        return chunks.drawChunkLayer(sections, pass, x, y, z);
    }

    public AngelicaRenderSectionManager getRenderSectionManager() {
        return sections;
    }

    public int getEffectiveRenderDistance() {
        return Minecraft.func_71410_x().field_71474_y.field_151451_c;
    }

    /** Sections holding blocks in loaded chunks within the render distance. */
    public int getVisibleChunkCount() {
        int visible = 0;
        for (Chunk chunk : sections.loadedChunks()) visible += chunk.func_76625_h() / 16 + 1;
        return visible;
    }

    public Iterable<String> getDebugStrings() {
        final int loaded = sections.loadedChunks().size();
        return List.of("Chunks: " + loaded + " loaded, " + getVisibleChunkCount() + " sections with blocks");
    }

    World world() {
        return world;
    }
}
