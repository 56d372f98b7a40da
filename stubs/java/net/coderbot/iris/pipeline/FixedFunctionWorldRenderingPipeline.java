// Stand-in for the shader-pack pipeline used when no shader pack is loaded.
package net.coderbot.iris.pipeline;

import java.util.List;

public class FixedFunctionWorldRenderingPipeline implements WorldRenderingPipeline {
    @Override
    public void addDebugText(List<String> messages) {
        messages.add("[AngelicaShaders] Pipeline: fixed function");
    }
}
