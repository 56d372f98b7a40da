/*
 * Records the arguments of one image-unit binding as an immutable value: texture, mip level,
 * whether all layers or a single layer are bound, access mode and image format. Each is set once
 * in the constructor and read through getters.
 */
package com.pririto.angelica.glsm.states;

/** One glBindImageTexture binding. */
public final class ImageUnitBinding {
    private final int texture, level, layer, access, format;
    private final boolean layered;

    /**
     * Parameters follow glBindImageTexture's order after the unit. Under that call's rules, layer
     * matters only when layered is false.
     */
    public ImageUnitBinding(int texture, int level, boolean layered, int layer, int access, int format) {
        this.texture = texture;
        this.level = level;
        this.layered = layered;
        this.layer = layer;
        this.access = access;
        this.format = format;
    }

    public int getTexture() { return texture; }
    public int getLevel() { return level; }
    public boolean isLayered() { return layered; }
    public int getLayer() { return layer; }
    public int getAccess() { return access; }
    public int getFormat() { return format; }
}
