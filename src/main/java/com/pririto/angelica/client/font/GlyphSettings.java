package com.pririto.angelica.client.font;

import com.gtnewhorizon.gtnhlib.util.font.FontRendering;
import com.pririto.angelica.config.AngelicaConfig;
import com.pririto.angelica.config.FontConfig;
import com.pririto.angelica.hudcaching.HUDCaching;

/**
 * Snapshot of the font settings that affect glyph rendering and measurement.
 * A new record is built only when some setting changed since the last call; one record is cached per
 * {@code HUDCaching.renderingCacheOverride} state. Staleness is a straight field compare, bit-exact on the floats.
 */
public record GlyphSettings(int generation, int fontAAMode, int fontAAStrength, int shadowCopies, int boldCopies, int fontShadowOffset, int fontShadowOffsetUC, int glyphScale, int glyphAspect, int glyphSpacing, int whitespaceScale, int customFontScale,
    int waveAmplitude, int flags) {

    private static final int CUSTOM_FONT = 1 << 0;
    private static final int MODERN_FONT = 1 << 1;
    private static final int GLYPH_REPLACEMENTS = 1 << 2;
    private static final int RGB_COLORS = 1 << 3;
    private static final int GRADIENTS = 1 << 4;
    private static final int RAINBOW = 1 << 5;
    private static final int WAVE = 1 << 6;
    private static final int DINNERBONE = 1 << 7;
    private static final int DROP_SHADOW = 1 << 8;
    private static final int HEX_RESETS_STYLES = 1 << 9;
    private static final int CACHE_OVERRIDE = 1 << 10;

    /** Bits the metric comparison keys on. */
    private static final int METRIC_FLAGS = CUSTOM_FONT | MODERN_FONT | GLYPH_REPLACEMENTS | RGB_COLORS | GRADIENTS | DROP_SHADOW | HEX_RESETS_STYLES;

    /** One cached record per cache-override state, so each side keeps hitting its own. */
    private static final GlyphSettings[] CURRENT = new GlyphSettings[2];

    public static GlyphSettings current() {
        final boolean cacheOverride = HUDCaching.renderingCacheOverride;
        // Every input is read once into locals so the comparison and the new record see the same
        // values.
        final int generation = FontProviderCache.generation();
        final int fontAAMode = FontConfig.fontAAMode;
        final int fontAAStrength = FontConfig.fontAAStrength;
        final int shadowCopies = FontConfig.shadowCopies;
        final int boldCopies = FontConfig.boldCopies;
        // Floats are stored as bit patterns so the record compares with ==; -0.0 and 0.0 count as
        // different, and all NaNs collapse to one value.
        final int fontShadowOffset = Float.floatToIntBits(FontConfig.fontShadowOffset);
        final int fontShadowOffsetUC = Float.floatToIntBits(FontConfig.fontShadowOffsetUC);
        final int glyphScale = Float.floatToIntBits(FontConfig.glyphScale);
        final int glyphAspect = Float.floatToIntBits(FontConfig.glyphAspect);
        final int glyphSpacing = Float.floatToIntBits(FontConfig.glyphSpacing);
        final int whitespaceScale = Float.floatToIntBits(FontConfig.whitespaceScale);
        final int customFontScale = Float.floatToIntBits(FontConfig.customFontScale);
        final int waveAmplitude = Float.floatToIntBits(AngelicaConfig.waveAmplitude);
        // The cache-override state is folded into the flags as well as choosing the slot, so
        // records from the two slots never compare equal.
        final int flags = (FontConfig.enableCustomFont ? CUSTOM_FONT : 0)
            | (FontConfig.enableModernFont ? MODERN_FONT : 0)
            | (FontConfig.enableGlyphReplacements ? GLYPH_REPLACEMENTS : 0)
            | (AngelicaConfig.enableRGBColors ? RGB_COLORS : 0)
            | (AngelicaConfig.enableGradients ? GRADIENTS : 0)
            | (AngelicaConfig.enableRainbow ? RAINBOW : 0)
            | (AngelicaConfig.enableWaveText ? WAVE : 0)
            | (AngelicaConfig.enableDinnerboneText ? DINNERBONE : 0)
            | (AngelicaConfig.enableDropShadow ? DROP_SHADOW : 0)
            | (FontRendering.hexColorResetsStyles() ? HEX_RESETS_STYLES : 0)
            | (cacheOverride ? CACHE_OVERRIDE : 0);
        // Each cache-override state has its own slot; switching back and forth between them
        // returns the existing record instead of rebuilding it each time.
        final int slot = cacheOverride ? 1 : 0;
        GlyphSettings cur = CURRENT[slot];
        // Any single difference, including the provider generation, builds a new record, so
        // callers can treat a changed reference as changed settings.
        if (cur != null && cur.generation == generation && cur.fontAAMode == fontAAMode && cur.fontAAStrength == fontAAStrength
            && cur.shadowCopies == shadowCopies && cur.boldCopies == boldCopies && cur.fontShadowOffset == fontShadowOffset && cur.fontShadowOffsetUC == fontShadowOffsetUC
            && cur.glyphScale == glyphScale && cur.glyphAspect == glyphAspect && cur.glyphSpacing == glyphSpacing && cur.whitespaceScale == whitespaceScale
            && cur.customFontScale == customFontScale && cur.waveAmplitude == waveAmplitude && cur.flags == flags) {
            return cur;
        }
        cur = new GlyphSettings(generation, fontAAMode, fontAAStrength, shadowCopies, boldCopies, fontShadowOffset, fontShadowOffsetUC, glyphScale, glyphAspect,
            glyphSpacing, whitespaceScale, customFontScale, waveAmplitude, flags);
        CURRENT[slot] = cur;
        return cur;
    }

    /**
     * True if the two settings agree on everything glyph metrics depend on: the font-provider generation,
     * the size/spacing values, and the flags in {@link #METRIC_FLAGS}. Anti-aliasing, shadow/bold copies,
     * shadow offsets, wave amplitude and the rainbow, wave, dinnerbone and cache-override flags are ignored.
     */
    public boolean sameMetricsAs(final GlyphSettings o) {
        // Must list every field that changes glyph size or placement; a field left out here lets
        // stale metrics be reused after that setting changes.
        return this.generation == o.generation
            && this.glyphScale == o.glyphScale && this.glyphAspect == o.glyphAspect && this.glyphSpacing == o.glyphSpacing
            && this.whitespaceScale == o.whitespaceScale && this.customFontScale == o.customFontScale
            && (this.flags & METRIC_FLAGS) == (o.flags & METRIC_FLAGS);
    }
}
