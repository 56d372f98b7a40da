// Stand-in for the game's ModelRenderer: boxes around a rotation point, drawn with the model's
// texture laid out as the game lays out box skins.
package net.minecraft.client.model;

import com.pririto.angelica.glsm.GLSMMatrices;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.Tessellator;
import org.lwjgl.opengl.GL11;

public class ModelRenderer {
    private final ModelBase model;
    private final int texU, texV;
    private final List<float[]> boxes = new ArrayList<>();
    /** rotationPointX/Y/Z */
    public float field_78800_c, field_78797_d, field_78798_e;
    /** rotateAngleX/Y/Z */
    public float field_78795_f, field_78796_g, field_78808_h;
    /** showModel */
    public boolean field_78806_j = true;

    public ModelRenderer(ModelBase model, int texU, int texV) {
        this.model = model;
        this.texU = texU;
        this.texV = texV;
    }

    /** addBox */
    public ModelRenderer func_78789_a(float x, float y, float z, int w, int h, int d) {
        boxes.add(new float[] { x, y, z, w, h, d });
        return this;
    }

    /** render */
    public void func_78785_a(float scale) {
        if (!field_78806_j) return;
        GLSMMatrices.glPushMatrix();
        GLSMMatrices.glTranslatef(field_78800_c * scale, field_78797_d * scale, field_78798_e * scale);
        GLSMMatrices.glRotatef((float) Math.toDegrees(field_78808_h), 0, 0, 1);
        GLSMMatrices.glRotatef((float) Math.toDegrees(field_78796_g), 0, 1, 0);
        GLSMMatrices.glRotatef((float) Math.toDegrees(field_78795_f), 1, 0, 0);
        Tessellator t = Tessellator.field_78398_a;
        // The texture size is read from the model on every render, whereas the game's part copies
        // it when it is built and can set it per part.
        float tw = model.field_78090_t, th = model.field_78089_u;
        // Each call tessellates every box again, unlike the game, which compiles the boxes into a
        // display list on first render and replays that list.
        for (float[] b : boxes) {
            float x0 = b[0] * scale, y0 = b[1] * scale, z0 = b[2] * scale;
            float x1 = (b[0] + b[3]) * scale, y1 = (b[1] + b[4]) * scale, z1 = (b[2] + b[5]) * scale;
            int w = (int) b[3], h = (int) b[4], d = (int) b[5];
            // face: normal, four corners (x,y,z), skin rectangle u0,v0,u1,v1
            float[][] faces = {
                { 1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, d + w, d, d + w + d, d + h },
                { -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, 0, d, d, d + h },
                { 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, d, 0, d + w, d },
                { 0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, d + w, 0, d + w + w, d },
                { 0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, d, d, d + w, d + h },
                { 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, d + w + d, d, d + w + d + w, d + h } };
            t.func_78382_b();
            for (float[] f : faces) {
                t.func_78375_b(f[0], f[1], f[2]);
                float u0 = (texU + f[15]) / tw, v0 = (texV + f[16]) / th, u1 = (texU + f[17]) / tw, v1 = (texV + f[18]) / th;
                t.func_78374_a(f[3], f[4], f[5], u1, v0);
                t.func_78374_a(f[6], f[7], f[8], u0, v0);
                t.func_78374_a(f[9], f[10], f[11], u0, v1);
                t.func_78374_a(f[12], f[13], f[14], u1, v1);
            }
            t.func_78381_a();
        }
        GLSMMatrices.glPopMatrix();
    }
}
