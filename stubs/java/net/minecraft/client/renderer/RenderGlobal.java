// Stand-in for the game's RenderGlobal: one display list per 16-block section and pass, built
// from plain coloured cube faces shaded by side and light, rebuilt when the world tells it a
// block changed; draws the entities and tile entities and counts them.
package net.minecraft.client.renderer;

import com.pririto.angelica.glsm.GLSMCurrentAttribs;
import com.pririto.angelica.glsm.GLStateManager;
import com.pririto.angelica.glsm.GLSMMatrices;
import com.pririto.angelica.glsm.GLSMBlend;
import com.pririto.angelica.glsm.GLSMDepthStencilAlpha;
import com.pririto.angelica.glsm.GLSMEnable;
import com.pririto.angelica.glsm.GLSMRasterizer;
import com.pririto.angelica.rendering.DeferredEntityOverlay;
import com.pririto.angelica.rendering.tesr.EntityShadowReplay;
import com.pririto.angelica.rendering.tesr.ModelPartBatcher;
import com.pririto.angelica.rendering.tesr.TesrBatchRenderer;
import com.pririto.angelica.rendering.translucency.TranslucencyLayers;
import com.pririto.angelica.rendering.translucency.TranslucentLayer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.culling.Frustrum;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.IWorldAccess;
import net.coderbot.iris.pipeline.ShadowRenderer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.common.util.ForgeDirection;
import org.lwjgl.opengl.GL11;

public class RenderGlobal implements IWorldAccess {
    private static final float[] SHADE = { 0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F };
    private final Minecraft mc;
    private WorldClient world;
    /** section key -> display list base (pass 0 at base, pass 1 at base + 1) */
    private final Map<Long, Integer> lists = new HashMap<>();
    private final Set<Long> dirty = new HashSet<>();
    /** countEntitiesTotal, countEntitiesRendered, countEntitiesHidden */
    public int field_72748_H, field_72749_I, field_72750_J;
    private int sectionsDrawn;

    public RenderGlobal(Minecraft mc) {
        this.mc = mc;
    }

    private static long key(int sx, int sy, int sz) {
        return ((long) sx & 0xFFFFFF) << 40 | ((long) sz & 0xFFFFFF) << 16 | sy;
    }

    /** setWorldAndLoadRenderers */
    public void func_72732_a(WorldClient w) {
        if (world != null) world.func_72848_b(this);
        for (int base : lists.values()) GL11.glDeleteLists(base, 2);
        lists.clear();
        dirty.clear();
        world = w;
        if (w == null) return;
        w.func_72954_a(this);
        int r = WorldClient.CHUNK_RADIUS;
        func_147585_a(-r * 16, 0, -r * 16, r * 16 - 1, 255, r * 16 - 1);
    }

    /** updateRenderers: rebuilds the dirty sections */
    public boolean func_72716_a(Entity viewer, boolean all) {
        for (long k : dirty) build(k);
        dirty.clear();
        return true;
    }

    private void build(long k) {
        int sx = (int) (k >> 40) << 8 >> 8, sz = (int) (k >> 16) << 8 >> 8, sy = (int) (k & 0xFFFF);
        Integer base = lists.get(k);
        if (base == null) lists.put(k, base = GL11.glGenLists(2));
        for (int pass = 0; pass < 2; pass++) {
            GL11.glNewList(base + pass, GL11.GL_COMPILE);
            GL11.glBegin(GL11.GL_QUADS);
            for (int y = sy * 16; y < sy * 16 + 16; y++) {
                for (int z = sz * 16; z < sz * 16 + 16; z++) {
                    for (int x = sx * 16; x < sx * 16 + 16; x++) {
                        Block b = world.func_147439_a(x, y, z);
                        if (b.func_149645_b() < 0 || (b.func_149688_o().func_76224_d() ? 1 : 0) != pass) continue;
                        cube(b, x, y, z);
                    }
                }
            }
            GL11.glEnd();
            GL11.glEndList();
        }
    }

    private static float brightness(int light) {
        float f = 1.0F - light / 15.0F;
        return (1.0F - f) / (f * 3.0F + 1.0F) * 0.95F + 0.05F;
    }

