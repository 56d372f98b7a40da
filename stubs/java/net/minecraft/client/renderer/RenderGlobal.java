// Stand-in for the game's RenderGlobal: sets up the state of each terrain pass, whose sections the
// mod's terrain renderer draws; draws the entities and tile entities and counts them.
package net.minecraft.client.renderer;

import com.pririto.angelica.glsm.GLSMCurrentAttribs;
import com.pririto.angelica.glsm.GLStateManager;
import com.pririto.angelica.glsm.GLSMBlend;
import com.pririto.angelica.glsm.GLSMDepthStencilAlpha;
import com.pririto.angelica.glsm.GLSMEnable;
import com.pririto.angelica.glsm.GLSMRasterizer;
import com.pririto.angelica.rendering.DeferredEntityOverlay;
import com.pririto.angelica.rendering.celeritas.CeleritasWorldRenderer;
import com.pririto.angelica.rendering.tesr.EntityShadowReplay;
import com.pririto.angelica.rendering.tesr.ModelPartBatcher;
import com.pririto.angelica.rendering.tesr.TesrBatchRenderer;
import com.pririto.angelica.rendering.translucency.TranslucencyLayers;
import com.pririto.angelica.rendering.translucency.TranslucentLayer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.culling.Frustrum;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.coderbot.iris.pipeline.ShadowRenderer;
import net.minecraftforge.client.MinecraftForgeClient;
import org.lwjgl.opengl.GL11;

public class RenderGlobal {
    private final Minecraft mc;
    private WorldClient world;
    /** countEntitiesTotal, countEntitiesRendered, countEntitiesHidden */
    public int field_72748_H, field_72749_I, field_72750_J;
    private int sectionsDrawn;

    public RenderGlobal(Minecraft mc) {
        this.mc = mc;
    }

    /** setWorldAndLoadRenderers */
    public void func_72732_a(WorldClient w) {
        world = w;
    }

    /** sortAndRender: one pass of the terrain, drawn by the mod's terrain renderer */
    public int func_72719_a(Entity viewer, int pass, double partialTicks) {
        if (pass == 1) {
            GLSMEnable.glEnable(GL11.GL_BLEND);
            GLSMBlend.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GLSMDepthStencilAlpha.glDepthMask(false);
        }
        GLStateManager.syncFixedFunction(); // the mod's fixed-function draw hook: its shadowed matrices and attributes reach GL
        // the mod's terrain hook: its renderer draws the pass in place of the game's chunk lists
        int drawn = CeleritasWorldRenderer.getInstanceOrNull().drawChunkLayer(pass, RenderManager.field_78725_b, RenderManager.field_78726_c,
            RenderManager.field_78723_d);
        if (pass == 0) sectionsDrawn = drawn;
        GLSMDepthStencilAlpha.glDepthMask(true);
        GLSMEnable.glDisable(GL11.GL_BLEND);
        return drawn;
    }

    /** renderEntities: the entities in view (not the player in first person), then the tile entities */
    public void func_147589_a(Entity viewer, Frustrum camera, float partialTicks) {
        int pass = MinecraftForgeClient.getRenderPass();
        field_72748_H = field_72749_I = field_72750_J = 0;
        camera.func_78547_a(RenderManager.field_78725_b, RenderManager.field_78726_c, RenderManager.field_78723_d);
        // batcher pass-start hook (entity shadow replay, translucent peel); the main view culls what the shadow pass records
        ModelPartBatcher.INSTANCE.beginPass(ShadowRenderer.ACTIVE, pass);
        if (!ShadowRenderer.ACTIVE) EntityShadowReplay.setMainView(camera);
        for (Entity e : world.field_72996_f) {
            if (!e.shouldRenderInPass(pass)) continue;
            field_72748_H++;
            if (e == viewer && e instanceof EntityPlayer) continue;
            if (!e.func_145770_h(RenderManager.field_78725_b, RenderManager.field_78726_c, RenderManager.field_78723_d)
                || !e.field_70158_ak && !camera.func_78546_a(e.field_70121_D)) {
                field_72750_J++;
                continue;
            }
            RenderManager.field_78727_a.func_147937_a(e, partialTicks);
            field_72749_I++;
        }
        // tile entities draw into their translucency layer when layers are on (not in the shadow pass); their batches flush at the end
        boolean layered = !ShadowRenderer.ACTIVE && TranslucencyLayers.INSTANCE.beginIfActive(TranslucentLayer.BLOCK_ENTITIES);
        try {
            for (TileEntity te : world.field_147482_g) {
                TileEntityRendererDispatcher.field_147556_a.func_147544_a(te, partialTicks);
            }
            TesrBatchRenderer.flush();
        } finally {
            if (layered) TranslucencyLayers.INSTANCE.end();
        }
        DeferredEntityOverlay.drawQueued();
    }

    /** drawSelectionBox: outlines the block the crosshair is on */
    public void func_72731_b(int x, int y, int z) {
        AxisAlignedBB b = world.func_147439_a(x, y, z).func_149668_a(world, x, y, z);
        if (b == null) b = AxisAlignedBB.func_72330_a(x, y, z, x + 1, y + 1, z + 1);
        b = b.func_72314_b(0.002, 0.002, 0.002).func_72325_c(-RenderManager.field_78725_b, -RenderManager.field_78726_c,
            -RenderManager.field_78723_d);
        GLSMRasterizer.glLineWidth(2.0F);
        func_147590_a(b, 0x66000000);
    }

    /** drawOutlinedBoundingBox: the twelve edges of the box in an ARGB colour */
    public static void func_147590_a(AxisAlignedBB b, int argb) {
        GLSMEnable.glDisable(GL11.GL_TEXTURE_2D);
        GLSMCurrentAttribs.glColor4f((argb >> 16 & 255) / 255.0F, (argb >> 8 & 255) / 255.0F, (argb & 255) / 255.0F, (argb >>> 24) / 255.0F);
        double[] xs = { b.field_72340_a, b.field_72336_d }, ys = { b.field_72338_b, b.field_72337_e },
            zs = { b.field_72339_c, b.field_72334_f };
        GLStateManager.syncFixedFunction(); // the mod's fixed-function draw hook: its shadowed matrices and attributes reach GL
        GL11.glBegin(GL11.GL_LINES);
        for (int i = 0; i < 4; i++) {
            int p = i & 1, q = i >> 1;
            GL11.glVertex3d(xs[0], ys[p], zs[q]);
            GL11.glVertex3d(xs[1], ys[p], zs[q]);
            GL11.glVertex3d(xs[p], ys[0], zs[q]);
            GL11.glVertex3d(xs[p], ys[1], zs[q]);
            GL11.glVertex3d(xs[p], ys[q], zs[0]);
            GL11.glVertex3d(xs[p], ys[q], zs[1]);
        }
        GL11.glEnd();
        GLSMCurrentAttribs.glColor4f(1, 1, 1, 1);
        GLSMEnable.glEnable(GL11.GL_TEXTURE_2D);
    }

    /** getDebugInfoRenders */
    public String func_72735_c() {
        return "C: " + sectionsDrawn + "/" + CeleritasWorldRenderer.getInstanceOrNull().getRenderSectionManager().getTotalSections()
            + ". F: 0, O: 0, E: 0";
    }

    /** getDebugInfoEntities */
    public String func_72723_d() {
        return "E: " + field_72749_I + "/" + field_72748_H + ". B: " + field_72750_J + ", I: "
            + (field_72748_H - field_72750_J - field_72749_I);
    }
}
