package com.pririto.angelica.debug.screen;

import com.pririto.angelica.api.debug.DebugFact;

/**
 * The renderer-owned {@link DebugFact} implementation. The two text sinks share one writing
 * implementation; they differ only in the escapes placed around every value.
 */
public final class DebugFactImpl implements DebugFact {

    /** The colour codes placed around every value. */
    private static final String VALUE_ON = "§f";
    private static final String VALUE_OFF = "§r";

    /** Plain sinks carry no style escapes at all. */
    private static final String PLAIN = "";

    /**
     * Null until into or intoPlain is called. Writing before that throws NullPointerException.
     */
    private StringBuilder out;
    private String valueOn = VALUE_ON;
    private String valueOff = VALUE_OFF;

    /** Binds the sink to its target line, styling values with colour codes. */
    public DebugFactImpl into(StringBuilder out) {
        // Both escapes are reset on every bind, so a sink used plain earlier writes colours again.
        // value(42) appends "§f42§r" here and "42" after intoPlain.
        this.out = out;
        valueOn = VALUE_ON;
        valueOff = VALUE_OFF;
        return this;
    }

    /** As {@link #into}, but writing raw data without `§` text styling. */
    public DebugFactImpl intoPlain(StringBuilder out) {
        this.out = out;
        valueOn = PLAIN;
        valueOff = PLAIN;
        return this;
    }

    @Override
    public DebugFact text(CharSequence text) {
        // Text is never wrapped in the value escapes. Only the value and padded methods are.
        out.append(text);
        return this;
    }

    @Override
    public DebugFact text(char c) {
        out.append(c);
        return this;
    }

    @Override
    public DebugFact value(CharSequence value) {
        out.append(valueOn).append(value).append(valueOff);
        return this;
    }

    @Override
    public DebugFact value(int value) {
        out.append(valueOn).append(value).append(valueOff);
        return this;
    }

    @Override
    public DebugFact value(long value) {
        out.append(valueOn).append(value).append(valueOff);
        return this;
    }

    @Override
    public DebugFact value(double value, int decimals) {
        // Only the escapes are written here. Digits and rounding come from DebugNumbers.
        out.append(valueOn);
        DebugNumbers.appendFixed(out, value, decimals);
        out.append(valueOff);
        return this;
    }

    @Override
    public DebugFact padded(long value, int minWidth) {
        out.append(valueOn);
        DebugNumbers.appendPadded(out, value, minWidth);
        out.append(valueOff);
        return this;
    }
}
