package com.pririto.angelica.debug.screen.renderers;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.IWorldAccess;

/**
 * World change listener for the debug renderers. Every block event is reduced here to one dirty
 * bit per renderer slot: an integer range-overlap test against that slot's watched box.
 */
final class DebugWorldChanges implements IWorldAccess {

    /** Six ints per slot -- the watched box (minX, minY, minZ, maxX, maxY, maxZ). */
    final int[] box;
    /** Pending-dirty flag per slot; set by a change landing in its box, cleared on rebuild. */
    final boolean[] dirty;

    /**
     * Every box starts empty, so nothing is dirtied until a renderer watches a region.
     */
    DebugWorldChanges(int slots) {
        this.box = new int[slots * 6];
        this.dirty = new boolean[slots];
        for (int i = 0; i < slots; i++) {
            clearBox(i);
        }
    }

    /** Grows a slot's watched box to cover the given cuboid; an empty cuboid is ignored. */
    void watch(int slot, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Inverted bounds are treated as empty and leave the box unchanged.
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            return;
        }
        // Boxes are packed six ints per slot: slot 2 occupies indices 12 to 17.
        final int o = slot * 6;
        // Only grows the box, so a slot's watched region is the union of every watch call since
        // its last clear.
        if (minX < box[o]) {
            box[o] = minX;
        }
        if (minY < box[o + 1]) {
            box[o + 1] = minY;
        }
        if (minZ < box[o + 2]) {
            box[o + 2] = minZ;
        }
        if (maxX > box[o + 3]) {
            box[o + 3] = maxX;
        }
        if (maxY > box[o + 4]) {
            box[o + 4] = maxY;
        }
        if (maxZ > box[o + 5]) {
            box[o + 5] = maxZ;
        }
    }

    /** Resets a slot's box to the empty sentinel (min MAX / max MIN) and clears its dirty flag. */
    void clearBox(int slot) {
        final int o = slot * 6;
        // The MAX/MIN sentinel makes the first watch set every bound outright, and touch rejects
        // it via its min not exceeding max.
        box[o] = Integer.MAX_VALUE;
        box[o + 1] = Integer.MAX_VALUE;
        box[o + 2] = Integer.MAX_VALUE;
        box[o + 3] = Integer.MIN_VALUE;
        box[o + 4] = Integer.MIN_VALUE;
        box[o + 5] = Integer.MIN_VALUE;
        dirty[slot] = false;
    }

    boolean isDirty(int slot) {
        return dirty[slot];
    }

    /** Marks dirty every slot whose box overlaps the given cuboid. */
    void touch(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        final int n = dirty.length;
        for (int i = 0, o = 0; i < n; i++, o += 6) {
            // The first test skips empty boxes; the rest is inclusive overlap on each axis, so a
            // cuboid touching a box edge still dirties it.
            if (box[o] <= box[o + 3] && maxX >= box[o] && minX <= box[o + 3] && maxY >= box[o + 1]
                && minY <= box[o + 4]
                && maxZ >= box[o + 2]
                && minZ <= box[o + 5]) {
                // Only sets flags; repeated touches are idempotent until the rebuild clears them.
                dirty[i] = true;
            }
        }
    }

    @Override
    public void func_147586_a(int x, int y, int z) {
        touch(x, y, z, x, y, z);
    }

    @Override
    public void func_147588_b(int x, int y, int z) {
        touch(x, y, z, x, y, z);
    }

    @Override
    public void func_147585_a(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Orders the corners, since touch assumes min not above max on every axis.
        touch(Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1), Math.max(x0, x1), Math.max(y0, y1),
            Math.max(z0, z1));
    }

    // Everything else is ignored: pure-feedback events that don't affect a debug overlay.
    @Override
    public void func_72704_a(String sound, double x, double y, double z, float volume, float pitch) {}

    @Override
    public void func_85102_a(EntityPlayer player, String sound, double x, double y, double z, float volume,
        float pitch) {}

    @Override
    public void func_72708_a(String particle, double x, double y, double z, double motionX, double motionY,
        double motionZ) {}

    @Override
    public void func_72703_a(Entity entity) {}

    @Override
    public void func_72709_b(Entity entity) {}

    @Override
    public void func_72702_a(String record, int x, int y, int z) {}

    @Override
    public void func_82746_a(int effect, int x, int y, int z, int data) {}

    @Override
    public void func_72706_a(EntityPlayer player, int effect, int x, int y, int z, int data) {}

    @Override
    public void func_147587_b(int breakerId, int x, int y, int z, int progress) {}

    @Override
    public void func_147584_b() {}
}
