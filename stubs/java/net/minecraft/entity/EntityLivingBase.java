// Stand-in for the game's EntityLivingBase: walks with the move inputs, falls and jumps.
package net.minecraft.entity;

import net.minecraft.world.World;

public class EntityLivingBase extends Entity {
    /** moveStrafing, moveForward */
    public float field_70702_br, field_70701_bs;
    /** isJumping */
    protected boolean field_70703_bu;

    public EntityLivingBase(World world) {
        super(world);
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        func_70636_d();
    }

    /** onLivingUpdate: input to motion, gravity, friction */
    public void func_70636_d() {
        // The game's version also handles water, lava and ladders and caps input length at one;
        // this does neither.
        if (field_70703_bu && field_70122_E) field_70181_x = 0.42;
        float speed = field_70122_E ? 0.1F : 0.02F;
        float yaw = (float) Math.toRadians(field_70177_z);
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        field_70159_w += (field_70702_br * cos - field_70701_bs * sin) * speed;
        field_70179_y += (field_70701_bs * cos + field_70702_br * sin) * speed;
        func_70091_d(field_70159_w, field_70181_x, field_70179_y);
        field_70181_x = (field_70181_x - 0.08) * 0.98;
        double friction = field_70122_E ? 0.546 : 0.91;
        field_70159_w *= friction;
        field_70179_y *= friction;
    }
}
