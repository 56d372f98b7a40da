package com.pririto.angelica.compat.debug;

import com.pririto.angelica.api.debug.DebugGroupSpec;
import com.pririto.angelica.debug.screen.DebugRegistry;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.ModContainer;

import java.util.Locale;

/**
 * Gives every loaded mod that registered nothing through the debug API a panel of its own,
 * {@code <modid>:lines} titled with the mod's name, so line rules can route its F3 lines there.
 */
public final class DebugCompat {

    /** Between the built-in left panels and Other. */
    private static final int ORDER = 700;

    private DebugCompat() {}

    public static void registerMissing() {
        final DebugRegistry registry = DebugRegistry.MAIN;
        for (ModContainer mod : Loader.instance().getModList()) {
            final String namespace = mod.getModId().toLowerCase(Locale.ROOT);
            if (namespace.equals("angelica") || registry.hasNamespace(namespace) || !namespace.matches("[a-z0-9_.-]+")) continue;
            registry.registerGroup(new DebugGroupSpec(namespace + ":lines").title(mod.getName()).order(ORDER));
        }
    }
}
