// Stand-in for the game's Blocks: the blocks the generated world is made of.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.block.BlockFence;
import net.minecraft.block.BlockLiquid;
import net.minecraft.block.material.Material;

public class Blocks {
    public static final Block field_150350_a = reg("air", new Block(Material.field_151579_a, 0));
    public static final Block field_150348_b = reg("stone", new Block(Material.field_151576_e, 0x7d7d7d));
    public static final Block field_150349_c = reg("grass", new Block(Material.field_151577_b, 0x5f9f35));
    public static final Block field_150346_d = reg("dirt", new Block(Material.field_151578_c, 0x866043));
    public static final Block field_150354_m = reg("sand", new Block(Material.field_151595_p, 0xdbd3a0));
    public static final Block field_150364_r = reg("log", new Block(Material.field_151575_d, 0x665132));
    public static final Block field_150362_t = reg("leaves", new Block(Material.field_151584_j, 0x3a7a20));
    public static final Block field_150355_j = reg("water", new BlockLiquid(Material.field_151586_h, 0x2f5fdf));
    public static final Block field_150422_aJ = reg("fence", new BlockFence(Material.field_151575_d, 0x9f844d));
    public static final Block field_150426_aN = reg("glowstone", glow(new Block(Material.field_151576_e, 0xf0d080)));

    private static Block reg(String name, Block block) {
        // Every block goes in under id 0, so getIDForObject gives 0 for each; in the game each
        // block has its own id, stone being 1.
        Block.field_149771_c.func_148756_a(0, name, block);
        return block;
    }

    private static Block glow(Block block) {
        block.lightValue = 15;
        return block;
    }
}
