// Stand-in for the shader-pack pipeline's holder of the current world rendering pipeline.
package net.coderbot.iris.pipeline;

import java.util.Optional;

public final class PipelineManager {
    private WorldRenderingPipeline pipeline;

    public WorldRenderingPipeline getPipelineNullable() {
        return pipeline;
    }

    public Optional<WorldRenderingPipeline> getPipeline() {
        return Optional.ofNullable(pipeline);
    }

    public void setPipeline(WorldRenderingPipeline pipeline) {
        this.pipeline = pipeline;
    }
}
