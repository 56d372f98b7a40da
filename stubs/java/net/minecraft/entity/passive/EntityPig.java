// Stand-in for the game's pig: wanders about, turning now and then.
package net.minecraft.entity.passive;

import java.util.Random;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

public class EntityPig extends EntityLivingBase {
    private final Random random = new Random();

    public EntityPig(World world) {
        super(world);
        field_70130_N = 0.9F;
        field_70131_O = 0.9F;
    }

    /**
     * Random wandering and jumping in this stub; the game's pig moves by its AI tasks.
     */
    @Override
    public void func_70636_d() {
        if (random.nextInt(60) == 0) field_70177_z += random.nextInt(180) - 90;
        field_70701_bs = random.nextInt(4) == 0 ? 0 : 0.5F;
        field_70703_bu = field_70159_w == 0 || field_70179_y == 0;
        super.func_70636_d();
    }
}
