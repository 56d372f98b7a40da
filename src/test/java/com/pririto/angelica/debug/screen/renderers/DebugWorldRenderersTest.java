/*
 * Builds each world debug renderer's mesh the way a slot rebuild does: a viewer entity placed in a
 * small world, a ScanState begun on it, and a DebugMeshData anchored at the viewer's slot anchor.
 * One rebuild call follows, and then the scan is ended. The assertions read counts, label values
 * and raw vertex floats from the mesh, and turn stored positions back into world positions by
 * adding the anchor. Most tests use FloorWorld; the section-visibility test uses a WorldClient set
 * on a Minecraft together with a player.
 */
package com.pririto.angelica.debug.screen.renderers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

/** Each renderer's mesh, built from a small stand-in world around a viewer. */
class DebugWorldRenderersTest {
    private static final DebugMeshData.LineWidth THIN = DebugMeshData.LineWidth.THIN, MEDIUM = DebugMeshData.LineWidth.MEDIUM;

    /** Four chunks around the origin with a stone floor at y 0..3. */
    private static final class FloorWorld extends World {
        FloorWorld() {
            // Chunks -1 and 0 on both axes, so the floor spans x and z from -16 to 15 and nothing
            // beyond that is loaded.
            for (int cx = -1; cx <= 0; cx++) {
                for (int cz = -1; cz <= 0; cz++) {
                    Chunk chunk = new Chunk(this, cx, cz);
                    // The key holds cx in the high 32 bits and cz in the low 32. Masking cz stops
                    // a negative cz from filling the high bits: (0, -1) gives 0x00000000FFFFFFFF
                    // rather than -1, which is the key of (-1, -1).
                    chunks.put((long) cx << 32 | (cz & 0xFFFFFFFFL), chunk);
                    // i runs over 4 * 256 cells: the low four bits give x, the next four give z
                    // and the rest give y 0..3.
                    for (int i = 0; i < 1024; i++) chunk.func_150807_a(i & 15, i >> 8, i >> 4 & 15, Blocks.field_150348_b, 0);
                    chunk.func_76603_b();
                }
            }
        }

        void set(int x, int y, int z, Block block, int meta) {
            func_147465_d(x, y, z, block, meta, 3);
        }
    }

    private static DebugMeshData build(DebugWorldRenderer renderer, World world, double x, double y, double z) {
        EntityLivingBase viewer = new EntityLivingBase(world);
        viewer.func_70012_b(x, y, z, 0, 0);
        ScanState scan = new ScanState(new DebugWorldChanges(1));
        scan.begin(world, viewer);
        DebugMeshData mesh = new DebugMeshData();
        // Vertex and label positions are stored relative to this anchor, and the helpers below add
        // it back.
        mesh.begin(DebugRenderSlots.anchor(scan.viewerX()), DebugRenderSlots.anchor(scan.viewerY()), DebugRenderSlots.anchor(scan.viewerZ()));
        // rebuild runs between scan.begin and scan.end, which is the order ScanState is used in
        // throughout this file.
        renderer.rebuild(scan, mesh);
        scan.end();
        return mesh;
    }

    private static int lines(DebugMeshData mesh, DebugMeshData.LineWidth width) {
        // Each line has two vertices, so the vertex count is halved; false selects the normal
        // bucket and true the bucket whose lines are drawn on top.
        return mesh.lineVertexCount(DebugMeshData.bucket(width, false)) / 2;
    }

    /** The label at a block's column centre and height, or -1. */
    private static int labelAt(DebugMeshData mesh, double x, double y, double z) {
        DebugLabels labels = mesh.labels;
        for (int i = 0; i < labels.count; i++) {
            // A label sits at the column centre (x + 0.5, z + 0.5) and at the given height,
            // relative to the anchor, and is compared within 1e-4.
            if (Math.abs(labels.pos[3 * i] - (x + 0.5 - mesh.anchorX())) < 1e-4 && Math.abs(labels.pos[3 * i + 1] - (y - mesh.anchorY())) < 1e-4
                && Math.abs(labels.pos[3 * i + 2] - (z + 0.5 - mesh.anchorZ())) < 1e-4) return labels.value[i];
        }
        return -1;
    }

