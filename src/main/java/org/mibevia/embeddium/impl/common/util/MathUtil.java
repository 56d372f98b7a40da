/*
 * Small float comparison helper.
 */
package org.mibevia.embeddium.impl.common.util;

public final class MathUtil {
    private MathUtil() {
    }

    /**
     * Absolute tolerance of 1e-5, not relative; NaN never compares equal.
     */
    public static boolean roughlyEqual(float a, float b) {
        return Math.abs(a - b) < 1.0E-5F;
    }
}
