/*
 * Checks terrain sampling setup in three ways. An atlas edge mask built from sprite rectangles is
 * uploaded and read back to match what computeCellFlags returns, each sampling variant emits the
 * expected shader #define lines, and the per-cell flag rules hold on a small hand-traced grid.
 * Only the upload test opens a GLTestContext, since it needs real textures; the define and flag
 * tests run without GL. The defines helper feeds a sampling's addDefines into a fresh
 * ShaderConstants builder and returns the built strings.
 */
package org.mibevia.embeddium.impl.render.chunk.terrain.sampling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.List;

import com.pririto.angelica.testutil.GLTestContext;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;

class TerrainSamplingTest {
    private static List<String> defines(TerrainSampling sampling) {
        var builder = ShaderConstants.builder();
        sampling.addDefines(builder);
        return builder.build().getDefineStrings();
    }

    @Test
    void uploadedMaskReadsBackToTheComputedFlags() {
        // Four sprites given as x, y, width and height in texels, the same grouping the
        // hand-traced rules test uses.
        int[] rects = {0, 0, 16, 16, 16, 0, 8, 8, 30, 30, 5, 5, 40, 8, 32, 8};
        try (var ignored = new GLTestContext()) {
            // A 64x60 atlas at mip level 2 gives cells of 1 << 2 = 4 texels, so there are 64 / 4 =
            // 16 cells across and 60 / 4 = 15 down, matching the cell-size and cell-count defines
            // checked below.
            var mask = AtlasEdgeMask.create(64, 60, 2, rects);
            assertEquals(16, mask.cellsX());
            assertEquals(15, mask.cellsY());
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, mask.handle());
            mask.upload();
            assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
            // One byte per cell: 16 * 15 = 240 bytes.
            ByteBuffer read = BufferUtils.createByteBuffer(16 * 15);
            // A packing alignment of 1 keeps the read-back rows unpadded, so the bytes line up
            // with the flat array from computeCellFlags.
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_BYTE, read);
            byte[] bytes = new byte[read.remaining()];
            read.get(bytes);
            assertArrayEquals(AtlasEdgeMask.computeCellFlags(16, 15, 2, rects), bytes);
            // The upload must leave the unpack alignment at the GL default of 4, so that later
            // uploads elsewhere are not affected.
            assertEquals(4, GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT));
            var sampling = new TerrainSampling.EdgeMasked(TerrainSampling.Filter.NEAREST_EMULATED, mask);
            assertEquals(List.of("#define CELERITAS_TEX_FILTER_NEAREST_EMULATED", "#define CELERITAS_ATLAS_SIZE vec2(64.0, 60.0)",
                    "#define CELERITAS_ATLAS_EDGE_MASK", "#define CELERITAS_ATLAS_MAX_MIP 2.0", "#define CELERITAS_ATLAS_CELL_SIZE 4.0",
                    "#define CELERITAS_ATLAS_EDGE_MASK_CELLS ivec2(16, 15)"), defines(sampling));
            // The handle is kept before delete so the test can show that deleting the sampling
            // also deletes the mask's texture.
            int texture = mask.handle();
            sampling.delete();
            assertFalse(GL11.glIsTexture(texture));
        }
    }

    @Test
    void definesComeOutAsTheCodeSays() {
        // Native sampling adds no defines at all.
        assertEquals(List.of(), defines(TerrainSampling.NATIVE));
        assertEquals(List.of("#define CELERITAS_TEX_FILTER_RGSS", "#define CELERITAS_ATLAS_SIZE vec2(256.0, 128.0)",
                "#define CELERITAS_ATLAS_PADDING 2.0"), defines(new TerrainSampling.Padded(TerrainSampling.Filter.RGSS, 256, 128, 2)));
        // A padding of 0 is rejected.
        assertThrows(IllegalArgumentException.class, () -> new TerrainSampling.Padded(TerrainSampling.Filter.RGSS, 256, 128, 0));
    }

    @Test
    void cellFlagRules() {
        // An empty rectangle list yields no mask, only null.
        assertNull(AtlasEdgeMask.create(16, 16, 0, new int[0]));
        // 4x2 cells of 2 texels: a 2x2-cell sprite, a second sprite sharing cell (1,1), an unaligned one in cell (3,0); the rest unowned.
        byte[] flags = AtlasEdgeMask.computeCellFlags(4, 2, 1, new int[]{0, 0, 4, 4, 2, 2, 2, 2, 7, 1, 1, 1});
        final int l = AtlasEdgeMask.BORDER_LEFT, r = AtlasEdgeMask.BORDER_RIGHT, t = AtlasEdgeMask.BORDER_TOP, b = AtlasEdgeMask.BORDER_BOTTOM;
        final int f = AtlasEdgeMask.FALLBACK;
        // The expected flags run row by row, four cells per row. The 2x2 sprite alone owns (0,0),
        // (1,0) and (0,1), and each of these gets a border bit on every side whose neighbour is
        // not one of its own cells. So (0,0) has only left and top, (1,0) is bounded below by the
        // shared cell (1,1), and (0,1) is bounded on its right by that cell. Shared, partly
        // covered and unowned cells all get FALLBACK.
        assertArrayEquals(new byte[]{l | t, r | t | b, f, f, l | r | b, f, f, f}, flags);
    }
}
