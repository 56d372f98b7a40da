/*
 * Every method takes text or a number and returns a DebugFact, so calls can chain;
 * DebugFactLines.emit passes its stored strings through text and value.
 */
package com.pririto.angelica.api.debug;

/**
 * Formatting sink for one fact row.
 */
public interface DebugFact {

    DebugFact text(CharSequence text);

    DebugFact text(char c);

    DebugFact value(CharSequence value);

    DebugFact value(int value);

    DebugFact value(long value);

    DebugFact value(double value, int decimals);

    DebugFact padded(long value, int minWidth);
}
