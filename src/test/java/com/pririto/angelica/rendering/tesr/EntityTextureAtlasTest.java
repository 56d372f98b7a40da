package com.pririto.angelica.rendering.tesr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.pririto.angelica.glsm.GLSMTextures;
import com.pririto.angelica.testutil.GLTestContext;
import com.pririto.angelica.testutil.TestGame;

import java.nio.ByteBuffer;

import net.coderbot.iris.texture.pbr.PBRTextureManager;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

class EntityTextureAtlasTest {

    /** Uploads a size x size RGBA texture whose texel (x, y) is (x, y, seed, 255). */
    private static void upload(int texture, int size, int seed) {
        final ByteBuffer pixels = BufferUtils.createByteBuffer(size * size * 4);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) pixels.put((byte) x).put((byte) y).put((byte) seed).put((byte) 255);
        }
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GLSMTextures.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, size, size, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels.flip());
    }

    private static int texture(int size, int filter) {
        final int texture = GLSMTextures.glGenTextures();
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        upload(texture, size, 7);
        return texture;
    }

    /** The page texel at (x, y) as (r, g, b). */
    private static int[] texel(ByteBuffer page, int x, int y) {
        final int o = (y * EntityTextureAtlas.PAGE_SIZE + x) * 4;
        return new int[] { page.get(o) & 255, page.get(o + 1) & 255, page.get(o + 2) & 255 };
    }

    private static ByteBuffer page(EntityTextureAtlas.Slot slot) {
        final ByteBuffer page = BufferUtils.createByteBuffer(EntityTextureAtlas.PAGE_SIZE * EntityTextureAtlas.PAGE_SIZE * 4);
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, slot.page.texture);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, page);
        return page;
    }

    /** Two textures share a page side by side, each copied with a ring of its edge texels, and copied again on upload. */
    @Test
    void packsTexturesAndCopiesThemWithBorders() {
        try (GLTestContext gl = GLTestContext.withStateManager()) {
            TestGame.start(64, 64);
            final EntityTextureAtlas atlas = EntityTextureAtlas.INSTANCE;
            final int a = texture(16, GL11.GL_NEAREST), b = texture(8, GL11.GL_NEAREST);
            final EntityTextureAtlas.Slot sa = atlas.slotFor(a, false), sb = atlas.slotFor(b, false);
            assertSame(sa.page, sb.page);
            assertEquals(0, sa.x);
            assertEquals(18, sb.x, "on the same shelf, after a's 16 texels and its border");
            ByteBuffer page = page(sa);
            assertArrayEquals(new int[] { 5, 9, 7 }, texel(page, 1 + 5, 1 + 9));
            assertEquals(texel(page, 1, 1 + 3)[1], texel(page, 0, 1 + 3)[1], "left border repeats the first column");
            assertEquals(15, texel(page, 1 + 16, 1 + 16)[0], "corner repeats the last texel");
            assertEquals(3, texel(page, sb.x + 1 + 3, 1)[0]);

            assertSame(sa, atlas.slotFor(a, false));
            upload(a, 16, 99);
            assertSame(sa, atlas.slotFor(a, false), "an upload refreshes the same slot");
            assertEquals(99, texel(page(sa), 1 + 5, 1 + 9)[2]);
            assertNull(atlas.slotFor(texture(16, GL11.GL_LINEAR), false), "only nearest-filtered textures");
            final int withPbr = texture(16, GL11.GL_NEAREST);
            PBRTextureManager.INSTANCE.register(withPbr);
            assertNull(atlas.slotFor(withPbr, true), "kept out while a PBR pipeline samples its PBR textures");
            // A deleted texture's slot goes to the next texture of its size once the pass is over.
            GLSMTextures.glDeleteTextures(b);
            atlas.recycleReleasedRegions();
            assertEquals(sb.x, atlas.slotFor(texture(8, GL11.GL_NEAREST), false).x);
        }
    }
}
