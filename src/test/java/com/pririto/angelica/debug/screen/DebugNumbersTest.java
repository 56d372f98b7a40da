/*
 * Writes a chain of numbers into one StringBuilder through DebugFactImpl's plain output and
 * compares the exact text.
 */
package com.pririto.angelica.debug.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DebugNumbersTest {

    @Test
    void fixedAndPaddedValues() {
        final StringBuilder out = new StringBuilder();
        // value rounds halves away from zero (2.375 gives 2.38, -12.5 gives -13) and writes
        // -0.0004 as 0.000 with no sign; padded zero-fills to the width counting the sign (-05)
        // but never cuts (1234); 1.0E20 is written without an exponent.
        new DebugFactImpl().intoPlain(out).value(2.375, 2).text(' ').value(-0.0004, 3).text(' ').value(-12.5, 0)
            .text(' ').value(7.0, 0).text(' ').value(Double.NaN, 1).text(' ').padded(7, 2).text(' ').padded(-5, 3)
            .text(' ').padded(1234, 3).text(' ').value(1.0E20, 1);
        assertEquals("2.38 0.000 -13 7 NaN 07 -05 1234 100000000000000000000.0", out.toString());
    }
}
