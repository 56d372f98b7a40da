/*
 * Turns the Forge branding lines into debug-screen rows, resolving them on the first display and
 * then replaying the cached arrays on every later frame. resolve fills names and values in
 * parallel: a line starting with a known prefix gets the matching short name and the text after
 * that prefix, while any other line keeps a null name and its whole text. display writes the named
 * facts first, then the mod counts, then the unnamed lines as plain text, so each group keeps the
 * source order.
 */
package com.pririto.angelica.debug.screen.entries;

import com.pririto.angelica.api.debug.DebugContext;
import com.pririto.angelica.api.debug.DebugScreenDisplayer;
import com.pririto.angelica.api.debug.DebugScreenEntry;
import com.pririto.angelica.debug.screen.DebugGroup;
import com.pririto.angelica.debug.screen.ForgeDebugPlaceholders;

import cpw.mods.fml.common.Loader;

import java.util.List;

/**
 * Forge branding lines: MCP/FML/Forge versions are shown as named facts, followed by
 * the mod counts; any other branding lines pass through as plain text.
 */
public final class ForgeBrandingsEntry implements DebugScreenEntry {

    /**
     * PREFIXES and NAMES are paired by index, so both must keep the same length and order; for
     * example "FML v7.10" matches index 1 and becomes name "FML" with value "7.10".
     */
    private static final String[] PREFIXES = { "MCP v", "FML v", "Minecraft Forge " };
    private static final String[] NAMES    = { "MCP", "FML", "Forge" };

    /**
     * A null entry here marks a line that matched no prefix and is shown as plain text.
     */
    private String[] names = new String[0];
    private String[] values = new String[0];
    private int modsLoaded;
    private int modsActive;
    /**
     * Set at the start of resolve, so the branding lines and mod counts are read only once and
     * never refreshed.
     */
    private boolean resolved;

    @Override
    public void display(DebugScreenDisplayer displayer, DebugContext context) {
        if (!resolved) resolve();
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) displayer.fact(DebugGroup.FORGE, names[i]).value(values[i]);
        }
        displayer.fact(DebugGroup.FORGE, "Mods").value(modsLoaded).text(" loaded, ").value(modsActive).text(" active");
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) displayer.line(DebugGroup.FORGE).text(values[i]);
        }
    }

    private void resolve() {
        resolved = true;
        // Every branding line except the last one is used.
        final List<String> lines = ForgeDebugPlaceholders.brandings();
        // Math.max keeps an empty list from producing a negative array size.
        final int n = Math.max(0, lines.size() - 1);
        names = new String[n];
        values = new String[n];
        for (int i = 0; i < n; i++) {
            final String line = lines.get(i);
            final int p = prefixIndex(line);
            if (p >= 0) {
                names[i] = NAMES[p];
                values[i] = line.substring(PREFIXES[p].length());
            } else {
                values[i] = line;
            }
        }
        modsLoaded = Loader.instance().getModList().size();
        modsActive = Loader.instance().getActiveModList().size();
    }

    /**
     * Returns the first matching prefix index, or -1 when none match.
     */
    static int prefixIndex(String line) {
        for (int i = 0; i < PREFIXES.length; i++) {
            if (line.startsWith(PREFIXES[i])) return i;
        }
        return -1;
    }
}
