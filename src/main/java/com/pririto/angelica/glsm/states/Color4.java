/*
 * A mutable RGBA colour that defaults to opaque white, with a field-by-field copy, an exact float
 * comparison and a buffer write that does not move the position.
 */
package com.pririto.angelica.glsm.states;

import java.nio.FloatBuffer;

/** An RGBA colour. */
public class Color4 {
    protected float red, green, blue, alpha;

    public Color4() {
        this(1, 1, 1, 1);
    }

    public Color4(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public float getRed() { return red; }
    public float getGreen() { return green; }
    public float getBlue() { return blue; }
    public float getAlpha() { return alpha; }
    public void setRed(float v) { red = v; }
    public void setGreen(float v) { green = v; }
    public void setBlue(float v) { blue = v; }
    public void setAlpha(float v) { alpha = v; }

    public void set(Color4 o) {
        red = o.red;
        green = o.green;
        blue = o.blue;
        alpha = o.alpha;
    }

    public boolean sameAs(Color4 o) {
        // Float.compare makes NaN equal to NaN and 0.0 differ from -0.0, unlike ==.
        return Float.compare(red, o.red) == 0 && Float.compare(green, o.green) == 0
                && Float.compare(blue, o.blue) == 0 && Float.compare(alpha, o.alpha) == 0;
    }

    /** Writes the four components at the buffer's position without moving it. */
    public void get(FloatBuffer out) {
        // Absolute puts from the current position leave it unchanged, so a caller can read the
        // four values back at the same offset; fewer than four free elements throws.
        int p = out.position();
        out.put(p, red).put(p + 1, green).put(p + 2, blue).put(p + 3, alpha);
    }
}
