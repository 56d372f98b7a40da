// Stand-in for the game's EntityPlayer: eye-level posY, capabilities, flying.
package net.minecraft.entity.player;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

public class EntityPlayer extends EntityLivingBase {
    /** capabilities */
    public final PlayerCapabilities field_71075_bZ = new PlayerCapabilities();

    public EntityPlayer(World world) {
        super(world);
        field_70129_M = 1.62F;
    }

    @Override
    public void func_70636_d() {
        if (!field_71075_bZ.field_75100_b) {
            super.func_70636_d();
            return;
        }
        // Steps half the inputs per tick; the game's flight keeps momentum at its fly speed.
        float yaw = (float) Math.toRadians(field_70177_z);
        double sin = Math.sin(yaw), cos = Math.cos(yaw), speed = 0.5;
        func_70091_d((field_70702_br * cos - field_70701_bs * sin) * speed, field_70181_x * speed,
            (field_70701_bs * cos + field_70702_br * sin) * speed);
    }
}
