// Stand-in for the game's Entity: position, motion, rotation and a bounding box that moves with
// collision against the world's blocks (SRG names).
package net.minecraft.entity;

import java.util.List;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

public class Entity {
    public World field_70170_p;
    public double field_70165_t, field_70163_u, field_70161_v;
    /** prevPosX/Y/Z */
    public double field_70169_q, field_70167_r, field_70166_s;
    /** lastTickPosX/Y/Z */
    public double field_70142_S, field_70137_T, field_70136_U;
    /** motionX/Y/Z */
    public double field_70159_w, field_70181_x, field_70179_y;
    /** rotationYaw, rotationPitch, prevRotationYaw, prevRotationPitch */
    public float field_70177_z, field_70125_A, field_70126_B, field_70127_C;
    public boolean field_70122_E;
    public final AxisAlignedBB field_70121_D = AxisAlignedBB.func_72330_a(0, 0, 0, 0, 0, 0);
    /** width, height, yOffset */
    public float field_70130_N = 0.6F, field_70131_O = 1.8F, field_70129_M;
    /** ignoreFrustumCheck */
    public boolean field_70158_ak;
    /** renderDistanceWeight */
    public double field_70155_l = 1.0;

    public Entity(World world) {
        field_70170_p = world;
    }

    /** setPosition: feet-level box of width x height below posY - yOffset */
    public void func_70107_b(double x, double y, double z) {
        field_70165_t = x;
        field_70163_u = y;
        field_70161_v = z;
        double w = field_70130_N / 2.0, minY = y - field_70129_M;
        field_70121_D.func_72324_b(x - w, minY, z - w, x + w, minY + field_70131_O, z + w);
    }

    /** setLocationAndAngles */
    public void func_70012_b(double x, double y, double z, float yaw, float pitch) {
        field_70169_q = field_70142_S = x;
        field_70167_r = field_70137_T = y;
        field_70166_s = field_70136_U = z;
        field_70177_z = field_70126_B = yaw;
        field_70125_A = field_70127_C = pitch;
        func_70107_b(x, y, z);
    }

    /** onUpdate */
    public void func_70071_h_() {
        // Also sets the last-tick position, which the game sets in the world's entity update
        // before onUpdate; none of the game's fire, water or portal handling runs here.
        field_70169_q = field_70142_S = field_70165_t;
        field_70167_r = field_70137_T = field_70163_u;
        field_70166_s = field_70136_U = field_70161_v;
        field_70126_B = field_70177_z;
        field_70127_C = field_70125_A;
    }

    /** moveEntity: moves by the offset, stopping at block boxes (y first, then x, then z) */
    public void func_70091_d(double dx, double dy, double dz) {
        // Only the clipping order matches the game's moveEntity; there is no step-up, sneak-edge
        // stop or web slowdown.
        List<AxisAlignedBB> boxes = field_70170_p.func_72945_a(this, field_70121_D.func_72321_a(dx, dy, dz));
        double[] d = { dx, dy, dz };
        AxisAlignedBB box = field_70121_D.func_72325_c(0, 0, 0);
        for (int axis : new int[] { 1, 0, 2 }) {
            for (AxisAlignedBB b : boxes) d[axis] = b.clip(box, axis, d[axis]);
            box = box.func_72325_c(axis == 0 ? d[0] : 0, axis == 1 ? d[1] : 0, axis == 2 ? d[2] : 0);
        }
        field_70122_E = dy < 0 && d[1] != dy;
        if (d[0] != dx) field_70159_w = 0;
        if (d[1] != dy) field_70181_x = 0;
        if (d[2] != dz) field_70179_y = 0;
        func_70107_b(field_70165_t + d[0], field_70163_u + d[1], field_70161_v + d[2]);
    }

    /** isInRangeToRender3d */
    public boolean func_145770_h(double x, double y, double z) {
        double dx = field_70165_t - x, dy = field_70163_u - y, dz = field_70161_v - z;
        double size = (field_70121_D.field_72336_d - field_70121_D.field_72340_a + field_70121_D.field_72337_e
            - field_70121_D.field_72338_b + field_70121_D.field_72334_f - field_70121_D.field_72339_c) / 3.0;
        double range = size * 64.0 * field_70155_l;
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    /** Forge: shouldRenderInPass */
    public boolean shouldRenderInPass(int pass) {
        return pass == 0;
    }
}
