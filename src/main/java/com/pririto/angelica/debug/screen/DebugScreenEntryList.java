/*
 * Keeps two status arrays indexed by each definition's index, sized from the registry at
 * construction, and recomputes every definition's enabled and alwaysOn flags in update after each
 * mutation. load reads a file only if setFile gave an existing one, and it notifies the listener
 * either way. After that, setStatus persists a choice, while overrideForSession,
 * clearSessionOverrides and loadProfile change memory only. Readers poll version, enabledCount and
 * enabledAt to rebuild what they show, and refresh pulls in failures the registry has recorded.
 */
package com.pririto.angelica.debug.screen;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pririto.angelica.api.debug.DebugScreenEntryStatus;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The runtime state of every registered entry: its stored status (kept in the JSON file), a
 * session override layered on top, and the enabled and always-on flags derived from the effective
 * status, the F3 state and failures. Every change bumps {@link #version()}.
 */
public final class DebugScreenEntryList {

    private static final Logger LOGGER = LogManager.getLogger("Angelica");

    private final DebugRegistry registry;
    private final DebugScreenEntryStatus[] stored;
    /**
     * Session statuses; a null slot means the entry falls back to its stored status.
     */
    private final DebugScreenEntryStatus[] overrides;
    /** Enabled entries in registry order. */
    private final DebugEntryDef[] enabled;
    /**
     * Only the first enabledCount slots of enabled are current; later slots still hold definitions
     * from earlier passes.
     */
    private int enabledCount;
    private boolean anyText;
    private boolean anyTextAlways;
    private boolean overlayVisible;
    /**
     * Bumped by every update, even one that changed nothing, so a new version only means a
     * recompute happened.
     */
    private long version;
    private File file;
    private Runnable listener;

    public DebugScreenEntryList(DebugRegistry registry) {
        this.registry = registry;
        final int n = registry.entryCount();
        stored = new DebugScreenEntryStatus[n];
        overrides = new DebugScreenEntryStatus[n];
        enabled = new DebugEntryDef[n];
        for (int i = 0; i < n; i++) stored[i] = registry.entryAt(i).defaultStatus;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /** Told once after any entry's enabled state flipped. */
    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    /** Reads the stored statuses; ids or tokens it does not know keep their defaults. */
    public void load() {
        if (file != null && file.isFile()) {
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                // A root that is not an object, or a missing entries object, throws a
                // RuntimeException that is caught below; statuses applied before the throw stay in
                // place.
                final JsonObject entries = new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("entries");
                for (Map.Entry<String, JsonElement> e : entries.entrySet()) {
                    final DebugEntryDef def = registry.entryById(e.getKey());
                    // Unknown ids, non-primitive values and values for which bySerializedName
                    // yields null are skipped, so those entries keep their defaults.
                    final DebugScreenEntryStatus status = def == null || !e.getValue().isJsonPrimitive() ? null
                        : DebugScreenEntryStatus.bySerializedName(e.getValue().getAsString());
                    if (status != null) stored[def.index] = status;
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Could not read {}; the debug screen uses its default statuses", file, e);
            }
        }
        // Runs even when the file is missing or unreadable; true makes the listener fire on this
        // first pass although no flag may have flipped.
        update(true);
    }

    public void save() {
        if (file == null) return;
        final JsonObject entries = new JsonObject();
        // Writes every registered entry, defaults included, so each save replaces the whole file.
        for (int i = 0; i < stored.length; i++) entries.addProperty(registry.entryAt(i).id, stored[i].serializedName);
        final JsonObject root = new JsonObject();
        root.add("entries", entries);
        try {
            // The absolute form gives a bare name like debug.json a parent, the working directory,
            // where the relative form would give null.
            final File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(root, out);
            }
        } catch (IOException e) {
            LOGGER.warn("Could not save the debug screen statuses to {}", file, e);
        }
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }

    public void setOverlayVisible(boolean visible) {
        overlayVisible = visible;
        update(false);
    }

    /** Picks up entries that failed since the last tick. */
    public void refresh() {
        if (registry.consumeFailures()) update(false);
    }

    /**
     * The saved status, ignoring any session override; effectiveStatus applies the override.
     */
    public DebugScreenEntryStatus getStatus(DebugEntryDef def) {
        return stored[def.index];
    }

    public DebugScreenEntryStatus effectiveStatus(DebugEntryDef def) {
        final DebugScreenEntryStatus o = overrides[def.index];
        return o != null ? o : stored[def.index];
    }

    /** The user's choice: stored and saved, and it replaces any session override of the entry. */
    public void setStatus(DebugEntryDef def, DebugScreenEntryStatus status) {
        stored[def.index] = status;
        overrides[def.index] = null;
        update(false);
        // Writes the file on every call, so each toggle costs a full rewrite.
        save();
    }

    public void overrideForSession(DebugEntryDef def, DebugScreenEntryStatus status) {
        overrides[def.index] = status;
        update(false);
    }

    public void clearSessionOverrides() {
        Arrays.fill(overrides, null);
        update(false);
    }

    public void loadProfile(DebugScreenProfile profile) {
        // Replaces the stored statuses but keeps session overrides and does not save; a later
        // setStatus writes the whole set.
        for (int i = 0; i < stored.length; i++) stored[i] = registry.entryAt(i).profileStatus(profile);
        update(false);
    }

    public boolean isUsingProfile(DebugScreenProfile profile) {
        // Compares stored statuses only, so an active session override does not change the answer.
        for (int i = 0; i < stored.length; i++) {
            if (stored[i] != registry.entryAt(i).profileStatus(profile)) return false;
        }
        return true;
    }

    public long version() {
        return version;
    }

    public int enabledCount() {
        return enabledCount;
    }

    public DebugEntryDef enabledAt(int i) {
        return enabled[i];
    }

    public boolean anyTextEnabled() {
        return anyText;
    }

    public boolean anyTextAlwaysOn() {
        return anyTextAlways;
    }

    /**
     * Derives every entry's flags: enabled when not failed and its effective status is Always, or
     * Overlay with F3 open; an entry without Always support treats Always as Overlay.
     */
    private void update(boolean notify) {
        boolean flipped = false;
        enabledCount = 0;
        anyText = false;
        anyTextAlways = false;
        for (int i = 0; i < stored.length; i++) {
            final DebugEntryDef def = registry.entryAt(i);
            DebugScreenEntryStatus status = effectiveStatus(def);
            // For example, an Always entry without Always support counts as Overlay and is on only
            // while the overlay is visible.
            if (status == DebugScreenEntryStatus.ALWAYS_ON && !def.supportsAlways) status = DebugScreenEntryStatus.IN_OVERLAY;
            final boolean always = !def.failed && status == DebugScreenEntryStatus.ALWAYS_ON;
            final boolean on = always || (!def.failed && status == DebugScreenEntryStatus.IN_OVERLAY && overlayVisible);
            def.alwaysOn = always;
            if (on) {
                // enabled fills in registry order and is rebuilt from slot 0 on each pass.
                enabled[enabledCount++] = def;
                anyText |= def.isScreenText();
                anyTextAlways |= always && def.isScreenText();
            }
            if (def.enabled != on) {
                def.enabled = on;
                flipped = true;
                // The per-entry listener runs inside the loop, before later entries and
                // enabledCount are settled, so it sees this list's derived state half built.
                if (def.toggleListener != null) def.toggleListener.onEnabledChanged(def, on);
            }
        }
        version++;
        // The list listener fires at most once per update, after every flag is settled.
        if ((flipped || notify) && listener != null) listener.run();
    }
}
