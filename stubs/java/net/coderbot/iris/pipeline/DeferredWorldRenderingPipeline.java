// Stand-in for the pipeline of a loaded shader pack; overrides the game's shaders unless told otherwise.
package net.coderbot.iris.pipeline;

import java.util.List;

public class DeferredWorldRenderingPipeline implements WorldRenderingPipeline {
    private final boolean overrideShaders;

    public DeferredWorldRenderingPipeline(boolean overrideShaders) {
        this.overrideShaders = overrideShaders;
    }

    public boolean shouldOverrideShaders() {
        return overrideShaders;
    }

    @Override
    public void addDebugText(List<String> messages) {
        messages.add("[AngelicaShaders] Pipeline: deferred, " + (overrideShaders ? "overriding" : "keeping") + " the game's shaders");
    }
}
