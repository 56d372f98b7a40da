// Stand-in for the game's Tessellator: collects vertices (position, UV, normal) and draws
// them with one immediate-mode batch.
package net.minecraft.client.renderer;

import com.pririto.angelica.glsm.GLStateManager;
import java.util.Arrays;
import org.lwjgl.opengl.GL11;

public class Tessellator {
    /** instance */
    public static final Tessellator field_78398_a = new Tessellator();
    private float[] data = new float[8 * 1024];
    private int count, mode;
    private boolean hasTexture, hasNormals, drawing;
    private float u, v, nx, ny, nz;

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
        hasTexture = hasNormals = false;
    }

    /** setTextureUV */
    public void func_78385_a(double u, double v) {
        hasTexture = true;
        this.u = (float) u;
        this.v = (float) v;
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
        if (count * 8 + 8 > data.length) data = Arrays.copyOf(data, data.length * 2);
        int o = count++ * 8;
        float[] d = { (float) x, (float) y, (float) z, u, v, nx, ny, nz };
        System.arraycopy(d, 0, data, o, 8);
    }

    /** draw: returns the vertex count */
    public int func_78381_a() {
        if (!drawing) throw new IllegalStateException("Not tesselating!");
        drawing = false;
        GLStateManager.syncFixedFunction(); // the mod's fixed-function draw hook: its shadowed matrices and attributes reach GL
        GL11.glBegin(mode);
        for (int i = 0; i < count; i++) {
            int o = i * 8;
            if (hasTexture) GL11.glTexCoord2f(data[o + 3], data[o + 4]);
            if (hasNormals) GL11.glNormal3f(data[o + 5], data[o + 6], data[o + 7]);
            GL11.glVertex3f(data[o], data[o + 1], data[o + 2]);
        }
        GL11.glEnd();
        // Returns the number of vertices, whereas the game's draw returns the size of its buffer
        // in bytes.
        return count;
    }
}
