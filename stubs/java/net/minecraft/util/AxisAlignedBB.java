// Stand-in for the game's AxisAlignedBB (SRG names).
package net.minecraft.util;

public class AxisAlignedBB {
    public double field_72340_a, field_72338_b, field_72339_c, field_72336_d, field_72337_e, field_72334_f;

    private AxisAlignedBB(double x0, double y0, double z0, double x1, double y1, double z1) {
        func_72324_b(x0, y0, z0, x1, y1, z1);
    }

    /** getBoundingBox */
    public static AxisAlignedBB func_72330_a(double x0, double y0, double z0, double x1, double y1, double z1) {
        return new AxisAlignedBB(x0, y0, z0, x1, y1, z1);
    }

    /** setBounds */
    public AxisAlignedBB func_72324_b(double x0, double y0, double z0, double x1, double y1, double z1) {
        field_72340_a = x0;
        field_72338_b = y0;
        field_72339_c = z0;
        field_72336_d = x1;
        field_72337_e = y1;
        field_72334_f = z1;
        return this;
    }

    /** expand */
    public AxisAlignedBB func_72314_b(double x, double y, double z) {
        return func_72330_a(field_72340_a - x, field_72338_b - y, field_72339_c - z, field_72336_d + x,
            field_72337_e + y, field_72334_f + z);
    }

    /** getOffsetBoundingBox */
    public AxisAlignedBB func_72325_c(double x, double y, double z) {
        return func_72330_a(field_72340_a + x, field_72338_b + y, field_72339_c + z, field_72336_d + x,
            field_72337_e + y, field_72334_f + z);
    }

    /** addCoord: grows the box along a movement vector */
    public AxisAlignedBB func_72321_a(double x, double y, double z) {
        return func_72330_a(field_72340_a + Math.min(0, x), field_72338_b + Math.min(0, y),
            field_72339_c + Math.min(0, z), field_72336_d + Math.max(0, x), field_72337_e + Math.max(0, y),
            field_72334_f + Math.max(0, z));
    }

    /** intersectsWith */
    public boolean func_72326_a(AxisAlignedBB o) {
        return o.field_72336_d > field_72340_a && o.field_72340_a < field_72336_d && o.field_72337_e > field_72338_b
            && o.field_72338_b < field_72337_e && o.field_72334_f > field_72339_c && o.field_72339_c < field_72334_f;
    }

    /** calculateXOffset / calculateYOffset / calculateZOffset in one: how far o may move along axis before hitting this */
    public double clip(AxisAlignedBB o, int axis, double d) {
        double[] a = { field_72340_a, field_72338_b, field_72339_c, field_72336_d, field_72337_e, field_72334_f };
        double[] b = { o.field_72340_a, o.field_72338_b, o.field_72339_c, o.field_72336_d, o.field_72337_e, o.field_72334_f };
        for (int i = 0; i < 3; i++) {
            if (i != axis && (b[i + 3] <= a[i] || b[i] >= a[i + 3])) return d;
        }
        if (d > 0 && b[axis + 3] <= a[axis]) return Math.min(d, a[axis] - b[axis + 3]);
        if (d < 0 && b[axis] >= a[axis + 3]) return Math.max(d, a[axis + 3] - b[axis]);
        return d;
    }
}
