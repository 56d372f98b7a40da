// Stand-in for Forge's MinecraftForgeClient: the render pass the world renderer is drawing.
package net.minecraftforge.client;

public class MinecraftForgeClient {
    private static int renderPass = -1;

    public static int getRenderPass() {
        return renderPass;
    }

    /** Set by the stand-in game around each entity/tile-entity pass (Forge's ForgeHooksClient does this). */
    public static void setRenderPass(int pass) {
        renderPass = pass;
    }
}
