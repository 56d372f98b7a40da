/*
 * Builds the Celeritas renderer block for the Angelica group. When a world renderer exists, the
 * version, renderer and backend facts plus the renderer's own debug strings are collected into a
 * cached DebugFactLines, with extra lines added in verbose mode. The cache is rebuilt only when
 * the context reports a sample is due, and emitted on every display call, so the same lines repeat
 * between samples. Buffer-usage strings become a Geometry/Index fact pair; every other line is
 * passed to split.
 */
package com.pririto.angelica.debug.screen.entries;

import com.pririto.angelica.api.debug.DebugContext;
import com.pririto.angelica.api.debug.DebugFactLines;
import com.pririto.angelica.api.debug.DebugScreenDisplayer;
import com.pririto.angelica.api.debug.DebugScreenEntry;
import com.pririto.angelica.debug.screen.DebugGroup;
import com.pririto.angelica.debug.screen.DebugScreen;
import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.ffp.ShaderManager;
import com.pririto.angelica.glsm.profiling.Tracy;
import com.pririto.angelica.glsm.streaming.TessellatorStreamingDrawer;
import com.pririto.angelica.profiling.BailClassCounts;
import com.pririto.angelica.profiling.RenderClassTimings;
import com.pririto.angelica.rendering.celeritas.CeleritasWorldRenderer;
import com.pririto.angelica.rendering.tesr.ModelPartBatcher;
import com.pririto.angelica.rendering.tesr.TesrBatchRenderer;

/** The Angelica renderer block in the Angelica group. */
public final class AngelicaRendererEntry implements DebugScreenEntry {

    private static final String BUFFERS_PREFIX = "G: ";

    private static final String BUFFERS_SPLIT = ", I: ";

    /**
     * Kept across display calls; it holds the last rebuilt lines so display can emit them without
     * recomputing.
     */
    private final DebugFactLines facts = new DebugFactLines();

    @Override
    public void display(DebugScreenDisplayer displayer, DebugContext context) {
        final CeleritasWorldRenderer renderer = CeleritasWorldRenderer.getInstanceOrNull();
        // With no world renderer nothing is emitted and the cache is left as it was.
        if (renderer == null) return;
        // Rebuilding only on due samples limits the cost; emitting always keeps the block visible
        // between samples.
        if (context.isSampleDue()) rebuild(renderer);
        facts.emit(displayer, DebugGroup.ANGELICA);
    }

    private void rebuild(CeleritasWorldRenderer renderer) {
        // Everything added between begin and end forms the new contents.
        facts.begin();
        facts.fact("Version", "2.2.50");
        facts.fact("Renderer", "Celeritas");
        facts.fact("Backend", BackendManager.RENDER_BACKEND.getName());
        for (String line : renderer.getDebugStrings()) {
            addRendererLine(facts, line);
        }
        // Verbose lines are added inside the same begin/end, so turning verbose mode off removes
        // them at the next sample.
        if (DebugScreen.isRendererVerbose()) {
            rebuildVerbose();
        }
        facts.end();
    }

    /** Extra lines shown when the renderer is in verbose mode. */
    private void rebuildVerbose() {
        // The shader manager may have no instance; its line is then skipped.
        final ShaderManager sm = ShaderManager.getInstance();
        if (sm != null) {
            addIfPresent(sm.getDebugInfo());
        }
        addIfPresent(TessellatorStreamingDrawer.getDebugInfo());
        addIfPresent(TesrBatchRenderer.INSTANCE.getDebugSummaryLine());
        addIfPresent(BackendManager.RENDER_BACKEND.getTransferDebugInfo());
        // Detail strings are routed without the null/empty check that addIfPresent applies.
        for (String line : TesrBatchRenderer.INSTANCE.getDebugDetailStrings()) {
            addRendererLine(facts, line);
        }
        addIfPresent(ModelPartBatcher.INSTANCE.getDebugString());
        // Per-class timings and bail counts, shown only when Tracy is enabled.
        if (Tracy.ENABLED) {
            // Each label becomes a fact name only when its value is non-null and non-empty.
            addIfPresent(RenderClassTimings.TESR.label(), RenderClassTimings.TESR.debugValue());
            addIfPresent(RenderClassTimings.ENTITY.label(), RenderClassTimings.ENTITY.debugValue());
            addIfPresent(RenderClassTimings.SHADOW_ENTITY.label(), RenderClassTimings.SHADOW_ENTITY.debugValue());
            addIfPresent(BailClassCounts.MATERIAL.label(), BailClassCounts.MATERIAL.debugValue());
            addIfPresent(BailClassCounts.TEMPLATE.label(), BailClassCounts.TEMPLATE.debugValue());
            addIfPresent(BailClassCounts.PARTICLE_SPILL.label(), BailClassCounts.PARTICLE_SPILL.debugValue());
        }
    }

    /**
     * Null or empty lines are dropped; the rest take the same route as renderer strings.
     */
    private void addIfPresent(String line) {
        if (line != null && !line.isEmpty()) {
            addRendererLine(facts, line);
        }
    }

    private void addIfPresent(String label, String value) {
        if (value != null && !value.isEmpty()) {
            facts.fact(label, value);
        }
    }

    /** Buffer-usage strings carry the geometry/index split as a fact pair; everything else keeps its own words. */
    static void addRendererLine(DebugFactLines out, String line) {
        // Only lines beginning with "G: " can become the Geometry/Index pair.
        if (line.startsWith(BUFFERS_PREFIX)) {
            // at > 0 once the split is found (the prefix stands at 0); otherwise the whole line
            // falls through to split. For example "G: 12, I: 3" gives Geometry "12 MiB"
            // and Index "3".
            final int at = line.indexOf(BUFFERS_SPLIT);
            if (at > 0) {
                out.fact("Geometry", line.substring(BUFFERS_PREFIX.length(), at) + " MiB");
                out.fact("Index", line.substring(at + BUFFERS_SPLIT.length()));
                return;
            }
        }
        // Reached for lines without the prefix, and for prefixed lines lacking ", I: ", which are
        // split whole.
        out.split(line);
    }
}
