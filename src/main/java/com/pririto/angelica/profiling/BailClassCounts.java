package com.pririto.angelica.profiling;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

/** How often each class made a batcher fall back to plain drawing, by reason; shown on F3 while profiling. */
public enum BailClassCounts {
    MATERIAL("Material bails"),
    TEMPLATE("Template bails"),
    PARTICLE_SPILL("Particle spills");

    private final String label;
    private final Object2IntOpenHashMap<String> counts = new Object2IntOpenHashMap<>();

    BailClassCounts(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public synchronized void record(Class<?> source) {
        counts.addTo(source.getSimpleName(), 1);
    }

    /** The total and the most frequent class, e.g. "12 (Chest 9)"; null before any bail. */
    public synchronized String debugValue() {
        if (counts.isEmpty()) return null;
        int total = 0;
        Object2IntMap.Entry<String> top = null;
        for (Object2IntMap.Entry<String> e : counts.object2IntEntrySet()) {
            total += e.getIntValue();
            if (top == null || e.getIntValue() > top.getIntValue()) top = e;
        }
        return total + " (" + top.getKey() + " " + top.getIntValue() + ")";
    }
}
