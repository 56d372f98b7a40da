package com.pririto.angelica.debug.screen;

import com.pririto.angelica.api.debug.DebugEntryCategory;
import com.pririto.angelica.api.debug.DebugEntrySpec;
import com.pririto.angelica.api.debug.DebugGroupHandle;
import com.pririto.angelica.api.debug.DebugGroupSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The debug screen definition registry. The freeze step closes a registry and
 * builds the immutable indexes used by the screen runtime.
 */
public final class DebugRegistry {
    private static final Logger LOGGER = LogManager.getLogger("Angelica");
    /**
     * Shared empty default so accessors return length 0 before freeze instead of throwing on null.
     */
    private static final DebugGroup[] NO_GROUPS = new DebugGroup[0];
    private static final DebugEntryDef[] NO_ENTRIES = new DebugEntryDef[0];

    public static final DebugRegistry MAIN = new DebugRegistry();

    /**
     * Open lists only collect registrations; freeze copies them into the arrays below and then
     * empties them.
     */
    private final ArrayList<DebugGroup> openGroups = new ArrayList<>();
    private final ArrayList<DebugEntryDef> openEntries = new ArrayList<>();
    /**
     * The id maps outlive freeze, so lookups by id, failAll and hasNamespace keep working
     * afterwards.
     */
    private final HashMap<String, DebugGroup> groupsById = new HashMap<>();
    private final HashMap<String, DebugEntryDef> entriesById = new HashMap<>();
    private DebugGroup[] groups = NO_GROUPS;
    private DebugEntryDef[] entries = NO_ENTRIES;
    /** Flat text entries in registration order. */
    private DebugEntryDef[] flat = NO_ENTRIES;
    /**
     * Indexed by rendererIndex, which is dense from 0 because it comes from rendererSequence.
     */
    private DebugEntryDef[] renderers = NO_ENTRIES;
    /**
     * Counts renderer entries in registration order; freeze sizes the renderer table from it.
     */
    private int rendererSequence;
    private boolean frozen;
    /**
     * Set by fail and cleared by consumeFailures, so a caller sees each batch of failures once.
     */
    private boolean failuresPending;

    /**
     * Ids are namespaced: lowercase ASCII {@code [a-z0-9_.-]}, one colon with a
     * non-empty namespace and path, and slashes allowed only in the path.
     */
    static boolean isValidId(String id) {
        if (id == null) return false;
        final int colon = id.indexOf(':');
        final int length = id.length();
        // Rejects a missing colon, a leading colon and a trailing colon, so both namespace and
        // path are non-empty. Only the first colon counts as the separator; a second one fails the
        // character check.
        if (colon <= 0 || colon == length - 1) return false;
        for (int i = 0; i < length; i++) {
            if (i == colon) continue;
            final char c = id.charAt(i);
            final boolean valid = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '_' || c == '.' || c == '-'
                || (c == '/' && i > colon);
            if (!valid) return false;
        }
        return true;
    }

    private void requireOpen() {
        if (this.frozen) {
            // Indexes are built once in freeze, so anything registered later would never be shown.
            throw new IllegalStateException("The debug screen registry is frozen; register before the first client tick");
        }
    }

    /**
     * Registers a group. The id must be valid and unique, and the side 0 or 1.
     */
    public DebugGroup registerGroup(DebugGroupSpec spec) {
        this.requireOpen();
        final String id = spec.getId();
        if (!isValidId(id)) {
            throw new IllegalArgumentException("Invalid debug group id: " + id);
        }
        // Checked before the side, so a duplicate id is reported even when the side is also
        // invalid.
        if (this.groupsById.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate debug group id: " + id);
        }
        final int side = spec.getSide();
        if (side != DebugGroupHandle.LEFT && side != DebugGroupHandle.RIGHT) {
            throw new IllegalArgumentException("Invalid side for debug group " + id + ": " + side);
        }
        final DebugGroup group = new DebugGroup(id, spec.getTitleKey(), spec.getAccent(), side, spec.getOrder());
        this.openGroups.add(group);
        this.groupsById.put(id, group);
        return group;
    }

    /**
     * Registers an entry through the public API. A {@link DebugEntryCategory#SCREEN_TEXT}
     * entry is registered as flat; other categories are not.
     */
    public DebugEntryDef registerEntry(DebugEntrySpec spec) {
        // Public entries always get kind 0; only built-ins choose their kind.
        return this.register(spec, 0, spec.getCategory() == DebugEntryCategory.SCREEN_TEXT);
    }

    /** Registers a built-in entry with an explicit kind and flatness. */
    DebugEntryDef registerBuiltin(DebugEntrySpec spec, int kind, boolean flat) {
        return this.register(spec, kind, flat);
    }

