package com.pririto.angelica.glsm.ffp;

/** Per-instance attribute sets of instanced draws; attributes follow the vertex attributes (locations 0-4). */
public enum Instancing {
    /** Template instancing: an affine model-view as three rows, a colour and a lightmap coordinate. */
    TEMPLATE(new String[] { "InstRow0", "vec4", "InstRow1", "vec4", "InstRow2", "vec4", "InstColor", "vec4", "InstLightmap", "vec2" });

    /** First attribute location free after the vertex attributes. */
    public static final int FIRST_LOCATION = 5;

    /** Pairs of attribute name (without prefix) and GLSL type, in location order. */
    final String[] attributes;

    Instancing(String[] attributes) {
        this.attributes = attributes;
    }
}
