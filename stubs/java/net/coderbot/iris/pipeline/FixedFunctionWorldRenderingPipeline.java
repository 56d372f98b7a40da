// Stand-in for the shader-pack pipeline used when no shader pack is loaded.
package net.coderbot.iris.pipeline;

public class FixedFunctionWorldRenderingPipeline implements WorldRenderingPipeline {
}
