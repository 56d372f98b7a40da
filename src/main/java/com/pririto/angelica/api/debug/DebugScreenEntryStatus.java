package com.pririto.angelica.api.debug;

public enum DebugScreenEntryStatus {

    /** Drawn unconditionally. */
    ALWAYS_ON("alwaysOn"),

    /** Drawn only while the debug overlay is active. */
    IN_OVERLAY("inOverlay"),

    /** Not drawn. */
    NEVER("never");

    /** Cached {@link #values()} so {@link #bySerializedName} does not allocate per call. */
    private static final DebugScreenEntryStatus[] VALUES = values();

    /** Persisted token. */
    public final String serializedName;

    /**
     * The token is persisted, so changing it stops stored values from resolving.
     */
    DebugScreenEntryStatus(final String serializedName) {
        this.serializedName = serializedName;
    }

    /**
     * Resolves the status for a persisted {@link #serializedName}, or {@code null} if the token is unknown.
     */
    public static DebugScreenEntryStatus bySerializedName(final String serializedName) {
        for (DebugScreenEntryStatus status : VALUES) {
            // Exact, case-sensitive match; a null argument matches nothing and yields null.
            if (status.serializedName.equals(serializedName)) return status;
        }
        return null;
    }
}
