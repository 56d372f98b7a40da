// Stand-in for the game's PlayerCapabilities.
package net.minecraft.entity.player;

public class PlayerCapabilities {
    /** isFlying, allowFlying */
    public boolean field_75100_b, field_75101_c = true;
    private final float flySpeed = 0.05F;
    private final float walkSpeed = 0.1F;

    /** getFlySpeed */
    public float func_75093_a() {
        return flySpeed;
    }

    /** getWalkSpeed */
    public float func_75094_b() {
        return walkSpeed;
    }
}
