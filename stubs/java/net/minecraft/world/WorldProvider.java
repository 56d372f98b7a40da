// Stand-in for the game's WorldProvider: the overworld.
package net.minecraft.world;

public class WorldProvider {
    /** dimensionId */
    public int field_76574_g;
    /** hasNoSky */
    public boolean field_76576_e;

    /** getDimensionName */
    public String func_80007_l() {
        return "Overworld";
    }
}
