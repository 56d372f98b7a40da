// Stand-in for the game's EntityRenderer: mouse look, the crosshair target, the camera and the
// order the world is drawn in (sections, entities, water, outline, RenderWorldLastEvent), then the
// HUD and the open screen; also the lightmap texture.
package net.minecraft.client.renderer;

import com.pririto.angelica.glsm.GLSMMatrices;
import com.pririto.angelica.glsm.GLSMBlend;
import com.pririto.angelica.glsm.GLSMDepthStencilAlpha;
import com.pririto.angelica.glsm.GLSMEnable;
import com.pririto.angelica.glsm.GLSMFog;
import com.pririto.angelica.glsm.GLSMFramebuffer;
import com.pririto.angelica.glsm.GLSMRasterizer;
import com.pririto.angelica.rendering.tesr.EntityShadowReplay;
import com.pririto.angelica.rendering.translucency.TranslucencyLayers;
import com.pririto.angelica.rendering.translucency.TranslucentLayer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.culling.Frustrum;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.ShaderGroup;
import net.coderbot.iris.Iris;
import net.coderbot.iris.pipeline.ShadowRenderer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.util.MovingObjectPosition;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

public class EntityRenderer implements com.pririto.angelica.mixins.interfaces.EntityRendererAccessor {
    private final Minecraft mc;
    /** lightmapTexture */
    public final DynamicTexture field_78513_d = new DynamicTexture(16, 16);

    @Override // the mod's accessor of the lightmap field
    public DynamicTexture getLightmapTexture() {
        return field_78513_d;
    }
    /** theShaderGroup (the stand-in loads no post effects) */
    private ShaderGroup field_147707_d;
    private boolean lightmapDirty = true;

    public EntityRenderer(Minecraft mc) {
        this.mc = mc;
    }

    /** isShaderActive */
    public boolean func_147702_a() {
        return field_147707_d != null;
    }

    /** getShaderGroup */
    public ShaderGroup func_147706_e() {
        return field_147707_d;
    }

    /** updateRenderer: once per tick */
    public void func_78464_a() {
        lightmapDirty = true;
    }

    /** updateLightmap: sky light by row, block light by column */
    private void func_78472_g() {
        // The lightmap here is grey and takes the brighter of sky and block light through
        // bright(), with no sun brightness, torch flicker, colour or gamma, unlike the game, which
        // adds tinted sky and block light and applies the gamma option; index 0 gives 0.05, stored
        // as 12, and index 255 gives 1.0, stored as 255.
        int[] data = field_78513_d.func_110565_c();
        for (int i = 0; i < 256; i++) {
            float sky = bright(i / 16), block = bright(i % 16);
            int v = (int) (Math.min(1.0F, Math.max(sky, block)) * 255);
            data[i] = 0xFF000000 | v << 16 | v << 8 | v;
        }
        field_78513_d.func_110564_a();
        lightmapDirty = false;
    }

    private static float bright(int light) {
        float f = 1.0F - light / 15.0F;
        return (1.0F - f) / (f * 3.0F + 1.0F) * 0.95F + 0.05F;
    }

    /** getMouseOver: the block under the crosshair, within 5 blocks */
    public void func_78473_a(float partialTicks) {
        // Steps 0.02 blocks at a time from the player's position along the look direction for 5
        // blocks, reports side 1 for any hit and ignores entities and partialTicks, unlike the
        // game, which ray-traces to the controller's reach and then looks for entities.
        EntityClientPlayerMP p = mc.field_71439_g;
        mc.field_71476_x = null;
        double yaw = Math.toRadians(p.field_70177_z), pitch = Math.toRadians(p.field_70125_A);
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        for (double t = 0; t < 5.0; t += 0.02) {
            double x = p.field_70165_t + dx * t, y = p.field_70163_u + dy * t, z = p.field_70161_v + dz * t;
            int bx = MathHelper.func_76128_c(x), by = MathHelper.func_76128_c(y), bz = MathHelper.func_76128_c(z);
            AxisAlignedBB box = mc.field_71441_e.func_147439_a(bx, by, bz).func_149668_a(mc.field_71441_e, bx, by, bz);
            if (box != null && x >= box.field_72340_a && x <= box.field_72336_d && y >= box.field_72338_b
                && y <= box.field_72337_e && z >= box.field_72339_c && z <= box.field_72334_f) {
                mc.field_71476_x = new MovingObjectPosition(bx, by, bz, 1);
                return;
            }
        }
    }

