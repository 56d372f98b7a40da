package com.pririto.angelica.debug.screen.renderers;

import java.util.Arrays;

import net.minecraft.block.Block;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Blocks;
import net.minecraft.util.MathHelper;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

/**
 * A rebuild's view of the world around the viewer, with cached chunk lookups and registration of
 * the regions it watches for changes.
 */
final class ScanState implements CubeWalker.Sink {

    interface CellVisitor {
        /**
         * Visit one cell. Returning {@code false} leaves the budget unspent, so a cell that emits
         * nothing doesn't count against it.
         *
         * @return whether the cell emitted anything
         */
        boolean visitCell(ScanState scan, DebugMeshData mesh, int x, int y, int z);
    }

    private final DebugWorldChanges changes;
    private World world;
    private EntityLivingBase viewer;
    // A small chunk cache indexed by the parity of the chunk coordinates, so neighbouring chunks
    // never evict each other.
    private final Chunk[] chunks = new Chunk[4];
    private final int[] chunkX = new int[4];
    private final int[] chunkZ = new int[4];
    // The chunk of the cell being visited, so reads at that same column skip the lookup.
    private Chunk column;
    private int columnX, columnZ;
    /**
     * These are floored, so negative coordinates round down. They are fixed at begin for the whole
     * rebuild.
     */
    private int viewerX, viewerY, viewerZ;
    /** Slot under which this state's watched regions are registered. */
    int slot;

    ScanState(DebugWorldChanges changes) {
        this.changes = changes;
    }

    /** Point the state at the world to read and the entity to centre on. */
    void begin(World world, EntityLivingBase viewer) {
        this.world = world;
        this.viewer = viewer;
        viewerX = MathHelper.func_76128_c(viewer.field_70165_t);
        viewerY = MathHelper.func_76128_c(viewer.field_70163_u);
        viewerZ = MathHelper.func_76128_c(viewer.field_70161_v);
    }

    /**
     * Drops the world and chunk references so nothing is held between rebuilds. The next begin
     * re-points the state.
     */
    void end() {
        world = null;
        viewer = null;
        visitor = null;
        mesh = null;
        column = null;
        Arrays.fill(chunks, null);
    }

    /**
     * Throws if called before begin or after end, since world is null then.
     */
    private Chunk chunk(int x, int z) {
        if (column != null && x == columnX && z == columnZ) return column;

        final int cx = x >> 4;
        final int cz = z >> 4;
        final int slot = ((cx & 1) << 1) | (cz & 1);
        Chunk chunk = chunks[slot];
        // A slot is refetched when it is empty or holds another chunk with the same parity.
        if (chunk == null || chunkX[slot] != cx || chunkZ[slot] != cz) {
            chunk = world.func_72964_e(cx, cz);
            chunks[slot] = chunk;
            chunkX[slot] = cx;
            chunkZ[slot] = cz;
        }
        return chunk;
    }

    World world() {
        return world;
    }

    EntityLivingBase viewer() {
        return viewer;
    }

    int viewerX() {
        return viewerX;
    }

    int viewerY() {
        return viewerY;
    }

    int viewerZ() {
        return viewerZ;
    }

    /** Whether the chunk containing this position is loaded, i.e. not an empty chunk. */
    boolean isLoaded(int x, int z) {
        return !chunk(x, z).func_76621_g();
    }

    Block getBlock(int x, int y, int z) {
        // Out-of-range heights read as air instead of indexing the chunk.
        if (y < 0 || y > 255) return Blocks.field_150350_a;
        final Chunk chunk = chunk(x, z);
        if (chunk.func_76621_g()) return Blocks.field_150350_a;
        return chunk.func_150810_a(x & 15, y, z & 15);
    }

    int getBlockMetadata(int x, int y, int z) {
        if (y < 0 || y > 255) return 0;
        final Chunk chunk = chunk(x, z);
        if (chunk.func_76621_g()) return 0;
        return chunk.func_76628_c(x & 15, y, z & 15);
    }

    int getSavedLight(EnumSkyBlock type, int x, int y, int z) {
        if (y < 0 || y > 255) return 0;
        final Chunk chunk = chunk(x, z);
        if (chunk.func_76621_g()) return 0;
        return chunk.func_76614_a(type, x & 15, y, z & 15);
    }

    int getHeight(int x, int z) {
        final Chunk chunk = chunk(x, z);
        if (chunk.func_76621_g()) return 0;
        // An unloaded chunk reads as height 0.
        return chunk.func_76611_b(x & 15, z & 15);
    }

    private CellVisitor visitor;
    private DebugMeshData mesh;
    private int budget;

    /**
     * Walk the cube of blocks around the player, watching it and visiting each cell. Cells in
     * unloaded chunks are never visited, and cost nothing.
     *
     * @param radius the cube half-size
     * @param maxCells how many visited cells may emit before the walk stops
     */
    void scanCube(int radius, int maxCells, CellVisitor visitor, DebugMeshData mesh) {
        final int cx = viewerX;
        final int cy = viewerY;
        final int cz = viewerZ;
        // One past the edge, so that a change just outside the cube is noticed too.
        watch(cx - radius - 1, cy - radius - 1, cz - radius - 1, cx + radius + 1, cy + radius + 1, cz + radius + 1);
        this.visitor = visitor;
        this.mesh = mesh;
        this.budget = maxCells;
        CubeWalker.walk(cx, cy, cz, radius, this);
    }

    @Override
    public boolean cell(int x, int y, int z) {
        // Skip cells in unloaded chunks; only cells whose visit emits something spend the budget.
        // The chunk is remembered as the current column so the visitor's reads here stay cached.
        final Chunk chunk = chunk(x, z);
        // Returning true keeps the walk going. Only false stops it.
        if (chunk.func_76621_g()) return true;
        column = chunk;
        columnX = x;
        columnZ = z;
        if (!visitor.visitCell(this, mesh, x, y, z)) return true;
        // The walk stops once maxCells emitting cells have been visited. A maxCells of 0 or less
        // still allows one.
        return --budget > 0;
    }

    /**
     * Register a region whose changes should trigger a rebuild, with heights clamped to the world.
     */
    void watch(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Only y is clamped. x and z are passed through unchanged.
        changes.watch(slot, minX, Math.max(0, minY), minZ, maxX, Math.min(255, maxY), maxZ);
    }
}
