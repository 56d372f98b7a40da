// Stand-in for the game's RenderManager: the renderer per entity class and the camera position
// and angles entity renderers read.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import com.pririto.angelica.rendering.tesr.EntityShadowReplay;
import com.pririto.angelica.rendering.tesr.ModelPartBatcher;
import net.minecraft.entity.Entity;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraftforge.client.MinecraftForgeClient;

public class RenderManager {
    /** instance */
    public static final RenderManager field_78727_a = new RenderManager();
    /** renderPosX/Y/Z: the camera position */
    public static double field_78725_b, field_78726_c, field_78723_d;
    /** debugBoundingBox */
    public static boolean field_85095_o;
    /** playerViewY, playerViewX */
    public float field_78735_i, field_78732_j;
    /** entityRenderMap */
    public final Map<Class<?>, Render> field_78729_o = new HashMap<>();
    private final Render fallback = new RenderEntity();

    private RenderManager() {
        fallback.func_76976_a(this);
    }

    /** getEntityRenderObject: the renderer of the class or its nearest superclass */
    public Render func_78713_a(Entity entity) {
        for (Class<?> c = entity.getClass(); c != Object.class; c = c.getSuperclass()) {
            Render r = field_78729_o.get(c);
            if (r != null) return r;
        }
        return fallback;
    }

    /** renderEntitySimple: draws the entity at its interpolated position */
    public boolean func_147937_a(Entity e, float pt) {
        // entity shadow-replay hooks: an entity is recorded in the shadow pass, and replayed at the renderer's draw in the main pass
        boolean recording = EntityShadowReplay.beginEntity(e, pt), done = false;
        try {
            double x = e.field_70142_S + (e.field_70165_t - e.field_70142_S) * pt;
            double y = e.field_70137_T + (e.field_70163_u - e.field_70137_T) * pt;
            double z = e.field_70136_U + (e.field_70161_v - e.field_70136_U) * pt;
            float yaw = e.field_70126_B + (e.field_70177_z - e.field_70126_B) * pt;
            Render r = func_78713_a(e);
            if (!EntityShadowReplay.replay(this, e, pt, MinecraftForgeClient.getRenderPass())) {
                byte batch = ModelPartBatcher.batchState(r);
                boolean claimed = EntityShadowReplay.beginRenderer(r, e, pt, batch);
                r.func_76986_a(e, x - field_78725_b, y - field_78726_c, z - field_78723_d, yaw, pt);
                if (claimed) EntityShadowReplay.endRenderer(true, batch);
            }
            if (field_85095_o) renderDebugBoundingBox(e, x - field_78725_b, y - field_78726_c, z - field_78723_d);
            done = true;
        } finally {
            if (recording) EntityShadowReplay.endEntity(done);
        }
        return true;
    }

    /** renderDebugBoundingBox: the white outline of the entity's box */
    private static void renderDebugBoundingBox(Entity e, double x, double y, double z) {
        RenderGlobal.func_147590_a(e.field_70121_D.func_72325_c(x - e.field_70165_t, y - e.field_70163_u,
            z - e.field_70161_v), 0xFFFFFFFF);
    }
}
