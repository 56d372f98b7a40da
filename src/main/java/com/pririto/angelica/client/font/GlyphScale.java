package com.pririto.angelica.client.font;

import com.pririto.angelica.config.FontConfig;

/**
 * Cached horizontal and vertical glyph scales: {@code x = glyphScale * 2^glyphAspect} and
 * {@code y = glyphScale / 2^glyphAspect}. Recomputes only when a value changes so the steady state stays
 * allocation-free.
 */
record GlyphScale(int scaleBits, int aspectBits, float x, float y) {

    /**
     * Built eagerly so current() never sees null and only has to compare against the last
     * snapshot.
     */
    private static GlyphScale current = of(FontConfig.glyphScale, FontConfig.glyphAspect);

    private static GlyphScale of(float scale, float aspect) {
        final double pow = Math.pow(2.0, aspect);
        // Raw bits are kept so the staleness check is bit-exact: e.g. scale 2, aspect 1 gives x =
        // 4, y = 1.
        return new GlyphScale(Float.floatToRawIntBits(scale), Float.floatToRawIntBits(aspect), (float) (scale * pow), (float) (scale / pow));
    }

    /**
     * The scales for the current configured size/aspect, recomputed only when either has changed.
     */
    static GlyphScale current() {
        final float scale = FontConfig.glyphScale;
        final float aspect = FontConfig.glyphAspect;
        GlyphScale c = current;
        // Compares bits rather than floats, so a NaN setting still matches itself and does not
        // rebuild every call.
        if (c.scaleBits != Float.floatToRawIntBits(scale) || c.aspectBits != Float.floatToRawIntBits(aspect)) {
            c = of(scale, aspect);
            current = c;
        }
        return c;
    }
}
