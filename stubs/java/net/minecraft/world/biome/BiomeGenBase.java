// Stand-in for the game's BiomeGenBase (the biomes the generated world uses).
package net.minecraft.world.biome;

public class BiomeGenBase {
    public static final BiomeGenBase field_76771_b = new BiomeGenBase("Ocean");
    public static final BiomeGenBase field_76772_c = new BiomeGenBase("Plains");
    public static final BiomeGenBase field_76767_f = new BiomeGenBase("Forest");

    /** biomeName */
    public final String field_76791_y;

    public BiomeGenBase(String name) {
        field_76791_y = name;
    }
}
