// Stand-in for the game's Block: a full cube of one material, drawn as a plain coloured cube.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

public class Block {
    /** blockRegistry */
    public static final RegistryNamespaced field_149771_c = new RegistryNamespaced();

    protected final Material field_149764_J;
    /** The stand-in's own: the RGB the game draws this block's cube with. */
    public final int color;
    /** The stand-in's own: light emitted (0-15). */
    public int lightValue;

    public Block(Material material, int color) {
        this.field_149764_J = material;
        this.color = color;
    }

    /** getMaterial */
    public Material func_149688_o() {
        return field_149764_J;
    }

    /** isOpaqueCube */
    public boolean func_149662_c() {
        return field_149764_J.func_76218_k();
    }

    /** getRenderType: 0 standard cube, -1 not drawn */
    public int func_149645_b() {
        return field_149764_J == Material.field_151579_a ? -1 : 0;
    }

    /** getCollisionBoundingBoxFromPool */
    public AxisAlignedBB func_149668_a(World world, int x, int y, int z) {
        return field_149764_J.func_76220_a() ? AxisAlignedBB.func_72330_a(x, y, z, x + 1, y + 1, z + 1) : null;
    }

    /** Forge: isAir */
    public boolean isAir(IBlockAccess world, int x, int y, int z) {
        return field_149764_J == Material.field_151579_a;
    }

    /** Forge: isSideSolid */
    public boolean isSideSolid(IBlockAccess world, int x, int y, int z, ForgeDirection side) {
        return func_149662_c();
    }

    /** The stand-in's own: box the game draws, in block-local coordinates. */
    public double[] renderBox() {
        return new double[] { 0, 0, 0, 1, 1, 1 };
    }
}
