package com.pririto.angelica.api.debug;

/**
 * Fluent builder for one debug entry, passed to DebugScreenApi.registerEntry; each setter returns
 * this so calls chain.
 */
public final class DebugEntrySpec {

    /** Builds the entry's renderable. */
    public interface DebugEntryFactory {

        DebugScreenEntry create(DebugEntryHandle handle);
    }

    /** Notified when the entry's enabled state toggles. */
    public interface DebugToggleListener {

        void onEnabledChanged(DebugEntryHandle handle, boolean enabled);
    }

    private final String id;
    private final DebugEntryCategory category;

    /**
     * Null until name() is called.
     */
    private String name;
    private DebugScreenEntryStatus defaultStatus;
    /**
     * Performance-mode status stays NEVER unless defaults() replaces it.
     */
    private DebugScreenEntryStatus performanceStatus = DebugScreenEntryStatus.NEVER;
    /**
     * Null until text() is called, and getTextFactory() then returns null.
     */
    private DebugEntryFactory textFactory;
    private DebugToggleListener toggleListener;
    private boolean supportsAlways = true;

    /**
     * Start a spec: screen-text entries default to {@link DebugScreenEntryStatus#IN_OVERLAY}, everything else to
     * {@link DebugScreenEntryStatus#NEVER}.
     */
    public DebugEntrySpec(final String id, final DebugEntryCategory category) {
        this.id = id;
        this.category = category;
        // A later defaults() call overrides this category-based default, whatever the category.
        this.defaultStatus = category == DebugEntryCategory.SCREEN_TEXT ? DebugScreenEntryStatus.IN_OVERLAY
                : DebugScreenEntryStatus.NEVER;
    }

    /** Display name: a translation key or a literal string. */
    public DebugEntrySpec name(final String keyOrLiteral) {
        this.name = keyOrLiteral;
        return this;
    }

    /** Default status and performance-mode status of the entry. */
    public DebugEntrySpec defaults(final DebugScreenEntryStatus defaultStatus,
        final DebugScreenEntryStatus performanceStatus) {
        // Both statuses are set together; no setter changes only one of them.
        this.defaultStatus = defaultStatus;
        this.performanceStatus = performanceStatus;
        return this;
    }

    /** The factory building this text-type entry. */
    public DebugEntrySpec text(final DebugEntryFactory factory) {
        this.textFactory = factory;
        return this;
    }

    /** Callback fired when the enabled state toggles. */
    public DebugEntrySpec toggle(final DebugToggleListener listener) {
        this.toggleListener = listener;
        return this;
    }

    /**
     * Whether {@link DebugScreenEntryStatus#ALWAYS_ON} is supported for this entry. {@code true} by default.
     */
    public DebugEntrySpec supportsAlways(final boolean supportsAlways) {
        this.supportsAlways = supportsAlways;
        return this;
    }

    public String getId() {
        return id;
    }

    public DebugEntryCategory getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public DebugScreenEntryStatus getDefaultStatus() {
        return defaultStatus;
    }

    public DebugScreenEntryStatus getPerformanceStatus() {
        return performanceStatus;
    }

    public DebugEntryFactory getTextFactory() {
        return textFactory;
    }

    public DebugToggleListener getToggleListener() {
        return toggleListener;
    }

    public boolean getSupportsAlways() {
        return supportsAlways;
    }
}
