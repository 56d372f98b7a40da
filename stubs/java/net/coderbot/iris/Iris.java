// Stand-in for the shader-pack pipeline's entry point: whether it is on, which world pipeline is
// current, and the shader-pack choice (config switch and pack name; "(internal)" is the fallback pack).
package net.coderbot.iris;

import java.util.Optional;

import net.coderbot.iris.pipeline.PipelineManager;
import net.coderbot.iris.shaderpack.ShaderPack;

public final class Iris {
    public static boolean enabled;
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();
    private static final IrisConfig CONFIG = new IrisConfig();
    private static ShaderPack currentPack;

    private Iris() {}

    public static PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }

    public static IrisConfig getIrisConfig() {
        return CONFIG;
    }

    public static String getCurrentPackName() {
        return CONFIG.shadersEnabled ? CONFIG.packName : null;
    }

    public static boolean isFallback() {
        return "(internal)".equals(getCurrentPackName());
    }

    public static Optional<ShaderPack> getCurrentPack() {
        final String name = getCurrentPackName();
        if (name == null) return Optional.empty();
        if (currentPack == null || !currentPack.name.equals(name)) currentPack = new ShaderPack(name);
        return Optional.of(currentPack);
    }

    public static final class IrisConfig {
        public boolean shadersEnabled;
        public String packName;

        public boolean areShadersEnabled() {
            return shadersEnabled;
        }
    }
}
