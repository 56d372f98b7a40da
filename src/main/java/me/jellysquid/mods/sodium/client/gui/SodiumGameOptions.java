/*
 * Holds the renderer's option values, grouped so that the performance group carries the
 * translucency mode.
 */
package me.jellysquid.mods.sodium.client.gui;

import me.jellysquid.mods.sodium.client.gui.options.named.TranslucencyMode;

/** The renderer's video options. */
public final class SodiumGameOptions {
    public final PerformanceSettings performance = new PerformanceSettings();

    public static final class PerformanceSettings {
        /**
         * Defaults to FANCY, one of the modes that composites translucent passes.
         */
        public TranslucencyMode translucencyMode = TranslucencyMode.FANCY;
    }
}