    private DebugEntryDef register(DebugEntrySpec spec, int kind, boolean isFlat) {
        this.requireOpen();
        final String id = spec.getId();
        if (!isValidId(id)) {
            throw new IllegalArgumentException("Invalid debug entry id: " + id);
        }
        if (this.entriesById.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate debug entry id: " + id);
        }
        final DebugEntryCategory category = spec.getCategory();
        // The category null check must come before the renderer check, which compares the
        // category.
        if (category == null || spec.getDefaultStatus() == null || spec.getPerformanceStatus() == null) {
            throw new IllegalArgumentException("Debug entry " + id + " needs a category and both profile statuses");
        }
        if (category == DebugEntryCategory.RENDERER && spec.getTextFactory() != null) {
            throw new IllegalArgumentException("Renderer debug entry " + id + " must not have a text factory");
        }
        // Only renderers consume a sequence number, e.g. entries T, R, T, R get renderer indexes
        // -1, 0, -1, 1.
        final int rendererIndex = category == DebugEntryCategory.RENDERER ? this.rendererSequence++ : -1;
        // The entry's index is its position in openEntries, which matches its slot in the entries
        // array after freeze.
        final DebugEntryDef def = new DebugEntryDef(this, spec, this.openEntries.size(), kind, rendererIndex, isFlat);
        this.openEntries.add(def);
        this.entriesById.put(id, def);
        return def;
    }

    /**
     * Closes the registry: sorts groups (side, then order), assigns their
     * indexes, builds the flat projection and the renderer table, and clears the
     * open registration lists. Idempotent.
     */
    public void freeze() {
        if (this.frozen) return;
        // Set first, so a second call returns early and registration is closed even if the steps
        // below throw.
        this.frozen = true;

        final int groupCount = this.openGroups.size();
        final DebugGroup[] sorted = this.openGroups.toArray(new DebugGroup[groupCount]);
        // Arrays.sort on objects is stable, so groups with equal side and order keep their
        // registration order.
        Arrays.sort(sorted, Comparator.<DebugGroup>comparingInt(g -> g.side).thenComparingInt(g -> g.order));
        for (int i = 0; i < groupCount; i++) sorted[i].index = i;
        this.groups = sorted;
        this.entries = this.openEntries.toArray(new DebugEntryDef[this.openEntries.size()]);

        // First pass counts so the flat array can be allocated at its exact size.
        int flatCount = 0;
        for (final DebugEntryDef def : this.entries) {
            if (isFlatText(def)) flatCount++;
        }
        this.flat = new DebugEntryDef[flatCount];
        this.renderers = new DebugEntryDef[this.rendererSequence];
        int f = 0;
        for (final DebugEntryDef def : this.entries) {
            // Both flat and screen-text are required, so a flat entry of another category is left
            // out.
            if (isFlatText(def)) this.flat[f++] = def;
            if (def.rendererIndex >= 0) this.renderers[def.rendererIndex] = def;
        }

        // The open lists are not read after freeze, so their storage is released.
        this.openGroups.clear();
        this.openGroups.trimToSize();
        this.openEntries.clear();
        this.openEntries.trimToSize();
    }

    private static boolean isFlatText(DebugEntryDef def) {
        return def.flat && def.isScreenText();
    }

    /** Marks every entry as failed for the rest of the session. */
    public void failAll() {
        // Iterates the id map rather than the entries array, so this works even before freeze.
        for (final DebugEntryDef def : this.entriesById.values()) {
            def.failed = true;
        }
    }

    /**
     * Whether any entry or group in this registry is id-namespaced to the given
     * namespace.
     */
    public boolean hasNamespace(String namespace) {
        // The colon is appended so that "ab" does not match ids in the "abc" namespace.
        final String prefix = namespace + ":";
        for (final String id : this.groupsById.keySet()) {
            if (id.startsWith(prefix)) return true;
        }
        for (final String id : this.entriesById.keySet()) {
            if (id.startsWith(prefix)) return true;
        }
        return false;
    }

    public boolean isFrozen() {
        return this.frozen;
    }

    public int entryCount() {
        return this.entries.length;
    }

    public DebugEntryDef entryAt(int index) {
        return this.entries[index];
    }

    public DebugEntryDef entryById(String id) {
        return this.entriesById.get(id);
    }

    public int groupCount() {
        return this.groups.length;
    }

    public DebugGroup groupAt(int index) {
        return this.groups[index];
    }

    public DebugGroup groupById(String id) {
        return this.groupsById.get(id);
    }

    public int flatCount() {
        return this.flat.length;
    }

    public DebugEntryDef flatAt(int index) {
        return this.flat[index];
    }

    public int rendererCount() {
        return this.renderers.length;
    }

    public DebugEntryDef rendererAt(int index) {
        return this.renderers[index];
    }

    /**
     * Disables an entry for the rest of the session, logging its cause. Safe to
     * call repeatedly.
     */
    public void fail(DebugEntryDef def, Throwable cause) {
        // Returning early keeps a repeated failure from logging again or setting the pending flag.
        if (def.failed) return;
        def.failed = true;
        this.failuresPending = true;
        // The throwable is the last argument, so log4j records it with its stack trace.
        LOGGER.error("Debug screen entry {} failed and is disabled for the rest of this session", def.id, cause);
    }

    /**
     * Returns whether any entry failed since the last call, and clears the flag.
     */
    public boolean consumeFailures() {
        final boolean pending = this.failuresPending;
        this.failuresPending = false;
        return pending;
    }
}
