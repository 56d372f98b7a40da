/*
 * Holds one face's lighting material with the fixed-function defaults: ambient 0.2 grey, diffuse
 * 0.8 grey, black specular and emission, each with alpha 1, and shininess 0.
 */
package com.pririto.angelica.glsm.states;

import org.joml.Vector4f;

/** Material colours of one face (GL_FRONT or GL_BACK), GL defaults. */
public class MaterialState {
    public final int face;
    public final Vector4f ambient = new Vector4f(0.2F, 0.2F, 0.2F, 1.0F);
    public final Vector4f diffuse = new Vector4f(0.8F, 0.8F, 0.8F, 1.0F);
    public final Vector4f specular = new Vector4f(0, 0, 0, 1);
    public final Vector4f emission = new Vector4f(0, 0, 0, 1);
    public float shininess;

    public MaterialState(int face) {
        this.face = face;
    }

    /**
     * Copies values into this instance's own vectors rather than sharing the other's. It leaves
     * face alone, so a back-face state can take front-face values.
     */
    public void set(MaterialState o) {
        ambient.set(o.ambient);
        diffuse.set(o.diffuse);
        specular.set(o.specular);
        emission.set(o.emission);
        shininess = o.shininess;
    }
}
