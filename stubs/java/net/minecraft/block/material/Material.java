// Stand-in for the game's Material (only the kinds the generated world uses).
package net.minecraft.block.material;

public class Material {
    public static final Material field_151579_a = new Material(false, false); // air
    public static final Material field_151577_b = new Material(true, true);   // grass
    public static final Material field_151578_c = new Material(true, true);   // ground
    public static final Material field_151575_d = new Material(true, true);   // wood
    public static final Material field_151576_e = new Material(true, true);   // rock
    public static final Material field_151586_h = new Material(false, false); // water
    public static final Material field_151584_j = new Material(true, false);  // leaves
    public static final Material field_151595_p = new Material(true, true);   // sand

    private final boolean solid;
    private final boolean opaque;

    private Material(boolean solid, boolean opaque) {
        this.solid = solid;
        this.opaque = opaque;
    }

    /** isSolid */
    public boolean func_76220_a() {
        return solid;
    }

    /** isOpaque */
    public boolean func_76218_k() {
        return opaque;
    }

    /** isLiquid */
    public boolean func_76224_d() {
        // Only water is liquid here; in the game lava's material is liquid too, and this stub has
        // no lava.
        return this == field_151586_h;
    }
}
