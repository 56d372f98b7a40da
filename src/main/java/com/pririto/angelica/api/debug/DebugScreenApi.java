package com.pririto.angelica.api.debug;

import com.pririto.angelica.debug.screen.DebugRegistry;
import com.pririto.angelica.debug.screen.DebugScreen;

/**
 * Static entry point over {@link DebugRegistry#MAIN} that bootstraps the debug screen before each call.
 */
public final class DebugScreenApi {

    private DebugScreenApi() {}

    /** Registers a group on the debug screen; bootstraps the debug screen first. */
    public static DebugGroupHandle registerGroup(final DebugGroupSpec spec) {
        // Bootstrap runs before every registration and lookup so the registry is prepared
        // whichever call comes first.
        DebugScreen.bootstrap();
        return DebugRegistry.MAIN.registerGroup(spec);
    }

    /** Registers an entry; bootstraps the debug screen first. */
    public static DebugEntryHandle registerEntry(final DebugEntrySpec spec) {
        DebugScreen.bootstrap();
        return DebugRegistry.MAIN.registerEntry(spec);
    }

    /** Look up a previously registered group by id. */
    public static DebugGroupHandle group(final String id) {
        DebugScreen.bootstrap();

        // Lookups read the same MAIN registry that the register methods write to.
        return DebugRegistry.MAIN.groupById(id);
    }

    /** Look up a previously registered entry by id. */
    public static DebugEntryHandle entry(final String id) {
        DebugScreen.bootstrap();

        return DebugRegistry.MAIN.entryById(id);
    }
}
