// Stand-in for the game's client player: moved by the keys the game reads each tick.
package net.minecraft.client.entity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class EntityClientPlayerMP extends EntityPlayer {
    public EntityClientPlayerMP(World world) {
        super(world);
    }

    /** Sets this tick's movement input (forward, strafe, jump/up, sneak/down). */
    public void setInput(float forward, float strafe, boolean jump, boolean sneak) {
        field_70701_bs = forward;
        field_70702_br = strafe;
        field_70703_bu = jump;
        if (field_71075_bZ.field_75100_b) field_70181_x = (jump ? 1 : 0) - (sneak ? 1 : 0);
    }

    /** setAngles: turns by mouse movement */
    public void func_70082_c(float yaw, float pitch) {
        field_70177_z += yaw * 0.15F;
        field_70125_A = Math.max(-90.0F, Math.min(90.0F, field_70125_A - pitch * 0.15F));
    }
}
