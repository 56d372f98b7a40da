package com.pririto.angelica.debug.flyby;

import com.pririto.angelica.api.debug.DebugScreenEntryStatus;
import com.pririto.angelica.config.AngelicaConfig;
import com.pririto.angelica.config.SystemProperties;
import com.pririto.angelica.debug.screen.DebugEntryDef;
import com.pririto.angelica.debug.screen.DebugRegistry;
import com.pririto.angelica.debug.screen.DebugScreen;
import com.pririto.angelica.debug.screen.DebugScreenEntryList;
import com.pririto.angelica.debug.screen.DebugScreenProfile;
import com.pririto.angelica.mixins.interfaces.IGameSettingsExt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Applies the Flyby overrides from {@link SystemProperties}: the live option
 * {@code showDebugInfo}, the modernize-screen flag, HUD caching and the FPS graph.
 *
 * <p>{@link #apply(Minecraft)} saves the untouched values on the first call, then
 * writes the overridden ones. Any property that is unset is left untouched.
 *
 * <p>{@link #restore(Minecraft)} puts the original values back.
 *
 * <p>The runtime keys {@code debugProfile} and {@code debugEntries} act on the debug
 * entry list: a profile sets a baseline status for every entry and entries pairs force
 * individual ids. Both are applied as session overrides on the list and cleared
 * together on restore.
 */
final class FlybyDebugOverrides {

    private static final Logger LOGGER = LogManager.getLogger("Angelica/Flyby");

    /** @param id the {@code DebugEntryDef} id; @param status the resolved status to force. */
    record Pair(String id, DebugScreenEntryStatus status) {}

    private Boolean hudSaved;
    private Boolean modernizeSaved;
    private Boolean cachingSaved;
    private Boolean fpsGraphSaved;
    // The runtime session overrides are additive with no single saved value to restore,
    // so track whether this object applied them and clear the list's overrides on restore.
    private boolean sessionOverridden;

    /**
     * Splits the raw {@code debugEntries} system property into per entry overrides.
     * Syntax is {@code id=status} pairs, comma separated. The id is everything before
     * the last {@code =} and the status is matched against
     * {@link DebugScreenEntryStatus#bySerializedName(String)}. A malformed pair
     * (no {@code =}, leading or trailing {@code =}, empty id, or unknown status) is
     * logged and skipped, never thrown.
     */
    static List<Pair> parseEntries(String raw) {
        List<Pair> pairs = new ArrayList<>();
        if (raw == null) {
            return pairs;
        }
        // Empty segments from doubled or trailing commas are skipped quietly, e.g. "a=x,,b=y"
        // yields two pairs.
        for (String part : raw.split(",")) {
            String pair = part.trim();
            if (pair.isEmpty()) {
                continue;
            }
            // Using the last '=' lets an id itself contain '=', e.g. "a=b=hidden" gives id "a=b"
            // and status "hidden".
            int eq = pair.lastIndexOf('=');
            // No '=', a leading '=' (empty id), or a trailing '=' (empty status) is rejected.
            if (eq <= 0 || eq == pair.length() - 1) {
                LOGGER.error("Flyby debugEntries: malformed pair '{}', expected id=status", pair);
                continue;
            }
            String id = pair.substring(0, eq).trim();
            String name = pair.substring(eq + 1).trim();
            DebugScreenEntryStatus status = DebugScreenEntryStatus.bySerializedName(name);
            // Checked after trimming, so " =hidden" passes the index test but is still rejected
            // for its blank id.
            if (id.isEmpty() || status == null) {
                // The logged value is the empty id or the unmatched status text, whichever made
                // the pair bad.
                LOGGER.error("Flyby debugEntries: bad {} '{}' in '{}'", id.isEmpty() ? "id" : "status", id.isEmpty() ? id : name, pair);
                continue;
            }
            pairs.add(new Pair(id, status));
        }
        return pairs;
    }

    /** Saves the untouched values (first call only) then writes the enforced ones. */
    void apply(Minecraft mc) {
        // The null check on the saved field makes this a once-only capture: a second apply keeps
        // the first saved value instead of saving the already overridden one, so restore still
        // returns the original.
        if (SystemProperties.FLYBY_DEBUG_HUD != null && hudSaved == null) {
            hudSaved = mc.field_71474_y.field_74330_P;
            mc.field_71474_y.field_74330_P = SystemProperties.FLYBY_DEBUG_HUD;
        }

        // A flat debug screen is the non-modernized layout, so the flag is inverted.
        if (SystemProperties.FLYBY_DEBUG_FLAT != null && modernizeSaved == null) {
            modernizeSaved = AngelicaConfig.modernizeF3Screen;
            AngelicaConfig.modernizeF3Screen = !SystemProperties.FLYBY_DEBUG_FLAT;
        }

        if (SystemProperties.FLYBY_HUD_CACHING != null && cachingSaved == null) {
            cachingSaved = AngelicaConfig.hudCachingActive;
            AngelicaConfig.hudCachingActive = SystemProperties.FLYBY_HUD_CACHING;
        }

        if (SystemProperties.FLYBY_FPS_GRAPH != null && fpsGraphSaved == null) {
            // The FPS graph setting is reached through the mixin interface on the game settings
            // object, so save and write both go through that cast.
            IGameSettingsExt settings = (IGameSettingsExt) mc.field_71474_y;
            fpsGraphSaved = settings.angelica$showFpsGraph();
            settings.angelica$setShowFpsGraph(SystemProperties.FLYBY_FPS_GRAPH);
        }

        applySession();
    }

    /**
     * Applies the runtime profile and entries overrides as session overrides on the
     * {@link DebugScreen#ENTRIES} list. Each problem is logged and skipped rather than
     * thrown.
     */
    private void applySession() {
        // Unlike the Boolean overrides, these two properties are compared against empty rather
        // than null, so an empty string means not requested.
        boolean wantProfile = !SystemProperties.FLYBY_DEBUG_PROFILE.isEmpty();
        boolean wantEntries = !SystemProperties.FLYBY_DEBUG_ENTRIES.isEmpty();
        if (!wantProfile && !wantEntries) {
            return;
        }

        DebugScreenEntryList entries = DebugScreen.ENTRIES;
        // Without the list nothing is marked as overridden, so restore has nothing to clear.
        if (entries == null) {
            LOGGER.error("Flyby: debug entry list is not available, ignoring debugProfile and debugEntries");
            return;
        }
        DebugRegistry registry = DebugRegistry.MAIN;
        // Set before any override is written so restore clears the list even if the profile name
        // is unknown or every pair is rejected.
        sessionOverridden = true;

        if (wantProfile) {
            DebugScreenProfile profile = DebugScreenProfile.bySerializedName(SystemProperties.FLYBY_DEBUG_PROFILE);
            if (profile == null) {
                LOGGER.error("Flyby: unknown debugProfile '{}', expected default or performance", SystemProperties.FLYBY_DEBUG_PROFILE);
            } else {
                // Install the profile's status for every entry as the baseline.
                for (int i = 0; i < registry.entryCount(); i++) {
                    DebugEntryDef def = registry.entryAt(i);
                    // Every registered entry gets an override, so the profile fully defines the
                    // baseline before any individual pair is layered on.
                    entries.overrideForSession(def, def.profileStatus(profile));
                }
            }
        }

        // Entries overrides last so they stack on top of the baseline.
        for (Pair pair : parseEntries(SystemProperties.FLYBY_DEBUG_ENTRIES)) {
            // Ids are looked up after parsing, so a well formed pair naming no registered entry is
            // logged here and skipped rather than in parseEntries.
            DebugEntryDef def = registry.entryById(pair.id());
            if (def == null) {
                LOGGER.error("Flyby debugEntries: unknown entry id '{}'", pair.id());
                continue;
            }
            // A later pair for the same id is applied after an earlier one, so the last occurrence
            // in the property decides.
            entries.overrideForSession(def, pair.status());
        }
    }

    /**
     * Restores the untouched values. No-op for the parts that were never changed.
     */
    void restore(Minecraft mc) {
        // Each saved field is reset to null after restoring so a later apply captures fresh values
        // again.
        if (hudSaved != null) {
            mc.field_71474_y.field_74330_P = hudSaved;
            hudSaved = null;
        }
        if (modernizeSaved != null) {
            AngelicaConfig.modernizeF3Screen = modernizeSaved;
            modernizeSaved = null;
        }
        if (cachingSaved != null) {
            AngelicaConfig.hudCachingActive = cachingSaved;
            cachingSaved = null;
        }
        if (fpsGraphSaved != null) {
            ((IGameSettingsExt) mc.field_71474_y).angelica$setShowFpsGraph(fpsGraphSaved);
            fpsGraphSaved = null;
        }
        if (sessionOverridden) {
            // Drop the profile and entries session overrides.
            DebugScreenEntryList entries = DebugScreen.ENTRIES;
            // The list is read again here rather than kept, and a null list is skipped.
            if (entries != null) {
                entries.clearSessionOverrides();
            }
            sessionOverridden = false;
        }
    }
}