    @Test
    void lightLevelsLabelTheLitNonOpaqueCells() {
        FloorWorld world = new FloorWorld();
        world.set(3, 4, 3, Blocks.field_150426_aN, 0); // glowstone
        DebugMeshData block = build(new LightLevelRenderer(false), world, 0.5, 4, 0.5);
        // The cells east of the lamp read 14 and then 13, one less per block, with the labels at
        // height 4.5 for cells at y 4.
        assertEquals(14, labelAt(block, 4, 4.5, 3));
        assertEquals(13, labelAt(block, 5, 4.5, 3));
        assertEquals(-1, labelAt(block, 3, 4.5, 3)); // the opaque lamp itself
        // A roof over 4x4 columns: the 16 columns of 4 cells below it are the only ones short of full sky light.
        world = new FloorWorld();
        for (int x = 0; x < 4; x++) for (int z = 0; z < 4; z++) world.set(x, 8, z, Blocks.field_150348_b, 0);
        // 16 roofed columns times the cells y 4..7 make 64 labels; the label at (2, 7, 1) reads 0
        // and sits at height 7.25.
        DebugMeshData sky = build(new LightLevelRenderer(true), world, 0.5, 4, 0.5);
        assertEquals(64, sky.labels.count);
        assertEquals(0, labelAt(sky, 2, 7.25, 1));
    }

    @Test
    void heightmapPlatesCoverEveryLoadedColumn() {
        DebugMeshData mesh = build(new HeightmapRenderer(), new FloorWorld(), 0.5, 4, 0.5);
        assertEquals(4 * 256 * 24, mesh.fillVertexCount()); // 4 loaded chunks of the 5x5, a six-faced plate per column
        ByteBuffer fills = MemoryUtil.memAlloc(mesh.fillBytes());
        mesh.copySection(DebugMeshData.FILL_SECTION, MemoryUtil.memAddress(fills));
        // Bytes 4..7 hold the first vertex's y relative to the anchor; adding the anchor gives the
        // floor's top at 4, plus 3/32.
        assertEquals(4 + 3.0 / 32, fills.getFloat(4) + mesh.anchorY(), 1e-6); // just above the floor's top
        MemoryUtil.memFree(fills);
    }

    @Test
    void collisionBoxesAndSolidFacesFollowTheBlocksNearTheViewer() {
        FloorWorld world = new FloorWorld();
        world.set(2, 42, 0, Blocks.field_150348_b, 0);
        world.set(3, 42, 0, Blocks.field_150348_b, 0);
        // Only the two blocks at y 42 get boxes, with 12 medium edges each, so the floor far below
        // the viewer adds none.
        assertEquals(2 * 12, lines(build(new CollisionBoxRenderer(), world, 0.5, 40, 0.5), MEDIUM));
        // Two touching cubes show five faces each; the faces they share are hidden.
        assertEquals(10 * 4, build(new SolidFaceRenderer(), world, 0.5, 40, 0.5).fillVertexCount());
    }

    @Test
    void waterLevelsAndSupportBlocksAreMarked() {
        FloorWorld world = new FloorWorld();
        world.set(2, 4, 2, Blocks.field_150355_j, 3);
        DebugMeshData water = build(new WaterLevelRenderer(), world, 0.5, 4, 0.5);
        // The single water cell gives one six-faced box of 24 vertices, and its label 5 sits 4/9
        // of a block below the cell's top.
        assertEquals(24, water.fillVertexCount());
        assertEquals(5, labelAt(water, 2, 4 + 1 - 4 / 9.0F, 2));

        // An entity standing on a fence is supported by the fence, one block below its feet' block.
        new Minecraft(new File("target"), 64, 64);
        world.set(5, 4, 5, Blocks.field_150422_aJ, 0);
        EntityLivingBase pig = new EntityLivingBase(world);
        // Feet at y 5.5 are in block 5, so the supporting block is the fence one below, at y 4.
        pig.func_70012_b(5.5, 5.5, 5.5, 0, 0);
        pig.field_70122_E = true;
        world.field_72996_f.add(pig);
        DebugMeshData support = build(new SupportBlockRenderer(), world, 0.5, 4, 0.5);
        // The fence gets one 12-edge box, and its first vertex lies 0.02 below the fence's bottom
        // at y 4.
        assertEquals(12, lines(support, MEDIUM));
        assertEquals(4 - 0.02, MemoryUtil.memGetFloat(support.lineAddress(DebugMeshData.bucket(MEDIUM, false)) + 4) + support.anchorY(), 1e-5);
    }

