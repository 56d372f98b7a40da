package com.pririto.angelica.api.debug;

/**
 * Handle to a registered group, obtained from {@link DebugScreenApi#group(String)} or
 * {@link DebugScreenApi#registerGroup(DebugGroupSpec)}.
 */
public interface DebugGroupHandle {

    /**
     * Column constants returned by side() and passed to DebugGroupSpec.side().
     */
    int LEFT = 0;
    int RIGHT = 1;

    String id();

    /** One of {@link #LEFT} or {@link #RIGHT}. */
    int side();
}
