/*
 * Font settings in the font category of the angelica config, exposed through the library's Config
 * annotation as mutable statics; the defaults leave custom, modern and replacement glyphs off,
 * with unit scales and one copy each for shadow and bold.
 */
package com.pririto.angelica.config;

import com.gtnewhorizon.gtnhlib.config.Config;

@Config(modid = "angelica", category = "font")
public class FontConfig {

    public static boolean enableCustomFont = false;
    public static boolean enableModernFont = false;
    public static boolean enableGlyphReplacements = false;
    public static float glyphScale = 1.0F;
    public static float glyphAspect = 0.0F;
    public static float glyphSpacing = 0.0F;
    public static float whitespaceScale = 1.0F;
    public static float customFontScale = 1.0F;
    public static float fontShadowOffset = 1.0F;
    public static float fontShadowOffsetUC = 0.5F;
    public static int fontAAMode = 0;
    public static int fontAAStrength = 0;
    public static int shadowCopies = 1;
    public static int boldCopies = 1;
}
