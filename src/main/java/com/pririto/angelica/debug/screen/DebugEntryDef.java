/*
 * Holds a registered entry's fixed metadata, parsed from its DebugEntrySpec, alongside
 * package-private flags that other code in this package sets, such as enabled, failed and the
 * sampleOffered flag written by DebugContextImpl. The text entry is built lazily from the spec's
 * factory, and the profile chooses between the default and performance status.
 */
package com.pririto.angelica.debug.screen;

import com.pririto.angelica.api.debug.DebugEntryCategory;
import com.pririto.angelica.api.debug.DebugEntryHandle;
import com.pririto.angelica.api.debug.DebugEntrySpec;
import com.pririto.angelica.api.debug.DebugScreenEntry;
import com.pririto.angelica.api.debug.DebugScreenEntryStatus;

/** A registered debug entry. */
public final class DebugEntryDef implements DebugEntryHandle {

    public final String id;
    public final String namespace;
    public final String path;
    public final String name;
    public final DebugEntryCategory category;
    public final DebugScreenEntryStatus defaultStatus;
    public final DebugScreenEntryStatus performanceStatus;
    public final int index;
    public final int kind;
    public final int rendererIndex;
    public final boolean supportsAlways;
    public final boolean flat;

    final DebugRegistry registry;
    final DebugEntrySpec.DebugEntryFactory textFactory;
    final DebugEntrySpec.DebugToggleListener toggleListener;

    /**
     * Mutable state written from within this package; sampleOffered records whether this entry's
     * first sample has already been offered.
     */
    boolean enabled;
    boolean alwaysOn;
    boolean failed;
    boolean sampleOffered;
    private DebugScreenEntry entry;

    DebugEntryDef(DebugRegistry registry, DebugEntrySpec spec, int index, int kind, int rendererIndex, boolean flat) {
        this.registry = registry;
        final String idStr = spec.getId();
        this.id = idStr;
        // The id is split at the first colon, so "angelica:fps" gives namespace "angelica" and
        // path "fps", and "a:b:c" gives path "b:c". An id without a colon makes substring(0, -1)
        // throw.
        final int colon = idStr.indexOf(':');
        this.namespace = idStr.substring(0, colon);
        this.path = idStr.substring(colon + 1);
        this.name = spec.getName();
        this.category = spec.getCategory();
        this.defaultStatus = spec.getDefaultStatus();
        this.performanceStatus = spec.getPerformanceStatus();
        this.index = index;
        this.kind = kind;
        this.rendererIndex = rendererIndex;
        this.supportsAlways = spec.getSupportsAlways();
        this.flat = flat;
        this.textFactory = spec.getTextFactory();
        this.toggleListener = spec.getToggleListener();
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    public boolean hasText() {
        return textFactory != null;
    }

    public boolean isScreenText() {
        // Requires both the SCREEN_TEXT category and a text factory.
        return category == DebugEntryCategory.SCREEN_TEXT && hasText();
    }

    /** The status this entry defaults to under the given profile. */
    public DebugScreenEntryStatus profileStatus(DebugScreenProfile profile) {
        // Only PERFORMANCE selects performanceStatus; any other profile, null included, gets
        // defaultStatus.
        return profile == DebugScreenProfile.PERFORMANCE ? performanceStatus : defaultStatus;
    }

    /** The factory-backed text entry, created on first read. */
    public DebugScreenEntry entryOrCreate() {
        DebugScreenEntry created = entry;
        // A non-null result is cached. With no factory the result is null, and a factory that
        // returns null is asked again on the next read.
        if (created == null && textFactory != null) {
            created = textFactory.create(this);
            entry = created;
        }
        return created;
    }
}
