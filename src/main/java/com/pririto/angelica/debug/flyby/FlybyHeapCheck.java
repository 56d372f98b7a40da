/*
 * Checks for leaked renderer and world objects during a flyby by taking a live class histogram
 * after forcing a collection. Each report records per-class instance counts, keeps the peak count
 * of every must-be-zero class, and stores the full map in the history. finish then either logs the
 * first skip reason, or logs classes that rose at every report and passes only when every
 * must-be-zero class peaked at zero; otherwise it logs the peaks and writes a heap dump.
 */
package com.pririto.angelica.debug.flyby;

import com.pririto.angelica.config.SystemProperties;
import com.pririto.angelica.debug.profiling.AsprofRecorder;
import com.pririto.angelica.rendering.celeritas.AngelicaRenderSectionManager;
import com.pririto.angelica.rendering.celeritas.DeferredMeshScheduler;
import com.pririto.angelica.rendering.celeritas.world.WorldSlice;
import com.pririto.angelica.rendering.celeritas.world.cloned.ClonedChunkSection;
import com.sun.management.HotSpotDiagnosticMXBean;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.world.chunk.Chunk;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mibevia.embeddium.impl.render.chunk.RenderSection;
import org.mibevia.embeddium.impl.render.chunk.compile.ChunkBuildBuffers;

/**
 * Live-heap leak check for the flyby: after a full GC, the renderer and world classes listed in {@link #mustBeZero()} should have
 * no live instances left. Any retained count fails the check and triggers a heap dump.
 *
 * It reads the live heap through the {@code gcClassHistogram} diagnostic command.
 */
final class FlybyHeapCheck {

    private static final Logger LOGGER = LogManager.getLogger("Angelica/Flyby");

    private static final int TOP_GROWERS = 10;
    /**
     * With only two reports, any single increase would count as rising at every report, so growth
     * is judged only from three reports on.
     */
    private static final int MIN_REPORTS_FOR_GROWTH = 3;

    /**
     * A fresh array is built on each call, and classes are matched by getName against the class
     * name column of the histogram.
     */
    private static Class<?>[] mustBeZero() {
        return new Class<?>[] {
            AngelicaRenderSectionManager.class,
            WorldSlice.class,
            ClonedChunkSection.class,
            DeferredMeshScheduler.class,
            RenderSection.class,
            ChunkBuildBuffers.class,
            WorldClient.class
        };
    }

    /**
     * These counts are only logged and never affect the pass or fail result.
     */
    private static Class<?>[] watched() {
        return new Class<?>[] {
            Chunk.class,
            EntityClientPlayerMP.class
        };
    }

    /** Live instance counts by class name, one map per report. */
    private final List<Object2LongOpenHashMap<String>> history = new ArrayList<>();
    /**
     * Peak count per must-be-zero class across all reports. Missing keys read as 0, so a class
     * never seen in any histogram counts as zero retained.
     */
    private final Object2LongOpenHashMap<String> maxRetained = new Object2LongOpenHashMap<>();
    /**
     * Null means not skipped; only the first reason is kept.
     */
    private String skipReason;

    void report(String label) {
        final Object2LongOpenHashMap<String> counts;
        try {
            // Collect first so the histogram only counts objects that are still reachable.
            System.gc();
            // Finalizers are run before the histogram so that objects held only by pending
            // finalization are not counted.
            System.runFinalization();
            counts = liveHistogram();
        } catch (Exception e) {
            LOGGER.warn("Flyby heap check: histogram failed", e);
            // One failed histogram makes finish skip the whole check, even if earlier reports
            // succeeded.
            skip("histogram failed: " + e);
            return;
        }

        final StringBuilder sb = new StringBuilder("Flyby heap ").append(label).append(':');
        for (final Class<?> type : mustBeZero()) {
            final long count = counts.getLong(type.getName());
            // Keeping the maximum means counts of 0, 2 and 0 across three reports still end with a
            // peak of 2 and fail the check.
            if (count > maxRetained.getLong(type.getName())) {
                maxRetained.put(type.getName(), count);
            }
            sb.append(' ').append(type.getSimpleName()).append('=').append(count);
        }
        sb.append(" | watched");
        for (final Class<?> type : watched()) {
            sb.append(' ').append(type.getSimpleName()).append('=').append(counts.getLong(type.getName()));
        }
        LOGGER.info(sb);
        // The whole map is stored, not just the listed classes, so the growth scan in finish
        // covers every class in the heap.
        history.add(counts);
    }

