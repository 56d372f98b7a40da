package com.pririto.angelica.rendering.tesr;

import com.gtnewhorizon.gtnhlib.client.renderer.vertex.DefaultVertexFormat;
import com.pririto.angelica.api.tesr.TesrMaterial;
import com.pririto.angelica.api.tesr.TesrMeshProvider;
import com.pririto.angelica.api.tesr.TesrMeshSink;
import com.pririto.angelica.glsm.GLSMBlend;
import com.pririto.angelica.glsm.GLSMDepthStencilAlpha;
import com.pririto.angelica.glsm.GLSMFramebuffer;
import com.pririto.angelica.glsm.GLStateManager;
import com.pririto.angelica.proxy.ClientProxy;
import com.pririto.angelica.testutil.GLReads;
import com.pririto.angelica.testutil.GLTestContext;
import com.pririto.angelica.testutil.TestGame;
import com.pririto.angelica.utils.WorkaroundUtils;

import cpw.mods.fml.client.registry.ClientRegistry;

import me.jellysquid.mods.sodium.client.gui.options.named.TranslucencyMode;

import net.coderbot.iris.Iris;
import net.coderbot.iris.pipeline.FixedFunctionWorldRenderingPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

class TranslucentPeelTest {

    /** A mesh-provider renderer drawing one screen-wide quad at NDC depth z in its material. */
    static final class Pane extends TileEntitySpecialRenderer implements TesrMeshProvider {
        final float z;
        final TesrMaterial material;

        Pane(float z, float r, float g, float b) {
            this(z, TesrMaterial.builder().color(r, g, b, 0.5F).translucent().build());
        }

        Pane(float z, TesrMaterial material) {
            this.z = z;
            this.material = material;
        }

        public Object angelica$meshKey(TileEntity te) {
            return this;
        }

        public void angelica$build(TesrMeshSink sink, TileEntity te) {
            final Tessellator t = sink.angelica$bucket(DefaultVertexFormat.POSITION_TEXTURE_NORMAL, WorkaroundUtils.GL_TEXTURE_2D_WORKAROUND, material);
            t.func_78374_a(-1, -1, z, 0, 0);
            t.func_78374_a(1, -1, z, 1, 0);
            t.func_78374_a(1, 1, z, 1, 1);
            t.func_78374_a(-1, 1, z, 0, 1);
        }

        public void func_147500_a(TileEntity te, double x, double y, double z, float partialTicks) {
            throw new AssertionError("drawn through its mesh");
        }
    }

    static final class NearTile extends TileEntity {}

    static final class FarTile extends TileEntity {}

    /** Draws the near blue pane, then the far red one, through the game's tile-entity spot, and flushes. */
    private static int[] drawPanes(Minecraft mc, TileEntity near, TileEntity far) {
        final int fb = mc.func_147110_a().field_147616_f;
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fb);
        GLSMBlend.glClearColor(0, 0, 0, 1);
        GLSMFramebuffer.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        TranslucentPeel.beginPass();
        TileEntityRendererDispatcher.field_147556_a.func_147544_a(near, 0);
        TileEntityRendererDispatcher.field_147556_a.func_147544_a(far, 0);
        TesrBatchRenderer.flush();
        return GLReads.rgb(fb, 32, 32);
    }

    /**
     * Translucent panes of two tiles queued front to back composite back to front with peeling on. The peel's
     * coverage test keeps a nearly invisible pane at the back from taking one of the four peels, which would leave the
     * two front panes of six to the rest pass, drawn in queue order (front first, so the second fails depth).
     */
    @Test
    void mixedTranslucentPanesCompositeInDepthOrder() {
        try (GLTestContext gl = GLTestContext.withStateManager()) {
            GLStateManager.MainThread = Thread.currentThread();
            final Minecraft mc = TestGame.start(64, 64);
            Iris.enabled = true;
            Iris.getPipelineManager().setPipeline(new FixedFunctionWorldRenderingPipeline());
            ClientRegistry.bindTileEntitySpecialRenderer(NearTile.class, new Pane(-0.2F, 0, 0, 1));
            ClientRegistry.bindTileEntitySpecialRenderer(FarTile.class, new Pane(0.2F, 1, 0, 0));
            final World world = new World();
            final TileEntity near = new NearTile(), far = new FarTile();
            world.func_147455_a(0, 0, 0, near);
            world.func_147455_a(0, 0, 0, far);
            GLSMDepthStencilAlpha.enableDepthTest();
            GLSMDepthStencilAlpha.glDepthFunc(GL11.GL_LEQUAL);

            // blue over (red over black)
            GLReads.assertRgb(new int[] { 64, 0, 128 }, drawPanes(mc, near, far));
            // Without peeling the far pane fails the depth test behind the near one.
            ClientProxy.options().performance.translucencyMode = TranslucencyMode.FAST;
            GLReads.assertRgb(new int[] { 0, 0, 128 }, drawPanes(mc, near, far));
            ClientProxy.options().performance.translucencyMode = TranslucencyMode.FANCY;

            // The flush without peeling dropped the peel's feedback, so this one runs all four peels.
            final int fb = mc.func_147110_a().field_147616_f;
            GLSMFramebuffer.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            TranslucentPeel.beginPass();
            final float[][] panes = { { -0.2F, 0, 0, 1 }, { -0.1F, 0, 1, 0 }, { 0, 1, 0, 0 }, { 0.1F, 1, 0, 0 }, { 0.2F, 1, 0, 0 } };
            for (float[] p : panes) TesrProviderDispatch.tryRender(new Pane(p[0], p[1], p[2], p[3]), null, 0, 0, 0);
            TesrProviderDispatch.tryRender(new Pane(0.3F, TesrMaterial.builder().color(1, 1, 1, 0.001F).translucent().build()), null, 0, 0, 0);
            TesrBatchRenderer.flush();
            // Three reds, the green, then the blue, each at half alpha over black.
            GLReads.assertRgb(new int[] { 56, 64, 128 }, GLReads.rgb(fb, 32, 32));
            Iris.enabled = false;
        }
    }
}
