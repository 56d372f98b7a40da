package com.pririto.angelica.api.debug;

/**
 * A single debug-screen entry, emitting its output through the given {@link DebugScreenDisplayer}.
 */
public interface DebugScreenEntry {

    /**
     * Called each display pass; context.isSampleDue() tells whether a fresh sample is due.
     */
    void display(DebugScreenDisplayer displayer, DebugContext context);
}
