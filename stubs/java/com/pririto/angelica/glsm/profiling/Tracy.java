// Stand-in for the mod's bridge to the Tracy profiler (native client not shipped here): profiling is off.
package com.pririto.angelica.glsm.profiling;

public final class Tracy {
    public static final boolean ENABLED = false;
    public static final boolean FINE_ZONES = false;

    private Tracy() {}

    public static final class ZoneId {
        final String name;

        ZoneId(String name) {
            this.name = name;
        }
    }

    public static ZoneId zoneId(String name, int color) {
        return new ZoneId(name);
    }

    public static void beginZone(ZoneId zone) {}

    public static void endZone() {}

    public static long plotHandle(String name) {
        return 0L;
    }

    public static void plotInt(long handle, long value) {}
}
