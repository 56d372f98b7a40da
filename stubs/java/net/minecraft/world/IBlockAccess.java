// Stand-in for the game's IBlockAccess (SRG names).
package net.minecraft.world;

import net.minecraft.block.Block;

public interface IBlockAccess {
    /** getBlock */
    Block func_147439_a(int x, int y, int z);

    /** getBlockMetadata */
    int func_72805_g(int x, int y, int z);
}
