// Stand-in for the game's World: chunks by chunk coordinates, entities, tile entities, world
// listeners and block light (SRG names).
package net.minecraft.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;

public class World implements IBlockAccess {
    /** provider */
    public final WorldProvider field_73011_w = new WorldProvider();
    /** loadedEntityList */
    public final List<Entity> field_72996_f = new ArrayList<>();
    /** loadedTileEntityList */
    public final List<TileEntity> field_147482_g = new ArrayList<>();
    /** isRemote */
    public boolean field_72995_K;
    /** worldAccesses */
    protected final List<IWorldAccess> field_73021_x = new ArrayList<>();
    protected final Map<Long, Chunk> chunks = new HashMap<>();
    private final Chunk emptyChunk = new Chunk(this, 0, 0, true);
    private long worldTime;

    /** getChunkFromChunkCoords */
    public Chunk func_72964_e(int cx, int cz) {
        return chunks.getOrDefault((long) cx << 32 | (cz & 0xFFFFFFFFL), emptyChunk);
    }

    /** getChunkFromBlockCoords */
    public Chunk func_72938_d(int x, int z) {
        return func_72964_e(x >> 4, z >> 4);
    }

    @Override
    public Block func_147439_a(int x, int y, int z) {
        return func_72938_d(x, z).func_150810_a(x & 15, y, z & 15);
    }

    @Override
    public int func_72805_g(int x, int y, int z) {
        return func_72938_d(x, z).func_76628_c(x & 15, y, z & 15);
    }

    /** setBlock with metadata and flags; relights and tells the listeners */
    public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
        if (!func_72938_d(x, z).func_150807_a(x & 15, y, z & 15, block, meta)) return false;
        // Relights block light of every loaded chunk from scratch; the game relights only around
        // the changed block.
        relightBlocks();
        // Flags are ignored and no neighbors are notified; listeners get
        // markBlockRangeForRenderUpdate where the game calls markBlockForUpdate if flag 2 is set.
        for (IWorldAccess access : field_73021_x) access.func_147585_a(x - 1, 0, z - 1, x + 1, 255, z + 1);
        return true;
    }

    /** getBiomeGenForCoords */
    public BiomeGenBase func_72807_a(int x, int z) {
        return func_72938_d(x, z).biome;
    }

    /** getHeightValue */
    public int func_72976_f(int x, int z) {
        return func_72938_d(x, z).func_76611_b(x & 15, z & 15);
    }

    /** getSavedLightValue */
    public int func_72972_b(EnumSkyBlock kind, int x, int y, int z) {
        return func_72938_d(x, z).func_76614_a(kind, x & 15, y, z & 15);
    }

    /** getLightBrightnessForSkyBlocks: sky light << 20 | block light << 4 */
    public int func_72802_i(int x, int y, int z, int minBlockLight) {
        int sky = func_72972_b(EnumSkyBlock.Sky, x, y, z);
        int block = Math.max(func_72972_b(EnumSkyBlock.Block, x, y, z), minBlockLight);
        return sky << 20 | block << 4;
    }

    /** getCollidingBoundingBoxes: the block boxes inside the box */
    public List<AxisAlignedBB> func_72945_a(Entity entity, AxisAlignedBB box) {
        // Block boxes only, one per block; the game lets a block add several and also adds nearby
        // entities' boxes.
        List<AxisAlignedBB> out = new ArrayList<>();
        for (int x = (int) Math.floor(box.field_72340_a); x < Math.floor(box.field_72336_d + 1); x++) {
            for (int z = (int) Math.floor(box.field_72339_c); z < Math.floor(box.field_72334_f + 1); z++) {
                for (int y = (int) Math.floor(box.field_72338_b) - 1; y < Math.floor(box.field_72337_e + 1); y++) {
                    AxisAlignedBB b = func_147439_a(x, y, z).func_149668_a(this, x, y, z);
                    if (b != null && b.func_72326_a(box)) out.add(b);
                }
            }
        }
        return out;
    }

    /** addWorldAccess */
    public void func_72954_a(IWorldAccess access) {
        field_73021_x.add(access);
    }

    /** removeWorldAccess */
    public void func_72848_b(IWorldAccess access) {
        field_73021_x.remove(access);
    }

    /** spawnEntityInWorld */
    public boolean func_72838_d(Entity entity) {
        // Always adds and returns true; the game refuses an entity, other than a player, whose
        // chunk is not loaded.
        field_72996_f.add(entity);
        for (IWorldAccess access : field_73021_x) access.func_72703_a(entity);
        return true;
    }

    /** setTileEntity */
    public void func_147455_a(int x, int y, int z, TileEntity te) {
        te.field_145850_b = this;
        te.field_145851_c = x;
        te.field_145848_d = y;
        te.field_145849_e = z;
        // Appends even over an existing tile entity, so both tick; the game replaces the old one.
        field_147482_g.add(te);
    }

    /** updateEntities */
    public void func_72939_s() {
        worldTime++;
        for (Entity e : new ArrayList<>(field_72996_f)) e.func_70071_h_();
        for (TileEntity te : field_147482_g) te.func_145845_h();
    }

    /** getTotalWorldTime */
    public long func_82737_E() {
        return worldTime;
    }

    /** Block light from every light-emitting block, spread one level down per step. */
    public void relightBlocks() {
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (Chunk c : chunks.values()) {
            for (int y = 0; y < 256; y++) {
                for (int i = 0; i < 256; i++) {
                    int x = i & 15, z = i >> 4;
                    int emit = c.func_150810_a(x, y, z).lightValue;
                    c.func_76633_a(EnumSkyBlock.Block, x, y, z, emit);
                    if (emit > 0) queue.add(new int[] { c.field_76635_g * 16 + x, y, c.field_76647_h * 16 + z, emit });
                }
            }
        }
        int[][] steps = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            for (int[] s : steps) {
                int x = p[0] + s[0], y = p[1] + s[1], z = p[2] + s[2], level = p[3] - 1;
                Chunk c = func_72938_d(x, z);
                if (c.func_76621_g() || y < 0 || y > 255 || c.func_150810_a(x & 15, y, z & 15).func_149662_c()
                    || c.func_76614_a(EnumSkyBlock.Block, x & 15, y, z & 15) >= level) continue;
                c.func_76633_a(EnumSkyBlock.Block, x & 15, y, z & 15, level);
                queue.add(new int[] { x, y, z, level });
            }
        }
    }
}
