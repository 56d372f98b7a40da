// Stand-in for the game's TileEntity (SRG names).
package net.minecraft.tileentity;

import net.minecraft.block.Block;
import net.minecraft.world.World;

public class TileEntity {
    /** worldObj */
    public World field_145850_b;
    /** xCoord, yCoord, zCoord */
    public int field_145851_c, field_145848_d, field_145849_e;
    /** blockMetadata, -1 until read */
    public int field_145847_g = -1;

    /** getWorldObj */
    public World func_145831_w() {
        return field_145850_b;
    }

    /** getBlockMetadata */
    public int func_145832_p() {
        if (field_145847_g == -1) field_145847_g = field_145850_b.func_72805_g(field_145851_c, field_145848_d, field_145849_e);
        return field_145847_g;
    }

    /** getBlockType */
    public Block func_145838_q() {
        return field_145850_b.func_147439_a(field_145851_c, field_145848_d, field_145849_e);
    }

    /** updateEntity */
    public void func_145845_h() {}
}
