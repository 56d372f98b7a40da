// Stand-in for the game's RenderEntity: draws an entity as its bounding box, a plain shaded cube.
package net.minecraft.client.renderer.entity;

import com.pririto.angelica.glsm.GLSMCurrentAttribs;
import com.pririto.angelica.glsm.GLStateManager;
import com.pririto.angelica.glsm.GLSMMatrices;
import com.pririto.angelica.glsm.GLSMEnable;
import net.minecraft.entity.Entity;
import org.lwjgl.opengl.GL11;

public class RenderEntity extends Render {
    @Override
    public void func_76986_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
        double w = entity.field_70130_N / 2.0, h = entity.field_70131_O;
        y -= entity.field_70129_M;
        GLSMEnable.glDisable(GL11.GL_TEXTURE_2D);
        GLSMMatrices.glPushMatrix();
        GLSMMatrices.glTranslated(x, y, z);
        GLSMMatrices.glRotatef(-yaw, 0, 1, 0);
        GLStateManager.syncFixedFunction(); // the mod's fixed-function draw hook: its shadowed matrices and attributes reach GL
        GL11.glBegin(GL11.GL_QUADS);
        float[] shade = { 0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F };
        double[][] faces = { { -w, 0, -w, w, 0, -w, w, 0, w, -w, 0, w }, { -w, h, w, w, h, w, w, h, -w, -w, h, -w },
            { -w, 0, -w, -w, h, -w, w, h, -w, w, 0, -w }, { w, 0, w, w, h, w, -w, h, w, -w, 0, w },
            { -w, 0, w, -w, h, w, -w, h, -w, -w, 0, -w }, { w, 0, -w, w, h, -w, w, h, w, w, 0, w } };
        for (int f = 0; f < 6; f++) {
            float s = shade[f];
            GL11.glColor3f(0.95F * s, 0.6F * s, 0.6F * s);
            for (int v = 0; v < 12; v += 3) GL11.glVertex3d(faces[f][v], faces[f][v + 1], faces[f][v + 2]);
        }
        GL11.glColor3f(0.1F, 0.1F, 0.1F);
        GL11.glVertex3d(-w * 0.6, h * 0.8, w + 0.01);
        GL11.glVertex3d(-w * 0.2, h * 0.8, w + 0.01);
        GL11.glVertex3d(-w * 0.2, h * 0.6, w + 0.01);
        GL11.glVertex3d(-w * 0.6, h * 0.6, w + 0.01);
        GL11.glVertex3d(w * 0.2, h * 0.8, w + 0.01);
        GL11.glVertex3d(w * 0.6, h * 0.8, w + 0.01);
        GL11.glVertex3d(w * 0.6, h * 0.6, w + 0.01);
        GL11.glVertex3d(w * 0.2, h * 0.6, w + 0.01);
        GL11.glEnd();
        GLSMMatrices.glPopMatrix();
        GLSMCurrentAttribs.glColor4f(1, 1, 1, 1);
        GLSMEnable.glEnable(GL11.GL_TEXTURE_2D);
    }
}
