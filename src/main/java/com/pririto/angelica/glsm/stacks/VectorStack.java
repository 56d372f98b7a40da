/*
 * Wraps either the current normal or an array of current texture coordinates as one GL_CURRENT_BIT
 * entry. The constructor that ran decides the mode, and save and load branch on whether normal is
 * null.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/** Current normal or current texture coordinates (GL_CURRENT_BIT). */
public final class VectorStack implements CowStateStack<Object> {
    private final CowDepths depths;
    private final Vector3f normal;
    private final Vector4f[] coords;

    public VectorStack(GLContextState ctx, Vector3f normal) {
        // The vector is stored by reference, so load changes the caller's object in place.
        this.normal = normal;
        this.coords = null;
        depths = new CowDepths(ctx, this, 3, GL11.GL_CURRENT_BIT, 0, -1);
    }

    public VectorStack(GLContextState ctx, Vector4f[] coords) {
        this.normal = null;
        this.coords = coords;
        // Each coordinate set takes four doubles, so eight sets make 32-double slots. A null array
        // throws here.
        depths = new CowDepths(ctx, this, coords.length * 4, GL11.GL_CURRENT_BIT, 0, -1);
    }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        if (normal != null) {
            o[0] = normal.x; o[1] = normal.y; o[2] = normal.z;
        } else for (int i = 0; i < coords.length; i++) {
            // Set i occupies indices i*4 to i*4+3.
            o[i * 4] = coords[i].x; o[i * 4 + 1] = coords[i].y; o[i * 4 + 2] = coords[i].z; o[i * 4 + 3] = coords[i].w;
        }
    }

    @Override
    public void load(double[] in) {
        if (normal != null) normal.set((float) in[0], (float) in[1], (float) in[2]);
        else for (int i = 0; i < coords.length; i++) {
            coords[i].set((float) in[i * 4], (float) in[i * 4 + 1], (float) in[i * 4 + 2], (float) in[i * 4 + 3]);
        }
    }
}
