// Stand-in for the game's BlockLiquid (water); metadata is the flow level (0 = source).
package net.minecraft.block;

import net.minecraft.block.material.Material;

public class BlockLiquid extends Block {
    public BlockLiquid(Material material, int color) {
        super(material, color);
    }

    /** getLiquidHeightPercent: the part of the block above the liquid's surface */
    public static float func_149801_b(int meta) {
        if (meta >= 8) meta = 0;
        return (meta + 1) / 9.0F;
    }

    @Override
    public int func_149645_b() {
        return 4;
    }

    @Override
    public double[] renderBox() {
        return new double[] { 0, 0, 0, 1, 1 - func_149801_b(0), 1 };
    }
}