    /** updateCameraAndRender */
    public void func_78480_b(float partialTicks) {
        // Raw mouse deltas go straight to the player's turn, with no sensitivity scaling,
        // smoothing or inverted-mouse option, unlike the game.
        if (Mouse.isGrabbed() && mc.field_71462_r == null) {
            mc.field_71439_g.func_70082_c(Mouse.getDX(), Mouse.getDY());
        }
        if (lightmapDirty) func_78472_g();
        if (mc.field_71441_e != null) func_78471_a(partialTicks, System.nanoTime());
        ScaledResolution res = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        func_78478_c();
        int mx = Mouse.getX() * res.func_78326_a() / mc.field_71443_c;
        int my = res.func_78328_b() - Mouse.getY() * res.func_78328_b() / mc.field_71440_d - 1;
        if (mc.field_71441_e != null && !mc.field_71474_y.field_74319_N) {
            mc.field_71456_v.func_73830_a(partialTicks, mc.field_71462_r != null, mx, my);
        }
        if (mc.field_71462_r != null) {
            GLSMFramebuffer.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            mc.field_71462_r.func_73863_a(mx, my, partialTicks);
        }
    }

    /** renderWorld */
    public void func_78471_a(float pt, long finishTimeNano) {
        // frame-start hooks of entity shadow replay and translucency layers
        EntityShadowReplay.beginFrame();
        TranslucencyLayers.INSTANCE.beginFrame();
        EntityClientPlayerMP p = mc.field_71439_g;
        func_78473_a(pt);
        double x = p.field_70142_S + (p.field_70165_t - p.field_70142_S) * pt;
        double y = p.field_70137_T + (p.field_70163_u - p.field_70137_T) * pt;
        double z = p.field_70136_U + (p.field_70161_v - p.field_70136_U) * pt;
        RenderManager.field_78725_b = TileEntityRendererDispatcher.field_147554_b = x;
        RenderManager.field_78726_c = TileEntityRendererDispatcher.field_147555_c = y;
        RenderManager.field_78723_d = TileEntityRendererDispatcher.field_147552_d = z;
        RenderManager.field_78727_a.field_78735_i = p.field_70126_B + (p.field_70177_z - p.field_70126_B) * pt;
        RenderManager.field_78727_a.field_78732_j = p.field_70127_C + (p.field_70125_A - p.field_70127_C) * pt;
        GLSMRasterizer.glViewport(0, 0, mc.field_71443_c, mc.field_71440_d);
        if (Iris.enabled) { // the shader pack's shadow pass: entities from the sun's view into the not yet cleared framebuffer
            GLSMMatrices.glMatrixMode(GL11.GL_PROJECTION);
            GLSMMatrices.glLoadIdentity();
            GLSMMatrices.glOrtho(-64, 64, -64, 64, -256, 256);
            GLSMMatrices.glMatrixMode(GL11.GL_MODELVIEW);
            GLSMMatrices.glLoadIdentity();
            GLSMMatrices.glRotatef(60, 1, 0, 0);
            GLSMMatrices.glRotatef(30, 0, 1, 0);
            MinecraftForgeClient.setRenderPass(0);
            ShadowRenderer.ACTIVE = true;
            try {
                mc.field_71438_f.func_147589_a(p, new Frustrum(), pt);
            } finally {
                ShadowRenderer.ACTIVE = false;
            }
        }
        // A fixed sky colour clears the frame and colours the fog, and no sky, clouds, weather,
        // particles or hand are drawn, unlike the game, whose clear and fog colours follow the
        // time of day and the biome.
        GLSMBlend.glClearColor(0.62F, 0.76F, 1.0F, 1.0F);
        GLSMFramebuffer.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GLSMMatrices.glMatrixMode(GL11.GL_PROJECTION);
        GLSMMatrices.glLoadIdentity();
        float far = mc.field_71474_y.field_151451_c * 16.0F;
        double top = 0.05 * Math.tan(Math.toRadians(mc.field_71474_y.field_74334_X) / 2);
        double right = top * mc.field_71443_c / mc.field_71440_d;
        GLSMMatrices.glFrustum(-right, right, -top, top, 0.05, far * 2);
        GLSMMatrices.glMatrixMode(GL11.GL_MODELVIEW);
        GLSMMatrices.glLoadIdentity();
        GLSMMatrices.glRotatef(RenderManager.field_78727_a.field_78732_j, 1, 0, 0);
        GLSMMatrices.glRotatef(RenderManager.field_78727_a.field_78735_i + 180.0F, 0, 1, 0);
        GLSMEnable.glEnable(GL11.GL_DEPTH_TEST);
        GLSMDepthStencilAlpha.glDepthFunc(GL11.GL_LEQUAL);
        GLSMEnable.glEnable(GL11.GL_CULL_FACE);
        GLSMEnable.glEnable(GL11.GL_FOG);
        GLSMFog.glFogi(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
        GLSMFog.glFogf(GL11.GL_FOG_START, far * 0.5F);
        GLSMFog.glFogf(GL11.GL_FOG_END, far);
        GLSMFog.fogColor(0.62F, 0.76F, 1.0F, 1.0F);
        Frustrum frustum = new Frustrum();
        RenderGlobal rg = mc.field_71438_f;
        rg.func_72719_a(p, 0, pt);
        GLSMEnable.glDisable(GL11.GL_CULL_FACE);
        MinecraftForgeClient.setRenderPass(0);
        rg.func_147589_a(p, frustum, pt);
        MinecraftForgeClient.setRenderPass(1);
        // translucent terrain draws into its layer when layers are on; the layers are composited after it
        boolean layered = TranslucencyLayers.INSTANCE.beginIfActive(TranslucentLayer.TERRAIN);
        try {
            rg.func_72719_a(p, 1, pt);
        } finally {
            if (layered) TranslucencyLayers.INSTANCE.end();
        }
        TranslucencyLayers.INSTANCE.composite();
        MinecraftForgeClient.setRenderPass(-1);
        if (mc.field_71476_x != null) {
            rg.func_72731_b(mc.field_71476_x.field_72311_b, mc.field_71476_x.field_72312_c, mc.field_71476_x.field_72309_d);
        }
        GLSMEnable.glDisable(GL11.GL_FOG);
        MinecraftForge.EVENT_BUS.post(new RenderWorldLastEvent(rg, pt));
    }

    /** setupOverlayRendering: GUI-scaled orthographic view for the HUD and screens */
    public void func_78478_c() {
        ScaledResolution res = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        GLSMRasterizer.glViewport(0, 0, mc.field_71443_c, mc.field_71440_d);
        GLSMFramebuffer.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GLSMMatrices.glMatrixMode(GL11.GL_PROJECTION);
        GLSMMatrices.glLoadIdentity();
        GLSMMatrices.glOrtho(0, res.func_78326_a(), res.func_78328_b(), 0, 1000, 3000);
        GLSMMatrices.glMatrixMode(GL11.GL_MODELVIEW);
        GLSMMatrices.glLoadIdentity();
        GLSMMatrices.glTranslatef(0, 0, -2000);
        GLSMEnable.glDisable(GL11.GL_DEPTH_TEST);
        GLSMEnable.glDisable(GL11.GL_CULL_FACE);
    }
}
