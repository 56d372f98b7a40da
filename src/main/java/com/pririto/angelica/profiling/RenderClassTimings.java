package com.pririto.angelica.profiling;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

/** Render time per renderer class, by kind of renderer; shown on F3 while profiling. */
public enum RenderClassTimings {
    TESR("TESR time"),
    ENTITY("Entity time"),
    SHADOW_ENTITY("Shadow entity time");

    private final String label;
    private final Object2LongOpenHashMap<String> nanos = new Object2LongOpenHashMap<>();

    RenderClassTimings(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public synchronized void record(Class<?> renderer, long elapsedNanos) {
        nanos.addTo(renderer.getSimpleName(), elapsedNanos);
    }

    /** The total and the slowest class, e.g. "1.25 ms (Chest 0.80 ms)"; null before anything was timed. */
    public synchronized String debugValue() {
        if (nanos.isEmpty()) return null;
        long total = 0;
        Object2LongMap.Entry<String> top = null;
        for (Object2LongMap.Entry<String> e : nanos.object2LongEntrySet()) {
            total += e.getLongValue();
            if (top == null || e.getLongValue() > top.getLongValue()) top = e;
        }
        return String.format("%.2f ms (%s %.2f ms)", total / 1.0E6, top.getKey(), top.getLongValue() / 1.0E6);
    }
}
