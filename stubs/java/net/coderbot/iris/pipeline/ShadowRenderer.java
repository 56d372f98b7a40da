// Stand-in for the shader pack's shadow renderer: set while the shadow pass renders.
package net.coderbot.iris.pipeline;

public final class ShadowRenderer {
    public static boolean ACTIVE;

    private ShadowRenderer() {}
}
