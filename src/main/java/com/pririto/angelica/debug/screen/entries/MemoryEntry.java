package com.pririto.angelica.debug.screen.entries;

import com.pririto.angelica.api.debug.DebugContext;
import com.pririto.angelica.api.debug.DebugScreenDisplayer;
import com.pririto.angelica.api.debug.DebugScreenEntry;
import com.pririto.angelica.debug.screen.DebugGroup;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

/** Memory stats: heap usage, allocated heap, allocation rate and direct buffer memory. */
public final class MemoryEntry implements DebugScreenEntry {

    private static final String MIB = "MiB";

    /** The allocation-rate measurement, separated for testing. */
    static final class AllocationRate {

        /** Samples closer together than this are ignored. */
        private static final long MIN_INTERVAL_MS = 500;

        /**
         * Windows longer than this are not measured; the sample only becomes the new
         * baseline.
         */
        private static final long MAX_INTERVAL_MS = 5000;

        private long lastTime;
        private long lastHeapUsage = -1;
        private long lastGcCounts = -1;
        private long lastRate;

        long rate() {
            return lastRate;
        }

        /**
         * Records a heap usage sample. Windows in which a garbage collection happened
         * are not measured, since a collection can free more than was allocated and
         * would read as a negative rate.
         */
        void sample(long timeMs, long heapUsage, long gcCounts) {
            // lastTime of zero marks the first sample, which only sets the baseline.
            final long dt = timeMs - lastTime;
            // Too-short windows return before updating the baseline, so the next sample measures
            // across the longer span.
            if (lastTime != 0 && dt < MIN_INTERVAL_MS) return;
            // A window over five seconds or containing a collection keeps the previous rate and
            // only moves the baseline.
            if (lastTime != 0 && dt <= MAX_INTERVAL_MS && gcCounts == lastGcCounts) {
                // Scales the heap growth to a per-second rate: 50 MiB grown over 500 ms gives 100
                // MiB/s.
                lastRate = Math.round((heapUsage - lastHeapUsage) * (1000.0 / dt));
            }
            lastTime = timeMs;
            lastHeapUsage = heapUsage;
            lastGcCounts = gcCounts;
        }
    }

    private final AllocationRate allocationRate = new AllocationRate();
    private List<GarbageCollectorMXBean> collectors;
    /** The JVM-exposed "direct" buffer pool. Null when the platform exposes no such pool. */
    private BufferPoolMXBean directPool;
    private boolean poolResolved;
    private long directBytes = -1;

    @Override
    public void display(DebugScreenDisplayer displayer, DebugContext context) {
        final Runtime runtime = Runtime.getRuntime();
        final long max = runtime.maxMemory();
        final long total = runtime.totalMemory();
        final long used = total - runtime.freeMemory();

        if (context.isSampleDue()) {
            // Sampled only when due, so calls are spaced by the context's sample interval;
            // nanoTime is converted to milliseconds to match the interval constants.
            allocationRate.sample(context.nanoTime() / 1_000_000L, used, gcCounts());
            // The pool lookup runs once; a missing pool is remembered as null and not searched
            // again.
            if (!poolResolved) {
                poolResolved = true;
                directPool = findDirectPool();
            }
            if (directPool != null) directBytes = directPool.getMemoryUsed();
        }

        // Percentages use integer division, so 1.9% shows as 1; a max of zero would throw.
        displayer.fact(DebugGroup.MEMORY, "Used").value(used * 100 / max).text("% ")
            .padded(toMib(used), 3).text('/').padded(toMib(max), 3).text(MIB);
        displayer.fact(DebugGroup.MEMORY, "Allocated").value(total * 100 / max).text("% ")
            .padded(toMib(total), 3).text(MIB);
        displayer.fact(DebugGroup.MEMORY, "Alloc rate").padded(toMib(allocationRate.rate()), 3).text(MIB).text("/s");
        // directBytes stays -1 when there is no direct pool, which hides the row.
        if (directBytes >= 0) {
            displayer.fact(DebugGroup.MEMORY, "Direct").padded(toMib(directBytes), 3).text(MIB);
        }
    }

    /**
     * Total collections across all collectors; any change between samples means at least one
     * collection ran in that window.
     */
    private long gcCounts() {
        if (collectors == null) collectors = ManagementFactory.getGarbageCollectorMXBeans();
        long sum = 0;
        for (int i = 0, n = collectors.size(); i < n; i++) {
            sum += collectors.get(i).getCollectionCount();
        }
        return sum;
    }

    private static BufferPoolMXBean findDirectPool() {
        final List<BufferPoolMXBean> pools =
            ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        for (int i = 0, n = pools.size(); i < n; i++) {
            if (pools.get(i).getName().equals("direct")) return pools.get(i);
        }
        return null;
    }

    private static long toMib(long bytes) {
        // Truncates toward zero, so anything under 1 MiB shows as 0.
        return bytes / 1024L / 1024L;
    }
}
