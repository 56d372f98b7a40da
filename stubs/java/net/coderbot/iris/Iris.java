// Stand-in for the shader-pack pipeline's entry point: whether it is on and which world pipeline is current.
package net.coderbot.iris;

import net.coderbot.iris.pipeline.PipelineManager;

public final class Iris {
    public static boolean enabled;
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();

    private Iris() {}

    public static PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }
}
