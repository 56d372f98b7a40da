// Stand-in for the game's DynamicTexture: ARGB pixels in memory, uploaded on demand.
package net.minecraft.client.renderer.texture;

import net.minecraft.client.resources.IResourceManager;

public class DynamicTexture extends AbstractTexture {
    private final int width, height;
    /** dynamicTextureData */
    private final int[] field_110566_b;

    public DynamicTexture(int width, int height) {
        this.width = width;
        this.height = height;
        field_110566_b = new int[width * height];
    }

    @Override
    public void func_110551_a(IResourceManager manager) {}

    /** updateDynamicTexture */
    public void func_110564_a() {
        upload(field_110566_b, width, height);
    }

    /** getTextureData */
    public int[] func_110565_c() {
        return field_110566_b;
    }
}
