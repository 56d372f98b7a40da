package com.pririto.angelica.debug.screen;

import com.pririto.angelica.config.AngelicaConfig;

import net.minecraft.client.Minecraft;

/**
 * Debug HUD GUI scale maths: the largest usable scale, the even-scale rule for Unicode fonts, and
 * how a user setting folds into the base game scale.
 *
 * <p>A setting is {@link #UNCHANGED}, {@link #AUTO} or a scale {@code 1..maxScale}; the
 * {@code maxScale} ceiling depends on the display size, so it is computed when resolving.
 */
public final class DebugGuiScale {

    /** Keep the base GUI scale. */
    public static final int UNCHANGED = -1;
    /** Auto: half the maximum scale. */
    public static final int AUTO = 0;

    private DebugGuiScale() {}

    /** Whether scales must be even because the Unicode font is in use. */
    public static boolean evenForUnicode(Minecraft mc) {
        return mc.func_152349_b() && !AngelicaConfig.removeUnicodeEvenScaling;
    }

    /**
     * The largest GUI scale that still leaves a scaled resolution of at least 320x240, lowered to
     * an even value (unless 1) when {@code evenForUnicode}.
     */
    public static int maxScale(int displayWidth, int displayHeight, boolean evenForUnicode) {
        int scale = 1;
        while (displayWidth / (scale + 1) >= 320 && displayHeight / (scale + 1) >= 240) scale++;
        // An odd scale above 1 drops by one, e.g. 3 to 2; 1 stays because there is no lower scale.
        if (evenForUnicode && scale % 2 != 0 && scale != 1) scale--;
        return scale;
    }

    /**
     * Largest scale offered: the ceiling, bounded by the base game GUI scale, at least 1.
     */
    public static int offeredMax(int maxScale, int gameScale) {
        return Math.max(1, Math.min(maxScale, gameScale));
    }

    /**
     * Folds a {@code setting} into the base {@code gameScale}: returns the scale to render at.
     * Unless the setting is {@link #UNCHANGED}, the result is never above {@code gameScale}.
     *
     * @param setting     the raw scale setting ({@link #UNCHANGED} / {@link #AUTO} / 1..max)
     * @param gameScale   the base game GUI scale
     * @param displayWidth  the display width in pixels
     * @param displayHeight the display height in pixels
     */
    public static int resolve(int setting, int gameScale, int displayWidth, int displayHeight, boolean evenForUnicode) {
        if (setting == UNCHANGED) return gameScale;
        final int max = maxScale(displayWidth, displayHeight, evenForUnicode);
        // AUTO halves the ceiling and floors at 1, e.g. max 4 gives 2 and max 1 gives 1; for the
        // Unicode font the half is lowered to even, e.g. max 6 gives 2. An explicit setting is
        // capped at the ceiling.
        final int wanted = setting == AUTO ? Math.max(1, evenForUnicode ? max / 4 * 2 : max / 2) : Math.min(setting, max);
        return Math.max(1, Math.min(wanted, gameScale));
    }
}
