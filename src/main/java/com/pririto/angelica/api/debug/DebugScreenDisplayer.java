package com.pririto.angelica.api.debug;

/**
 * The sink a provider draws through: one method per output shape.
 */
public interface DebugScreenDisplayer {

    /** Append one free-text line. */
    DebugFact line(DebugGroupHandle group);

    /** Append one {@code label: value} fact; the value is supplied via the returned {@link DebugFact}. */
    DebugFact fact(DebugGroupHandle group, String label);
}
