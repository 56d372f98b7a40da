/*
 * Holds the four per-channel colour write flags, all true by default; set copies another mask's
 * flags and sameAs compares all four.
 */
package com.pririto.angelica.glsm.states;

/** Colour write mask. */
public class ColorMask {
    public boolean red = true, green = true, blue = true, alpha = true;

    public void set(ColorMask o) {
        red = o.red;
        green = o.green;
        blue = o.blue;
        alpha = o.alpha;
    }

    public boolean sameAs(ColorMask o) {
        return red == o.red && green == o.green && blue == o.blue && alpha == o.alpha;
    }
}
