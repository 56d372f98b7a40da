// Stand-in for the game's Tessellator: collects vertices (position, UV, colour, normal) and draws
// them with one immediate-mode batch.
package net.minecraft.client.renderer;

import com.pririto.angelica.glsm.GLStateManager;
import java.util.Arrays;
import org.lwjgl.opengl.GL11;

public class Tessellator {
    /** instance */
    public static final Tessellator field_78398_a = new Tessellator();
    private float[] data = new float[9 * 1024];
    private int count, mode;
    private boolean hasColor, hasTexture, hasNormals, drawing;
    private float u, v, r = 1, g = 1, b = 1, a = 1, nx, ny, nz;
    private double tx, ty, tz;

    /** startDrawingQuads */
    public void func_78382_b() {
        func_78371_b(GL11.GL_QUADS);
    }

    /** startDrawing */
    public void func_78371_b(int drawMode) {
        if (drawing) throw new IllegalStateException("Already tesselating!");
        drawing = true;
        mode = drawMode;
        count = 0;
        hasColor = hasTexture = hasNormals = false;
    }

    /** setTranslation */
    public void func_78373_b(double x, double y, double z) {
        tx = x;
        ty = y;
        tz = z;
    }

    /** setTextureUV */
    public void func_78385_a(double u, double v) {
        hasTexture = true;
        this.u = (float) u;
        this.v = (float) v;
    }

    /** setColorRGBA_F */
    public void func_78369_a(float r, float g, float b, float a) {
        hasColor = true;
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /** setColorOpaque_F */
    public void func_78386_a(float r, float g, float b) {
        func_78369_a(r, g, b, 1);
    }

    /** setColorOpaque_I */
    public void func_78378_d(int rgb) {
        func_78369_a((rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F, 1);
    }

    /** setNormal */
    public void func_78375_b(float x, float y, float z) {
        hasNormals = true;
        nx = x;
        ny = y;
        nz = z;
    }

    /** addVertexWithUV */
    public void func_78374_a(double x, double y, double z, double u, double v) {
        func_78385_a(u, v);
        func_78377_a(x, y, z);
    }

    /** addVertex */
    public void func_78377_a(double x, double y, double z) {
        if (count * 12 + 12 > data.length) data = Arrays.copyOf(data, data.length * 2);
        int o = count++ * 12;
        float[] d = { (float) (x + tx), (float) (y + ty), (float) (z + tz), u, v, r, g, b, a, nx, ny, nz };
        System.arraycopy(d, 0, data, o, 12);
    }

    /** draw: returns the vertex count */
    public int func_78381_a() {
        if (!drawing) throw new IllegalStateException("Not tesselating!");
        drawing = false;
        GLStateManager.syncFixedFunction(); // the mod's fixed-function draw hook: its shadowed matrices and attributes reach GL
        GL11.glBegin(mode);
        for (int i = 0; i < count; i++) {
            int o = i * 12;
            if (hasTexture) GL11.glTexCoord2f(data[o + 3], data[o + 4]);
            if (hasColor) GL11.glColor4f(data[o + 5], data[o + 6], data[o + 7], data[o + 8]);
            if (hasNormals) GL11.glNormal3f(data[o + 9], data[o + 10], data[o + 11]);
            GL11.glVertex3f(data[o], data[o + 1], data[o + 2]);
        }
        GL11.glEnd();
        return count;
    }
}
