// Stand-in for the game's BlockFence: a post, not a full cube, with a 1.5-block collision box.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

public class BlockFence extends Block {
    public BlockFence(Material material, int color) {
        super(material, color);
    }

    @Override
    public boolean func_149662_c() {
        return false;
    }

    @Override
    public int func_149645_b() {
        return 11;
    }

    @Override
    public AxisAlignedBB func_149668_a(World world, int x, int y, int z) {
        return AxisAlignedBB.func_72330_a(x + 0.375, y, z + 0.375, x + 0.625, y + 1.5, z + 0.625);
    }

    @Override
    public double[] renderBox() {
        return new double[] { 0.375, 0, 0.375, 0.625, 1, 0.625 };
    }
}