    void skip(String reason) {
        if (this.skipReason == null) this.skipReason = reason;
    }

    void finish() {
        if (this.skipReason != null) {
            LOGGER.warn("Flyby heap check: SKIPPED ({})", this.skipReason);
            return;
        }
        if (this.history.size() >= MIN_REPORTS_FOR_GROWTH) {
            this.logGrewEveryVisit();
        }

        final StringBuilder retained = new StringBuilder();
        for (final Class<?> type : mustBeZero()) {
            final long max = this.maxRetained.getLong(type.getName());
            // Only classes with a nonzero peak are listed, so an empty builder means every class
            // stayed at zero.
            if (max > 0) {
                retained.append(' ').append(type.getSimpleName()).append('=').append(max);
            }
        }
        if (retained.length() == 0) {
            LOGGER.info("Flyby heap check: PASS");
        } else {
            LOGGER.warn("Flyby heap check: FAIL{}", retained);
            // A heap dump is written only on failure.
            dump();
        }
    }

    /** Logs the classes whose live count rose at every report, largest total growth first. */
    private void logGrewEveryVisit() {
        final Object2LongOpenHashMap<String> first = this.history.get(0);
        final Object2LongOpenHashMap<String> last = this.history.get(this.history.size() - 1);

        final List<Object2LongMap.Entry<String>> grew = new ArrayList<>();
        // Only classes present in the last report are candidates.
        for (final Object2LongMap.Entry<String> e : last.object2LongEntrySet()) {
            if (this.roseAtEveryReport(e.getKey())) grew.add(e);
        }
        // Sorts by last minus first, descending; a class going from 10 to 40 (growth 30) comes
        // before one going from 100 to 120 (growth 20). A class absent from the first report
        // counts from 0.
        grew.sort((a, b) -> Long.compare(b.getLongValue() - first.getLong(b.getKey()), a.getLongValue() - first.getLong(a.getKey())));

        for (int i = 0; i < Math.min(TOP_GROWERS, grew.size()); i++) {
            final Object2LongMap.Entry<String> e = grew.get(i);
            LOGGER.info(
                "Flyby heap: grew at every visit: {} {} -> {}",
                e.getKey(),
                first.getLong(e.getKey()),
                e.getLongValue());
        }
    }

    private boolean roseAtEveryReport(String className) {
        for (int i = 1; i < this.history.size(); i++) {
            // The count must rise strictly: 5, 7, 7 fails on the equal pair. A class missing from
            // a report reads as 0 there.
            if (this.history.get(i).getLong(className) <= this.history.get(i - 1).getLong(className)) return false;
        }
        return true;
    }

    /** Writes a live-object hprof into the profile directory through the HotSpot diagnostic mxbean. */
    private static void dump() {
        final File file =
            new File(SystemProperties.PROFILE_DIR, AsprofRecorder.fileName("leak", "hprof", System.currentTimeMillis()))
                .getAbsoluteFile();
        try {
            // The mkdirs result is ignored; if the directory cannot be made, dumpHeap throws and
            // the failure is logged below.
            file.getParentFile().mkdirs();
            // The true argument restricts the dump to live objects.
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
            LOGGER.info("Flyby heap: dumped {}", file.getPath());
        } catch (Exception e) {
            LOGGER.warn("Flyby heap dump to {} failed", file.getPath(), e);
        }
    }

    /** Runs the class histogram diagnostic command through the platform mbean server and parses instance counts per class. */
    private static Object2LongOpenHashMap<String> liveHistogram() throws Exception {
        final String histogram = (String) ManagementFactory.getPlatformMBeanServer()
            .invoke(
                new ObjectName("com.sun.management:type=DiagnosticCommand"),
                "gcClassHistogram",
                new Object[] { null },
                new String[] { String[].class.getName() });

        final Object2LongOpenHashMap<String> counts = new Object2LongOpenHashMap<>();
        for (final String line : histogram.split("\n")) {
            // Rows look like "num:  #instances  #bytes  class name"
            final String[] cols = line.trim().split("\\s+");
            // Header and total rows lack a colon-ended first column or enough columns, so they are
            // skipped. For example, the row "1: 120 4800 java.lang.String" stores String as 120.
            if (cols.length >= 4 && cols[0].endsWith(":")) counts.put(cols[3], Long.parseLong(cols[1]));
        }
        return counts;
    }
}
