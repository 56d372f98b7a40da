// Stand-in for the mod's render section manager: the 16-high section columns of the loaded chunks
// within the render distance, and the animated sprites their blocks use; the sections that hold
// blocks, each with the face-to-face visibility flood-filled through its non-opaque blocks, kept
// per section until a block change reaches it; so is each section's mesh.
package com.pririto.angelica.rendering.celeritas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLiquid;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.world.IWorldAccess;
import net.minecraft.world.chunk.Chunk;

import org.mibevia.embeddium.impl.render.chunk.LocalSectionIndex;
import org.mibevia.embeddium.impl.render.chunk.RenderSection;
import org.mibevia.embeddium.impl.render.chunk.lists.ChunkRenderList;
import org.mibevia.embeddium.impl.render.chunk.lists.SortedRenderLists;
import org.mibevia.embeddium.impl.render.chunk.occlusion.VisibilityEncoding;
import org.mibevia.embeddium.impl.render.chunk.region.RenderRegion;

public final class AngelicaRenderSectionManager implements IWorldAccess {
    /** Marks a section without blocks, which has no geometry. */
    private static final long NO_GEOMETRY = Long.MIN_VALUE;

    private final CeleritasWorldRenderer renderer;
    private final Map<Long, Long> visibility = new HashMap<>();
    private final Map<Long, SectionMesh> meshes = new HashMap<>();

    AngelicaRenderSectionManager(CeleritasWorldRenderer renderer) {
        this.renderer = renderer;
        renderer.world().func_72954_a(this);
    }

    public int getTotalSections() {
        return loadedChunks().size() * 16;
    }

