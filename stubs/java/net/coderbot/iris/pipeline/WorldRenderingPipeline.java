// Stand-in for the shader-pack pipeline's world rendering pipeline type.
package net.coderbot.iris.pipeline;

public interface WorldRenderingPipeline {
}
