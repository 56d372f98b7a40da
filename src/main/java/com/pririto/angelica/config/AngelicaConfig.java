/*
 * Static options registered with the GTNH config system under the angelica mod id. Other code
 * reads the fields directly.
 */
package com.pririto.angelica.config;

import com.gtnewhorizon.gtnhlib.config.Config;

@Config(modid = "angelica")
public class AngelicaConfig {

    public static boolean enableFontRenderer = true;
    public static boolean modernizeF3Screen = true;
    /** Text size of the F3 screen: -1 matches the game's GUI scale, 0 is automatic, 1..n fixed. */
    public static int debugGuiScale = -1;
    public static boolean removeUnicodeEvenScaling = false;
    public static boolean enableIris = true;
    public static boolean hudCachingActive = false;
    public static boolean speedupAnimations = true;
    public static boolean enableRGBColors = false;
    public static boolean enableGradients = false;
    /**
     * Read through BatchingFontRenderer.recolorActive; when on, each glyph's colour comes from the
     * time and its pen x.
     */
    public static boolean enableRainbow = false;
    public static boolean enableWaveText = false;
    public static boolean enableDinnerboneText = false;
    public static boolean enableDropShadow = false;
    public static float waveAmplitude = 1.0F;
    /**
     * Empty by default.
     */
    public static String[] entityShadowReplayExcludedClasses = {};
}