    /** "A: n": sprites animated by the blocks in view (each liquid has a still and a flowing one). */
    public String getTickerDebugString() {
        final Set<Block> liquids = new HashSet<>();
        for (Chunk chunk : loadedChunks()) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    final int top = chunk.func_76611_b(x, z);
                    for (int y = Math.max(0, top - 8); y < top; y++) {
                        final Block block = chunk.func_150810_a(x, y, z);
                        if (block instanceof BlockLiquid) liquids.add(block);
                    }
                }
            }
        }
        return "A: " + liquids.size() * 2;
    }

    List<Chunk> loadedChunks() {
        final List<Chunk> out = new ArrayList<>();
        final Entity player = Minecraft.func_71410_x().field_71439_g;
        if (player == null) return out;
        final int r = renderer.getEffectiveRenderDistance();
        final int cx = (int) Math.floor(player.field_70165_t) >> 4, cz = (int) Math.floor(player.field_70161_v) >> 4;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                final Chunk chunk = renderer.world().func_72964_e(x, z);
                if (chunk != null && !chunk.func_76621_g()) out.add(chunk);
            }
        }
        return out;
    }

    private static long key(int x, int y, int z) {
        return (long) x << 40 ^ (long) (z & 0xFFFFFF) << 8 ^ y;
    }

    /** The sections holding blocks, by region. */
    public SortedRenderLists getRenderLists() {
        // Every section with blocks in the loaded chunks goes into these lists, in chunk loop
        // order, with no frustum or occlusion culling; the real manager fills its lists from a
        // culled visibility search outward from the camera's section.
        final Map<Long, ChunkRenderList> regions = new LinkedHashMap<>();
        for (Chunk chunk : loadedChunks()) {
            final int x = chunk.field_76635_g, z = chunk.field_76647_h;
            for (int y = 0; y < 16; y++) {
                final int sy = y;
                final long data = visibility.computeIfAbsent(key(x, y, z), k -> floodFill(chunk, sy));
                if (data == NO_GEOMETRY) continue;
                final int rx = x >> 3 << 3, ry = y >> 2 << 2, rz = z >> 3 << 3;
                final ChunkRenderList list = regions.computeIfAbsent(key(rx, ry, rz), k -> new ChunkRenderList(new RenderRegion(rx, ry, rz)));
                final int local = LocalSectionIndex.pack(x - rx, y - ry, z - rz);
                list.getRegion().setSection(local, new RenderSection(data));
                list.add(local);
            }
        }
        return new SortedRenderLists(new ArrayList<>(regions.values()));
    }

    /** The mesh of section (x, y, z) at {@code localIndex} of its region, built on first use after a block change reached it. */
    SectionMesh mesh(int x, int y, int z, int localIndex, ChunkRenderer chunks) {
        // The mesh is built synchronously here, on the calling thread, the first time it is drawn;
        // the real manager compiles sections on background builder threads and uploads the
        // finished meshes later.
        return meshes.computeIfAbsent(key(x, y, z), k -> new SectionMesh(renderer.world(), x, y, z, localIndex, chunks));
    }

    void deleteMeshes() {
        meshes.values().forEach(SectionMesh::delete);
        meshes.clear();
    }

    /** Connects the faces touched by each connected set of non-opaque cells of section {@code sy}. */
    private static long floodFill(Chunk chunk, int sy) {
        final boolean[] open = new boolean[4096];
        boolean blocks = false;
        for (int i = 0; i < 4096; i++) {
            final Block block = chunk.func_150810_a(i & 15, sy << 4 | i >> 8, i >> 4 & 15);
            blocks |= block != Blocks.field_150350_a;
            open[i] = !block.func_149662_c();
        }
        if (!blocks) return NO_GEOMETRY;
        long data = 0;
        final int[] stack = new int[4096];
        for (int start = 0; start < 4096; start++) {
            if (!open[start]) continue;
            open[start] = false;
            int top = 0, faces = 0;
            stack[top++] = start;
            while (top > 0) {
                final int i = stack[--top], x = i & 15, z = i >> 4 & 15, y = i >> 8;
                // Faces in GraphDirection order: down, up, north, south, west, east.
                faces |= (y == 0 ? 1 : 0) | (y == 15 ? 2 : 0) | (z == 0 ? 4 : 0) | (z == 15 ? 8 : 0) | (x == 0 ? 16 : 0) | (x == 15 ? 32 : 0);
                for (int n : new int[] {x > 0 ? i - 1 : -1, x < 15 ? i + 1 : -1, z > 0 ? i - 16 : -1, z < 15 ? i + 16 : -1, y > 0 ? i - 256 : -1, y < 15 ? i + 256 : -1}) {
                    if (n >= 0 && open[n]) {
                        open[n] = false;
                        stack[top++] = n;
                    }
                }
            }
            data = VisibilityEncoding.connectAll(data, faces);
        }
        return data;
    }

    private void dropSections(int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = x0 >> 4; x <= x1 >> 4; x++) {
            for (int z = z0 >> 4; z <= z1 >> 4; z++) {
                for (int y = Math.max(0, y0) >> 4; y <= Math.min(255, y1) >> 4; y++) {
                    visibility.remove(key(x, y, z));
                    final SectionMesh mesh = meshes.remove(key(x, y, z));
                    if (mesh != null) mesh.delete();
                }
            }
        }
    }

    @Override public void func_147586_a(int x, int y, int z) { dropSections(x, y, z, x, y, z); }
    @Override public void func_147588_b(int x, int y, int z) { dropSections(x, y, z, x, y, z); }
    @Override public void func_147585_a(int x0, int y0, int z0, int x1, int y1, int z1) {
        dropSections(Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1), Math.max(x0, x1), Math.max(y0, y1), Math.max(z0, z1));
    }
    @Override public void func_72704_a(String sound, double x, double y, double z, float volume, float pitch) {}
    @Override public void func_85102_a(EntityPlayer player, String sound, double x, double y, double z, float volume, float pitch) {}
    @Override public void func_72708_a(String particle, double x, double y, double z, double mx, double my, double mz) {}
    @Override public void func_72703_a(Entity entity) {}
    @Override public void func_72709_b(Entity entity) {}
    @Override public void func_72702_a(String record, int x, int y, int z) {}
    @Override public void func_82746_a(int effect, int x, int y, int z, int data) {}
    @Override public void func_72706_a(EntityPlayer player, int effect, int x, int y, int z, int data) {}
    @Override public void func_147587_b(int breakerId, int x, int y, int z, int progress) {}
    @Override public void func_147584_b() {}
}