    private void cube(Block b, int x, int y, int z) {
        double[] box = b.renderBox();
        boolean fullCube = box[0] == 0 && box[2] == 0 && box[3] == 1 && box[5] == 1;
        for (ForgeDirection d : ForgeDirection.VALID_DIRECTIONS) {
            Block n = world.func_147439_a(x + d.offsetX, y + d.offsetY, z + d.offsetZ);
            if (fullCube && (n.func_149662_c() || n == b && b.func_149688_o().func_76224_d())) continue;
            int light = Math.max(world.func_72972_b(EnumSkyBlock.Sky, x + d.offsetX, y + d.offsetY, z + d.offsetZ),
                world.func_72972_b(EnumSkyBlock.Block, x + d.offsetX, y + d.offsetY, z + d.offsetZ));
            float s = SHADE[d.ordinal()] * brightness(light);
            int c = b.color;
            GL11.glColor4f((c >> 16 & 255) / 255.0F * s, (c >> 8 & 255) / 255.0F * s, (c & 255) / 255.0F * s,
                b.func_149688_o().func_76224_d() ? 0.65F : 1.0F);
            face(d, x + box[0], y + box[1], z + box[2], x + box[3], y + box[4], z + box[5]);
        }
    }

    /** One face of the box, counter-clockwise seen from outside. */
    private static void face(ForgeDirection d, double x0, double y0, double z0, double x1, double y1, double z1) {
        double[] v = switch (d) {
            case DOWN -> new double[] { x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1 };
            case UP -> new double[] { x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0 };
            case NORTH -> new double[] { x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0 };
            case SOUTH -> new double[] { x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1 };
            case WEST -> new double[] { x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0 };
            default -> new double[] { x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1 };
        };
        for (int i = 0; i < 12; i += 3) GL11.glVertex3d(v[i], v[i + 1], v[i + 2]);
    }

    /** sortAndRender: draws one pass of every built section, camera-relative */
    public int func_72719_a(Entity viewer, int pass, double partialTicks) {
        GLSMEnable.glDisable(GL11.GL_TEXTURE_2D);
        if (pass == 1) {
            GLSMEnable.glEnable(GL11.GL_BLEND);
            GLSMBlend.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GLSMDepthStencilAlpha.glDepthMask(false);
        }
        GLSMMatrices.glPushMatrix();
        GLSMMatrices.glTranslated(-RenderManager.field_78725_b, -RenderManager.field_78726_c, -RenderManager.field_78723_d);
        sectionsDrawn = 0;
        GLStateManager.syncFixedFunction(); // the mod's fixed-function draw hook: its shadowed matrices and attributes reach GL
        for (int base : lists.values()) {
            GL11.glCallList(base + pass);
            sectionsDrawn++;
        }
        GLSMMatrices.glPopMatrix();
        GLSMDepthStencilAlpha.glDepthMask(true);
        GLSMEnable.glDisable(GL11.GL_BLEND);
        GLSMEnable.glEnable(GL11.GL_TEXTURE_2D);
        GLSMCurrentAttribs.glColor4f(1, 1, 1, 1);
        return sectionsDrawn;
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
        return "C: " + sectionsDrawn + "/" + lists.size() + ". F: 0, O: 0, E: 0";
    }

    /** getDebugInfoEntities */
    public String func_72723_d() {
        return "E: " + field_72749_I + "/" + field_72748_H + ". B: " + field_72750_J + ", I: "
            + (field_72748_H - field_72750_J - field_72749_I);
    }

    @Override
    public void func_147586_a(int x, int y, int z) {
        func_147585_a(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1);
    }

    @Override
    public void func_147588_b(int x, int y, int z) {
        func_147585_a(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1);
    }

    @Override
    public void func_147585_a(int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int sx = x0 >> 4; sx <= x1 >> 4; sx++) {
            for (int sz = z0 >> 4; sz <= z1 >> 4; sz++) {
                Chunk c = world.func_72964_e(sx, sz);
                if (c.func_76621_g()) continue;
                for (int sy = Math.max(0, y0) >> 4; sy <= Math.min(255, y1) >> 4 && sy <= c.func_76625_h() >> 4; sy++) {
                    dirty.add(key(sx, sy, sz));
                }
            }
        }
    }

    @Override
    public void func_72704_a(String sound, double x, double y, double z, float volume, float pitch) {}

    @Override
    public void func_85102_a(EntityPlayer p, String sound, double x, double y, double z, float volume, float pitch) {}

    @Override
    public void func_72708_a(String particle, double x, double y, double z, double mx, double my, double mz) {}

    @Override
    public void func_72703_a(Entity entity) {}

    @Override
    public void func_72709_b(Entity entity) {}

    @Override
    public void func_72702_a(String record, int x, int y, int z) {}

    @Override
    public void func_82746_a(int effect, int x, int y, int z, int data) {}

    @Override
    public void func_72706_a(EntityPlayer p, int effect, int x, int y, int z, int data) {}

    @Override
    public void func_147587_b(int breakerId, int x, int y, int z, int progress) {}

    @Override
    public void func_147584_b() {}
}
