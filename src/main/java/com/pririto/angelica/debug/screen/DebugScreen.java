package com.pririto.angelica.debug.screen;

import com.pririto.angelica.AngelicaMod;
import com.pririto.angelica.api.debug.DebugContext;
import com.pririto.angelica.api.debug.DebugScreenDisplayer;
import com.pririto.angelica.compat.debug.DebugCompat;
import com.pririto.angelica.config.AngelicaConfig;
import com.pririto.angelica.config.SystemProperties;
import com.pririto.angelica.debug.screen.renderers.DebugRenderers;

import cpw.mods.fml.common.Loader;

import java.io.File;

import net.minecraft.client.Minecraft;

/**
 * Hub for the debug screen registry: drives the registry freeze on the first
 * client tick, the client-tick sync with the vanilla F3 toggle, gates general
 * text rows and the renderer subsystem, and fails entries safely at runtime.
 */
public final class DebugScreen {
    /**
     * Null until freeze succeeds, and set back to null if setup fails; readers copy it into a
     * local first.
     */
    public static DebugScreenEntryList ENTRIES;

    /** Shared context reused for each run of entries. */
    private static final DebugContextImpl CONTEXT = new DebugContextImpl();
    /**
     * Kept even before ENTRIES exists so that freeze can apply the live F3 state.
     */
    private static boolean overlayVisible;
    private static int clientTick;
    private static boolean groupedFailed;
    private static boolean freezeAttempted;

    private DebugScreen() {}

    /** Registers the built-in groups and entries. */
    public static void bootstrap() {
        DebugGroup.bootstrap();
        DebugScreenEntries.bootstrap();
    }

    /**
     * Freezes the registry and builds the runtime entry model. Called lazily on
     * the first client tick and attempted at most once; on failure every entry
     * stays disabled.
     */
    private static void freeze(File configDir) {
        bootstrap();
        DebugCompat.registerMissing();
        DebugRegistry.MAIN.freeze();
        // Built after the registry freeze because the list is based on the frozen indexes.
        final DebugScreenEntryList entries = new DebugScreenEntryList(DebugRegistry.MAIN);
        entries.setFile(new File(configDir, "angelica-debug-profile.json"));
        // The listener is attached before load, so renderers are told about the enabled states
        // that load sets.
        entries.setListener(DebugRenderers::onEnabledChanged);
        // Published before load, so if load throws, the catch in onClientTickStart resets it to
        // null.
        ENTRIES = entries;
        entries.load();
        // The stored selection predates this session's F3 state; pin the real one instead.
        entries.setOverlayVisible(overlayVisible);
    }

    /** Reads the vanilla F3 toggle's live state and pushes it to the entry list. */
    public static void syncOverlayVisible() {
        final boolean visible = Minecraft.func_71410_x().field_71474_y.field_74330_P;
        overlayVisible = visible;
        final DebugScreenEntryList entries = ENTRIES;
        if (entries != null && entries.isOverlayVisible() != visible) {
            entries.setOverlayVisible(visible);
        }
    }

    /** Freezes the registry on the first call, then syncs the F3 state and refreshes the entries. */
    public static void onClientTickStart() {
        if (!freezeAttempted) {
            // Set before the attempt, so a failed freeze is never retried.
            freezeAttempted = true;
            try {
                freeze(Loader.instance().getConfigDir());
            } catch (RuntimeException | LinkageError e) {
                ENTRIES = null;
                DebugRegistry.MAIN.failAll();
                AngelicaMod.LOGGER.error("Failed to set up the debug screen; it stays disabled for this session", e);
            }
        }
        // Runs every tick, even after a failed setup, so isOverlayVisible keeps matching F3.
        syncOverlayVisible();
        final DebugScreenEntryList entries = ENTRIES;
        if (entries != null) {
            entries.refresh();
        }
    }

    public static void onClientTickEnd() {
        clientTick++;
    }

    public static boolean isOverlayVisible() {
        return overlayVisible;
    }

    public static int clientTick() {
        return clientTick;
    }

    /**
     * Whether the verbose renderer rows are active: the detail system property
     * with the renderer entry enabled, or the verbose renderer entry enabled.
     */
    public static boolean isRendererVerbose() {
        return (SystemProperties.DEBUG_F3_DETAIL && DebugScreenEntries.ANGELICA_RENDERER.isEnabled())
            || DebugScreenEntries.ANGELICA_RENDERER_VERBOSE.isEnabled();
    }

    /**
     * Whether the overlay is fully idle: F3 is closed and no text row is
     * enabled. Without an entry list the overlay is idle whenever F3 is closed.
     */
    public static boolean isOverlayIdle() {
        final DebugScreenEntryList entries = ENTRIES;
        return !overlayVisible && (entries == null || !entries.anyTextEnabled());
    }

    public static boolean isGroupedActive() {
        return AngelicaConfig.modernizeF3Screen && !groupedFailed && AngelicaConfig.enableFontRenderer;
    }

    /** Permanently disables grouped rendering for this session. */
    public static void disableGrouped() {
        groupedFailed = true;
    }

    public static boolean isAlwaysOnTextAtTopLeft() {
        final DebugScreenEntryList entries = ENTRIES;
        return entries != null && isGroupedActive()
            && entries.anyTextAlwaysOn() && Minecraft.func_71410_x().field_71441_e != null;
    }

    /** Disables an entry for the rest of the session and logs the cause. */
    public static void fail(DebugEntryDef def, Throwable cause) {
        def.registry.fail(def, cause);
    }

    /**
     * Runs an entry under an already-begun context, failing it on an exception.
     * Skipped when no world or player exists.
     */
    static void display(DebugEntryDef def, DebugScreenDisplayer displayer, DebugContext context) {
        // Entries may read the world and player, so none run until both exist.
        if (context.world() == null || context.player() == null) {
            return;
        }
        try {
            def.entryOrCreate().display(displayer, context);
        } catch (RuntimeException | LinkageError e) {
            fail(def, e);
        }
    }

    /**
     * Displays enabled text entries in sequence; flat entries keep registration order.
     *
     * @param flatFrom a registry whose flat entries are displayed, or {@code null} to use the enabled entry list.
     * @param alwaysOnOnly when reading the enabled entry list, display only always-on entries.
     */
    static void runEntries(DebugScreenDisplayer displayer, Minecraft mc, long version,
        DebugRegistry flatFrom, boolean alwaysOnOnly) {
        final DebugContextImpl context = CONTEXT;
        context.prepare(mc, System.nanoTime(), version);
        try {
            if (flatFrom != null) {
                final int n = flatFrom.flatCount();
                for (int i = 0; i < n; i++) {
                    final DebugEntryDef def = flatFrom.flatAt(i);
                    if (def.isEnabled()) {
                        context.beginEntry(def);
                        display(def, displayer, context);
                    }
                }
            } else {
                // This branch assumes ENTRIES is non-null; callers must pass a registry or have a
                // built entry list.
                final DebugScreenEntryList entries = ENTRIES;
                final int n = entries.enabledCount();
                for (int i = 0; i < n; i++) {
                    final DebugEntryDef def = entries.enabledAt(i);
                    if (def.isScreenText() && (!alwaysOnOnly || def.isAlwaysOn())) {
                        context.beginEntry(def);
                        display(def, displayer, context);
                    }
                }
            }
        } finally {
            // Released in finally so the shared context is reset even if iteration throws.
            context.release();
        }
    }

}
