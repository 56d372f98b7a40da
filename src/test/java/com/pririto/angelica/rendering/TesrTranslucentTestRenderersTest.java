package com.pririto.angelica.rendering;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pririto.angelica.common.TileTesrTranslucentTest;
import com.pririto.angelica.glsm.GLSMBlend;
import com.pririto.angelica.glsm.GLSMFramebuffer;
import com.pririto.angelica.glsm.GLSMQueries;
import com.pririto.angelica.rendering.tesr.TesrBatchRenderer;
import com.pririto.angelica.rendering.tesr.TesrProviderDispatch;
import com.pririto.angelica.testutil.GLReads;
import com.pririto.angelica.testutil.GLTestContext;
import com.pririto.angelica.testutil.TestGame;

import net.minecraft.client.Minecraft;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

class TesrTranslucentTestRenderersTest {

    private static void cleared(Minecraft mc) {
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mc.func_147110_a().field_147616_f);
        GLSMBlend.glClearColor(0, 0, 0, 1);
        GLSMFramebuffer.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    }

    private static int[] center(Minecraft mc) {
        return GLReads.rgb(mc.func_147110_a().field_147616_f, 48, 48);
    }

    /**
     * The translucent red test pane looks the same drawn by the renderer itself and through the mesh-provider
     * dispatch (built once per key, then drawn from the cache by the tile-entity batch); a renderer that offers no mesh
     * is left to the game.
     */
    @Test
    void paneDrawsTheSameThroughBothPaths() {
        try (GLTestContext gl = GLTestContext.withStateManager()) {
            final Minecraft mc = TestGame.start(64, 64);
            final World world = new World();
            final TileEntity red = new TileTesrTranslucentTest(0), purple = new TileTesrTranslucentTest(1);
            world.func_147455_a(0, 0, 0, red);
            world.func_147455_a(0, 0, 0, purple);
            final TesrTranslucentTestRenderers.Provider provider = new TesrTranslucentTestRenderers.Provider();

            cleared(mc);
            provider.func_147500_a(red, 0, 0, 0, 0);
            final int[] immediate = center(mc);
            assertEquals(127, immediate[0], 2);
            assertFalse(GLSMQueries.glGetBoolean(GL11.GL_BLEND), "blending is switched off again");

            cleared(mc);
            assertTrue(TesrProviderDispatch.tryRender(provider, red, 0, 0, 0));
            TesrBatchRenderer.flush();
            assertArrayEquals(immediate, center(mc));

            cleared(mc);
            assertTrue(TesrProviderDispatch.tryRender(provider, red, 0, 0, 0));
            assertTrue(TesrProviderDispatch.tryRender(provider, purple, 0, 0, 0));
            TesrBatchRenderer.flush();
            // The additive purple adds onto the red pane.
            GLReads.assertRgb(new int[] { 255, 0, 127 }, center(mc));
            assertFalse(TesrProviderDispatch.tryRender(new TesrTranslucentTestRenderers.Glow(), red, 0, 0, 0));
        }
    }
}
