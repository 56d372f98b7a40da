package com.pririto.angelica.debug.screen;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Number formatting for debug facts that appends to a builder without allocating. */
final class DebugNumbers {

    private static final long[] POW10 = {1L, 10L, 100L, 1_000L, 10_000L, 100_000L, 1_000_000L, 10_000_000L, 100_000_000L};

    private DebugNumbers() {}

    /** {@code value} rounded half-up to {@code decimals} places, e.g. 2.345 with 2 gives "2.35". */
    static void appendFixed(StringBuilder out, double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            out.append(value);
            return;
        }
        final int places = Math.max(0, Math.min(decimals, POW10.length - 1));
        final double scaled = Math.abs(value) * POW10[places];
        if (scaled >= 9.0E18) {
            out.append(new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).toPlainString());
            return;
        }
        final long rounded = Math.round(scaled);
        // No "-0.00" for a negative value that rounds to zero.
        if (value < 0 && rounded != 0) out.append('-');
        out.append(rounded / POW10[places]);
        if (places > 0) {
            out.append('.');
            appendDigits(out, rounded % POW10[places], places);
        }
    }

    /** {@code value} zero-padded to at least {@code minWidth} characters, the sign included: -5 at 3 gives "-05". */
    static void appendPadded(StringBuilder out, long value, int minWidth) {
        if (value < 0) {
            out.append('-');
            minWidth--;
            if (value == Long.MIN_VALUE) {
                out.append(Long.toString(value).substring(1));
                return;
            }
            value = -value;
        }
        appendDigits(out, value, minWidth);
    }

    private static void appendDigits(StringBuilder out, long value, int minWidth) {
        int digits = 1;
        for (long v = value; v >= 10; v /= 10) digits++;
        for (int i = digits; i < minWidth; i++) out.append('0');
        out.append(value);
    }
}
