/*
 * Builds an immutable material through its Builder. The builder starts from defaults: opaque,
 * white at full alpha, culling on, depth-equal and stream off, and no shader. Each setter returns
 * the builder so calls chain, and build copies the current fields into a new material.
 */
package com.pririto.angelica.api.tesr;

/** How a tile-entity mesh bucket is drawn: blending, colour, culling, depth test and an optional addon shader. */
public final class TesrMaterial {

    public enum Transparency {
        OPAQUE,
        TRANSLUCENT,
        ADDITIVE
    }

    private final Transparency transparency;
    private final float red, green, blue, alpha;
    private final boolean cull, depthEqual, stream;
    private final TesrShader shader;

    /**
     * Copies every builder field, so changing the builder after build leaves this material as it
     * was.
     */
    private TesrMaterial(Builder b) {
        transparency = b.transparency;
        red = b.red;
        green = b.green;
        blue = b.blue;
        alpha = b.alpha;
        cull = b.cull;
        depthEqual = b.depthEqual;
        stream = b.stream;
        shader = b.shader;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Transparency transparency() { return transparency; }
    public float colorRed() { return red; }
    public float colorGreen() { return green; }
    public float colorBlue() { return blue; }
    public float colorAlpha() { return alpha; }
    public boolean cull() { return cull; }
    public boolean depthEqual() { return depthEqual; }
    /** Drawn from vertices streamed each frame rather than from a retained mesh. */
    public boolean isStream() { return stream; }
    public TesrShader shader() { return shader; }

    public static final class Builder {
        private Transparency transparency = Transparency.OPAQUE;
        /**
         * Colour defaults to 1 on all four channels.
         */
        private float red = 1F, green = 1F, blue = 1F, alpha = 1F;
        private boolean cull = true, depthEqual, stream;
        private TesrShader shader;

        /**
         * Sets all four channels at once; values are stored as given, without clamping.
         */
        public Builder color(float r, float g, float b, float a) {
            red = r;
            green = g;
            blue = b;
            alpha = a;
            return this;
        }

        /**
         * translucent and additive each overwrite transparency, so the last one called wins.
         */
        public Builder translucent() {
            transparency = Transparency.TRANSLUCENT;
            return this;
        }

        public Builder additive() {
            transparency = Transparency.ADDITIVE;
            return this;
        }

        public Builder noCull() {
            cull = false;
            return this;
        }

        public Builder depthEqual() {
            depthEqual = true;
            return this;
        }

        public Builder stream() {
            stream = true;
            return this;
        }

        /**
         * Null is accepted and is the default, meaning no addon shader.
         */
        public Builder shader(TesrShader shader) {
            this.shader = shader;
            return this;
        }

        /**
         * Each call returns a new material, so one builder can produce several materials.
         */
        public TesrMaterial build() {
            return new TesrMaterial(this);
        }
    }
}
