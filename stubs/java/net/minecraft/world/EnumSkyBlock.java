// Stand-in for the game's EnumSkyBlock: the two light kinds.
package net.minecraft.world;

public enum EnumSkyBlock {
    Sky(15), Block(0);

    /** defaultLightValue */
    public final int field_77198_c;

    EnumSkyBlock(int value) {
        field_77198_c = value;
    }
}
