/*
 * Read-only view of a registered entry: its id and enabled and failed flags.
 */
package com.pririto.angelica.api.debug;

public interface DebugEntryHandle {

    String id();

    boolean isEnabled();

    boolean isFailed();
}
