package com.pririto.angelica.debug.screen;

/**
 * The debug screen's profiles, persisted by serialized name.
 */
public enum DebugScreenProfile {
    DEFAULT("default", "angelica.debug.options.profile.default"),
    PERFORMANCE("performance", "angelica.debug.options.profile.performance");

    /**
     * A cached copy, since values() allocates a new array on each call.
     */
    public static final DebugScreenProfile[] VALUES = values();

    /** Stable on-disk name. */
    public final String serializedName;
    public final String translationKey;

    DebugScreenProfile(String serializedName, String translationKey) {
        this.serializedName = serializedName;
        this.translationKey = translationKey;
    }

    /** The profile for a stored name, or {@code null} for an unknown one. */
    public static DebugScreenProfile bySerializedName(String name) {
        // The comparison is case-sensitive, and a null name matches nothing and returns null.
        for (final DebugScreenProfile profile : VALUES) {
            if (profile.serializedName.equals(name)) {
                return profile;
            }
        }
        return null;
    }
}
