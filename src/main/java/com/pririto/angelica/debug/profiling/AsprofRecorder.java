/*
 * Builds profile file names from a kind, an extension and epoch milliseconds, stamped to the
 * second in the system default zone; calls within one second with equal arguments give equal
 * names.
 */
package com.pririto.angelica.debug.profiling;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class AsprofRecorder {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());

    private AsprofRecorder() {}

    /** A profile output name, e.g. {@code angelica-leak-20250101-120000.hprof}. */
    public static String fileName(String kind, String ext, long epochMillis) {
        return "angelica-" + kind + "-" + STAMP.format(Instant.ofEpochMilli(epochMillis)) + "." + ext;
    }
}