    @Test
    void sectionVisibilityShowsTheMissingConnectionsAndFollowsBlockChanges() {
        Minecraft mc = new Minecraft(new File("target"), 64, 64);
        WorldClient world = new WorldClient();
        mc.field_71441_e = world;
        mc.field_71439_g = new EntityClientPlayerMP(world);
        mc.field_71439_g.func_70012_b(8, 70, 8, 0, 0);
        // Section (0, 1, 0), y 16..31, is solid stone: all 15 face pairs are unconnected.
        assertEquals(15, linesInSection(build(new SectionVisibilityRenderer(), world, 8, 70, 8), 0, 1, 0));
        // A tunnel from its west face to its east face connects those two.
        for (int x = 0; x < 15; x++) world.func_72964_e(0, 0).func_150807_a(x, 20, 8, Blocks.field_150350_a, 0);
        world.func_147465_d(15, 20, 8, Blocks.field_150350_a, 0, 3); // tells the world's listeners
        // The west and east faces are now connected, so one line fewer is expected: 14.
        assertEquals(14, linesInSection(build(new SectionVisibilityRenderer(), world, 8, 70, 8), 0, 1, 0));
    }

    private static int linesInSection(DebugMeshData mesh, int sx, int sy, int sz) {
        int n = lines(mesh, THIN), found = 0;
        long address = mesh.lineAddress(DebugMeshData.bucket(THIN, false));
        for (int i = 0; i < 2 * n; i += 2) {
            // Each vertex takes STRIDE bytes, with x, y and z floats at offsets 0, 4 and 8; a
            // line's midpoint divided by 16 and floored gives its section, so a midpoint at y 24
            // falls in section 1.
            long a = address + (long) i * DebugMeshData.STRIDE, b = a + DebugMeshData.STRIDE;
            double mx = (MemoryUtil.memGetFloat(a) + MemoryUtil.memGetFloat(b)) / 2 + mesh.anchorX();
            double my = (MemoryUtil.memGetFloat(a + 4) + MemoryUtil.memGetFloat(b + 4)) / 2 + mesh.anchorY();
            double mz = (MemoryUtil.memGetFloat(a + 8) + MemoryUtil.memGetFloat(b + 8)) / 2 + mesh.anchorZ();
            if (Math.floor(mx / 16) == sx && Math.floor(my / 16) == sy && Math.floor(mz / 16) == sz) found++;
        }
        return found;
    }

    @Test
    void scanSkipsUnloadedChunksSpendsTheBudgetOnEmittingCellsAndWatchesItsCube() {
        EntityLivingBase viewer = new EntityLivingBase(new FloorWorld());
        // Radius 2 around x 15 reaches x 17, but x 16 and above belong to chunk 1, which
        // FloorWorld does not load, so the callback only ever sees x up to 15.
        viewer.func_70012_b(15.5, 1, 0.5, 0, 0); // chunk x = 1 beyond is not loaded
        DebugWorldChanges changes = new DebugWorldChanges(1);
        ScanState scan = new ScanState(changes);
        scan.begin(viewer.field_70170_p, viewer);
        int[] emitted = {0};
        // The callback reports emitting cells only at y 3, and 15 such cells are loaded, so
        // stopping after exactly three shows that the budget of 3 counts only emitting cells.
        scan.scanCube(2, 3, (s, mesh, x, y, z) -> {
            assertTrue(x < 16);
            if (y == 3) emitted[0]++;
            return y == 3;
        }, null);
        assertEquals(3, emitted[0]);
        // Reading at y 300, above the world, returns field_150350_a instead of failing.
        assertEquals(Blocks.field_150350_a, scan.getBlock(0, 300, 0));
        // The watched box is the cube grown by one on each side, whether or not the chunks are
        // loaded: x 13..17 becomes 12..18, y 0..3 (clipped from -1..3) becomes 0..4, and z -2..2
        // becomes -3..3.
        assertArrayEquals(new int[] {12, 0, -3, 18, 4, 3}, changes.box);
    }

    @Test
    void chunkBordersOutlineTheViewersColumnAndSection() {
        // With the viewer at x 20.5 and z -3.5, the anchors floor to the multiples of 16 at 16 and
        // -16, as the last two assertions expect.
        DebugMeshData mesh = build(new ChunkBordersRenderer(), new FloorWorld(), 20.5, 70, -3.5);
        assertEquals(28 + 129 * 4, lines(mesh, THIN)); // the 2-block grid and a ring every 2 blocks
        assertEquals(16 + 4 + 17 * 4, lines(mesh, DebugMeshData.LineWidth.THICK)); // neighbour and own corners, section rings
        assertEquals(12, mesh.lineVertexCount(DebugMeshData.bucket(THIN, true)) / 2); // the section box, drawn on top
        assertEquals(16, mesh.anchorX());
        assertEquals(-16, mesh.anchorZ());
    }
}
