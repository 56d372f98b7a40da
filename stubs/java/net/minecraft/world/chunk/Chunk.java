// Stand-in for the game's Chunk: 16x256x16 blocks with metadata, sky and block light, a
// height map and a biome (SRG names).
package net.minecraft.world.chunk;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;

public class Chunk {
    public final World field_76637_e;
    /** xPosition, zPosition */
    public final int field_76635_g, field_76647_h;
    public BiomeGenBase biome = BiomeGenBase.field_76772_c;
    private final Block[] blocks;
    private final byte[] meta, sky, light;
    /** heightMap: per column, the y above the topmost block that stops light */
    public final int[] field_76634_f = new int[256];
    private final boolean empty;
    private boolean lit;

    public Chunk(World world, int x, int z) {
        this(world, x, z, false);
    }

    public Chunk(World world, int x, int z, boolean empty) {
        field_76637_e = world;
        field_76635_g = x;
        field_76647_h = z;
        this.empty = empty;
        int n = empty ? 0 : 65536;
        blocks = new Block[n];
        meta = new byte[n];
        sky = new byte[n];
        light = new byte[n];
        java.util.Arrays.fill(blocks, Blocks.field_150350_a);
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    private static boolean outside(int y) {
        return y < 0 || y > 255;
    }

    /** getBlock */
    public Block func_150810_a(int x, int y, int z) {
        return empty || outside(y) ? Blocks.field_150350_a : blocks[index(x, y, z)];
    }

    /** getBlockMetadata */
    public int func_76628_c(int x, int y, int z) {
        return empty || outside(y) ? 0 : meta[index(x, y, z)];
    }

    /** func_150807_a: sets a block and metadata, then relights the column */
    public boolean func_150807_a(int x, int y, int z, Block block, int m) {
        if (empty || outside(y)) return false;
        blocks[index(x, y, z)] = block;
        meta[index(x, y, z)] = (byte) m;
        if (lit) relightColumn(x, z);
        return true;
    }

    /** getHeightValue */
    public int func_76611_b(int x, int z) {
        return field_76634_f[z << 4 | x];
    }

    /** getSavedLightValue */
    public int func_76614_a(EnumSkyBlock kind, int x, int y, int z) {
        if (empty || outside(y)) return y > 255 ? kind.field_77198_c : 0;
        return (kind == EnumSkyBlock.Sky ? sky : light)[index(x, y, z)];
    }

    /** setLightValue */
    public void func_76633_a(EnumSkyBlock kind, int x, int y, int z, int value) {
        if (!empty && !outside(y)) (kind == EnumSkyBlock.Sky ? sky : light)[index(x, y, z)] = (byte) value;
    }

    /** getBlockLightValue: sky light less skySubtracted, or block light when brighter */
    public int func_76629_c(int x, int y, int z, int skySubtracted) {
        return Math.max(func_76614_a(EnumSkyBlock.Sky, x, y, z) - skySubtracted,
            func_76614_a(EnumSkyBlock.Block, x, y, z));
    }

    /** getTopFilledSegment: the base y of the highest 16-high section holding a block */
    public int func_76625_h() {
        for (int y = empty ? -1 : 255; y >= 0; y--) {
            for (int i = 0; i < 256; i++) {
                if (blocks[y << 8 | i] != Blocks.field_150350_a) return y & ~15;
            }
        }
        return 0;
    }

    /** isEmpty */
    public boolean func_76621_g() {
        return empty;
    }

    /** generateSkylightMap: height map and sky light of every column */
    public void func_76603_b() {
        for (int i = 0; i < 256; i++) relightColumn(i & 15, i >> 4);
        lit = true;
    }

    /** Height map and sky light of one column: full light down to the first opaque block, less under water. */
    public void relightColumn(int x, int z) {
        int level = 15;
        int height = 0;
        for (int y = 255; y >= 0; y--) {
            Block b = blocks[index(x, y, z)];
            if (b.func_149662_c()) level = 0;
            else if (b != Blocks.field_150350_a) level = Math.max(0, level - (b.func_149688_o().func_76224_d() ? 2 : 1));
            if (height == 0 && b != Blocks.field_150350_a && (b.func_149662_c() || b.func_149688_o().func_76224_d())) {
                height = y + 1;
            }
            sky[index(x, y, z)] = (byte) level;
        }
        field_76634_f[z << 4 | x] = height;
    }
}
