// Stand-in for the game's IWorldAccess: listeners told of block, entity and sound changes.
package net.minecraft.world;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;

public interface IWorldAccess {
    /** markBlockForUpdate */
    void func_147586_a(int x, int y, int z);

    /** markBlockForRenderUpdate */
    void func_147588_b(int x, int y, int z);

    /** markBlockRangeForRenderUpdate */
    void func_147585_a(int x0, int y0, int z0, int x1, int y1, int z1);

    /** playSound */
    void func_72704_a(String sound, double x, double y, double z, float volume, float pitch);

    /** playSoundToNearExcept */
    void func_85102_a(EntityPlayer player, String sound, double x, double y, double z, float volume, float pitch);

    /** spawnParticle */
    void func_72708_a(String particle, double x, double y, double z, double mx, double my, double mz);

    /** onEntityCreate */
    void func_72703_a(Entity entity);

    /** onEntityDestroy */
    void func_72709_b(Entity entity);

    /** playRecord */
    void func_72702_a(String record, int x, int y, int z);

    /** broadcastSound */
    void func_82746_a(int effect, int x, int y, int z, int data);

    /** playAuxSFX */
    void func_72706_a(EntityPlayer player, int effect, int x, int y, int z, int data);

    /** destroyBlockPartially */
    void func_147587_b(int breakerId, int x, int y, int z, int progress);

    /** onStaticEntitiesChanged */
    void func_147584_b();
}
