/*
 * Caches one frame's client state for debug entries. prepare reads the world and player, derives
 * the block position and chunk, and decides whether a periodic sample is due. beginEntry binds
 * each entry before it runs, and release drops the object references but keeps the sampling state.
 */
package com.pririto.angelica.debug.screen;

import com.pririto.angelica.api.debug.DebugContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

/**
 * The per-frame cache behind {@link DebugContext}.
 */
public final class DebugContextImpl implements DebugContext {

    /**
     * Half a second in nanoseconds: the longest gap between samples while the entries version
     * stays unchanged.
     */
    private static final long SAMPLE_INTERVAL_NS = 500_000_000L;

    private World world;
    private EntityClientPlayerMP player;
    private Chunk chunk;
    private int blockX;
    private int blockY;
    private int blockZ;
    private long nanoTime;
    private boolean sampleDue;
    private boolean sampled;
    private long sampledVersion;
    private long sampledNanos;

    private DebugEntryDef entry;
    private boolean entryFirstSample;

    /** Samples the shared client-state snapshot. */
    public void prepare(Minecraft mc, long nanoTime, long entriesVersion) {
        final World world = mc.field_71441_e;
        final EntityClientPlayerMP player = mc.field_71439_g;
        this.world = world;
        this.player = player;

        Chunk chunk = null;
        // Without both a world and a player, the block coordinates keep their previous values and
        // chunk stays null.
        if (world != null && player != null) {
            this.blockX = MathHelper.func_76128_c(player.field_70165_t);
            this.blockY = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
            this.blockZ = MathHelper.func_76128_c(player.field_70161_v);
            // Shifting by 4 gives chunk coordinates rounded downward, so block -1 is in chunk -1
            // and block 31 is in chunk 1.
            final Chunk c = world.func_72964_e(blockX >> 4, blockZ >> 4);
            if (c != null && !c.func_76621_g()) {
                chunk = c;
            }
        }
        this.chunk = chunk;
        this.nanoTime = nanoTime;
        // If the last sample was at 1_000_000_000 ns, a call at 1_400_000_000 is not due but one
        // at 1_500_000_000 is; the first call, or a changed entriesVersion, is due at once.
        this.sampleDue = !sampled
            || entriesVersion != sampledVersion
            || nanoTime - sampledNanos >= SAMPLE_INTERVAL_NS;
        if (sampleDue) {
            sampled = true;
            sampledVersion = entriesVersion;
            sampledNanos = nanoTime;
        }
    }

    /** Binds this context to the entry about to be sampled. */
    void beginEntry(DebugEntryDef def) {
        this.entry = def;
        this.entryFirstSample = false;
    }

    public void release() {
        world = null;
        player = null;
        chunk = null;
        entry = null;
    }

    @Override
    public World world() {
        return world;
    }

    @Override
    public EntityClientPlayerMP player() {
        return player;
    }

    @Override
    public int blockX() {
        return blockX;
    }

    @Override
    public int blockY() {
        return blockY;
    }

    @Override
    public int blockZ() {
        return blockZ;
    }

    @Override
    public Chunk chunk() {
        return chunk;
    }

    @Override
    public long nanoTime() {
        return nanoTime;
    }

    @Override
    public boolean isSampleDue() {
        final DebugEntryDef def = entry;
        // The first query for a def whose sampleOffered is unset marks it, and the answer stays
        // true until the next beginEntry, so a newly bound entry samples even between intervals.
        if (def != null && !def.sampleOffered) {
            def.sampleOffered = true;
            entryFirstSample = true;
        }
        return sampleDue || entryFirstSample;
    }
}
