/*
 * Keeps one face's material for GL_LIGHTING_BIT in 17 doubles: ambient, diffuse, specular and
 * emission at four components each, then shininess at index 16.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;
import com.pririto.angelica.glsm.states.MaterialState;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/** Material of one face (GL_LIGHTING_BIT). */
public final class MaterialStateStack extends MaterialState implements CowStateStack<MaterialState> {
    private final CowDepths depths;

    public MaterialStateStack(GLContextState ctx, int face) {
        super(face);
        depths = new CowDepths(ctx, this, 17, GL11.GL_LIGHTING_BIT, 0, -1);
    }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        Vector4f[] v = {ambient, diffuse, specular, emission};
        for (int i = 0; i < 4; i++) {
            // Vector i occupies indices i*4 to i*4+3; diffuse z, for example, lands at 1*4+2 = 6.
            o[i * 4] = v[i].x; o[i * 4 + 1] = v[i].y; o[i * 4 + 2] = v[i].z; o[i * 4 + 3] = v[i].w;
        }
        o[16] = shininess;
    }

    @Override
    public void load(double[] in) {
        Vector4f[] v = {ambient, diffuse, specular, emission};
        for (int i = 0; i < 4; i++) {
            // The existing Vector4f objects are updated in place, so anything holding them sees
            // the restored values.
            v[i].set((float) in[i * 4], (float) in[i * 4 + 1], (float) in[i * 4 + 2], (float) in[i * 4 + 3]);
        }
        shininess = (float) in[16];
    }
}
