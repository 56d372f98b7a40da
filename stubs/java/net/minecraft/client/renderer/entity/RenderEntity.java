// Stand-in for the game's RenderEntity: draws an entity as its bounding box, a plain shaded cube, through the
// mod's entity model batcher (so the shadow pass can record it for replay).
package net.minecraft.client.renderer.entity;

import com.pririto.angelica.api.tesr.TesrMaterial;
import com.pririto.angelica.glsm.GLSMMatrices;
import com.pririto.angelica.rendering.tesr.ModelPartBatcher;
import com.pririto.angelica.utils.WorkaroundUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;

public class RenderEntity extends Render {
    private static final TesrMaterial PLAIN = TesrMaterial.builder().noCull().build();

    static {
        ModelPartBatcher.INSTANCE.markBatchSafe(RenderEntity.class);
    }

    /**
     * This stub draws a yaw-turned shaded box, with two small dark squares on one face, through
     * the mod's batcher; the game's RenderEntity instead draws the entity's own bounding box,
     * unrotated, as untextured quads.
     */
    @Override
    public void func_76986_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
        float w = entity.field_70130_N / 2.0F, h = entity.field_70131_O;
        y -= entity.field_70129_M;
        GLSMMatrices.glPushMatrix();
        GLSMMatrices.glTranslated(x, y, z);
        GLSMMatrices.glRotatef(-yaw, 0, 1, 0);
        float[] shade = { 0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F };
        float[][] faces = { { -w, 0, -w, w, 0, -w, w, 0, w, -w, 0, w }, { -w, h, w, w, h, w, w, h, -w, -w, h, -w },
            { -w, 0, -w, -w, h, -w, w, h, -w, w, 0, -w }, { w, 0, w, w, h, w, -w, h, w, -w, 0, w },
            { -w, 0, w, -w, h, w, -w, h, -w, -w, 0, -w }, { w, 0, -w, w, h, -w, w, h, w, w, 0, w },
            { -w * 0.6F, h * 0.8F, w + 0.01F, -w * 0.2F, h * 0.8F, w + 0.01F, -w * 0.2F, h * 0.6F, w + 0.01F, -w * 0.6F, h * 0.6F, w + 0.01F },
            { w * 0.2F, h * 0.8F, w + 0.01F, w * 0.6F, h * 0.8F, w + 0.01F, w * 0.6F, h * 0.6F, w + 0.01F, w * 0.2F, h * 0.6F, w + 0.01F } };
        int[] quads = new int[faces.length * 4 * 8];
        for (int f = 0, o = 0; f < faces.length; f++) {
            int[] rgb = f < 6 ? new int[] { (int) (242 * shade[f]), (int) (153 * shade[f]), (int) (153 * shade[f]) } : new int[] { 25, 25, 25 };
            for (int v = 0; v < 12; v += 3, o += 8) {
                for (int i = 0; i < 3; i++) quads[o + i] = Float.floatToIntBits(faces[f][v + i]);
                quads[o + 5] = 0xFF000000 | rgb[2] << 16 | rgb[1] << 8 | rgb[0];
            }
        }
        Minecraft.func_71410_x().func_110434_K().func_110577_a(WorkaroundUtils.GL_TEXTURE_2D_WORKAROUND);
        ModelPartBatcher.INSTANCE.drawStream(this, quads, quads.length / 8, WorkaroundUtils.GL_TEXTURE_2D_WORKAROUND, PLAIN);
        GLSMMatrices.glPopMatrix();
    }
}
