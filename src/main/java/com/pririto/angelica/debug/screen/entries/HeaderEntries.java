/*
 * Writes the screen header: the fixed version text and the client's fps string go into the
 * priority-left group on every call. The nested Help entry caches its translated rows and rebuilds
 * them only when the long returned by StatCollector.func_150827_a differs from the value stored at
 * the last rebuild, or when nothing has been translated yet.
 */
package com.pririto.angelica.debug.screen.entries;

import com.pririto.angelica.api.debug.DebugContext;
import com.pririto.angelica.api.debug.DebugScreenDisplayer;
import com.pririto.angelica.api.debug.DebugScreenEntry;
import com.pririto.angelica.debug.screen.DebugGroup;

import net.minecraft.client.Minecraft;
import net.minecraft.util.StatCollector;

/** Screen header: version, fps line, and the F3 help panel. */
public final class HeaderEntries {

    private static final String GAME_VERSION = "Minecraft 1.7.10";

    /**
     * Private constructor: the class only holds static entries and the nested Help type.
     */
    private HeaderEntries() {}

    public static void gameVersion(DebugScreenDisplayer displayer, DebugContext context) {
        displayer.line(DebugGroup.PRIORITY_LEFT).text(GAME_VERSION);
    }

    public static void fps(DebugScreenDisplayer displayer, DebugContext context) {
        // The fps string is read fresh each frame and shown unchanged.
        displayer.line(DebugGroup.PRIORITY_LEFT).text(Minecraft.func_71410_x().field_71426_K);
    }

    /** The help panel: one translated row per key. */
    public static final class Help implements DebugScreenEntry {

        private static final String[] KEYS = {
            "angelica.debug.help.options",
            "angelica.debug.help.hitboxes",
            "angelica.debug.help.chunk_borders",
            "angelica.debug.help.verbose",
            "angelica.debug.help.graphs"
        };

        /**
         * Starts null, which forces a translation on the first display even if the update value
         * equals the default 0 in translatedAt.
         */
        private String[] translated;
        private long translatedAt;

        @Override
        public void display(DebugScreenDisplayer displayer, DebugContext context) {
            // Re-translate whenever StatCollector reports a newer translation update.
            String[] rows = translated;
            final long translationUpdate = StatCollector.func_150827_a();
            if (rows == null || translationUpdate != translatedAt) {
                translatedAt = translationUpdate;
                rows = new String[KEYS.length];
                for (int i = 0; i < KEYS.length; i++) {
                    rows[i] = StatCollector.func_74838_a(KEYS[i]);
                }
                // Reassigning the whole array rather than filling the old one means a rebuild
                // replaces every row at once.
                translated = rows;
            }
            for (int i = 0; i < rows.length; i++) {
                displayer.line(DebugGroup.HELP).text(rows[i]);
            }
        }
    }
}
