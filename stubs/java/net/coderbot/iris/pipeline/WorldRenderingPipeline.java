// Stand-in for the shader-pack pipeline's world rendering pipeline type.
package net.coderbot.iris.pipeline;

import java.util.List;

public interface WorldRenderingPipeline {
    /** Appends lines describing the pipeline's state for the F3 screen. */
    void addDebugText(List<String> messages);
}
