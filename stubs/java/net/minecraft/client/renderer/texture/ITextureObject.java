// Stand-in for the game's ITextureObject.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import net.minecraft.client.resources.IResourceManager;

public interface ITextureObject {
    /** loadTexture */
    void func_110551_a(IResourceManager manager) throws IOException;

    /** getGlTextureId */
    int func_110552_b();
}
