// Stand-in for the mod's dynamic lights: every loaded entity within range is a tracked source; once
// per world tick the sources that moved are counted as updated, and the chunk sections they left
// or entered as pending rebuilds.
package com.pririto.angelica.dynamiclights;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

public final class DynamicLights {

    public static boolean configEnabled = true;
    public static boolean FrustumCullingEnabled = true;
    private static final DynamicLights INSTANCE = new DynamicLights();
    private static final double RANGE = 128.0;

    private final Map<Entity, Long> sectionOf = new HashMap<>();
    private final ChunkRebuildManager rebuilds = new ChunkRebuildManager();
    private World world;
    private long tick = Long.MIN_VALUE;
    private int updated;

    static {
        MinecraftForge.EVENT_BUS.register(DynamicLights.class);
    }

    /** Sources go with their world. */
    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (INSTANCE.world == event.world) {
            INSTANCE.world = null;
            INSTANCE.sectionOf.clear();
        }
    }

    public static boolean isEnabled() {
        return configEnabled && Minecraft.func_71410_x().field_71441_e != null;
    }

    public static DynamicLights get() {
        INSTANCE.update();
        return INSTANCE;
    }

    public int getLightSourcesCount() {
        return sectionOf.size();
    }

    public int getLastUpdateCount() {
        return updated;
    }

    public ChunkRebuildManager getChunkRebuildManager() {
        return rebuilds;
    }

    private void update() {
        final Minecraft mc = Minecraft.func_71410_x();
        final World w = mc.field_71441_e;
        if (w != world) {
            world = w;
            sectionOf.clear();
        }
        if (w == null || mc.field_71439_g == null || w.func_82737_E() == tick) return;
        tick = w.func_82737_E();
        updated = 0;
        rebuilds.pending.clear();
        final Set<Entity> seen = new HashSet<>();
        // Any entity within 128 blocks of the player, measured horizontally, becomes a source here
        // whether or not it gives off light; the mod's dynamic lights track only entities that
        // emit light, such as a player holding a torch.
        for (Entity e : w.field_72996_f) {
            final double dx = e.field_70165_t - mc.field_71439_g.field_70165_t, dz = e.field_70161_v - mc.field_71439_g.field_70161_v;
            if (dx * dx + dz * dz > RANGE * RANGE) continue;
            seen.add(e);
            final long section = ((long) Math.floor(e.field_70165_t) >> 4) << 40 ^ ((long) Math.floor(e.field_70163_u) >> 4) << 20
                ^ ((long) Math.floor(e.field_70161_v) >> 4);
            final Long before = sectionOf.put(e, section);
            if (e.field_70165_t != e.field_70169_q || e.field_70163_u != e.field_70167_r || e.field_70161_v != e.field_70166_s) updated++;
            if (before == null || before != section) {
                rebuilds.pending.add(section);
                if (before != null) rebuilds.pending.add(before);
            }
        }
        sectionOf.keySet().retainAll(seen);
    }

    public static final class ChunkRebuildManager {

        private final Set<Long> pending = new HashSet<>();

        public int getPendingCount() {
            return pending.size();
        }
    }
}
