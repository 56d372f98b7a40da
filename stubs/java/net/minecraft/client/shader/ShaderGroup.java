// Stand-in for the game's ShaderGroup (a post-processing chain; the stand-in game loads none).
package net.minecraft.client.shader;

public class ShaderGroup {
    private final String name;

    public ShaderGroup(String name) {
        this.name = name;
    }

    /** getShaderGroupName */
    public String func_148022_b() {
        return name;
    }
}
