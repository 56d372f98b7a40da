// Stand-in for the mod's tile-entity batch renderer: cached tile meshes queue here and are drawn at the
// flush that ends the tile-entity pass (opaque first, translucent through the depth peel or in order).
package com.pririto.angelica.rendering.tesr;

import java.util.List;

import net.coderbot.iris.Iris;
import net.coderbot.iris.pipeline.DeferredWorldRenderingPipeline;

public final class TesrBatchRenderer extends BatchQueue {
    public static final TesrBatchRenderer INSTANCE = new TesrBatchRenderer();

    private TesrBatchRenderer() {}

    /** The shader pack's deferred pipeline when one is active, else null. */
    public static DeferredWorldRenderingPipeline deferredPipeline() {
        return Iris.enabled && Iris.getPipelineManager().getPipelineNullable() instanceof DeferredWorldRenderingPipeline p ? p : null;
    }

    /** Ends a batch: the opaque draws, the peel, then the translucent draws the peel did not take, of both batchers. */
    public static void flush() {
        TranslucentPeel.flush();
        ModelPartBatcher.INSTANCE.drawRemaining();
        INSTANCE.drawRemaining();
    }

    public String getDebugSummaryLine() {
        return "TESR batches: " + drawn + " draws";
    }

    public List<String> getDebugDetailStrings() {
        return List.of();
    }
}
