// Stand-in for the game's TextureManager: textures by resource location; a missing one shows the
// magenta-and-black checker.
package net.minecraft.client.renderer.texture;

import com.pririto.angelica.glsm.GLSMTextures;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import org.apache.logging.log4j.LogManager;
import org.lwjgl.opengl.GL11;

public class TextureManager {
    private final Map<ResourceLocation, ITextureObject> textures = new HashMap<>();
    private final IResourceManager resources;
    private DynamicTexture missing;

    public TextureManager(IResourceManager resources) {
        this.resources = resources;
    }

    /** bindTexture */
    public void func_110577_a(ResourceLocation location) {
        ITextureObject texture = textures.get(location);
        if (texture == null) func_110579_a(location, texture = new SimpleTexture(location));
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, textures.get(location).func_110552_b());
    }

    /** loadTexture: false (and the checker in its place) when it cannot be loaded */
    public boolean func_110579_a(ResourceLocation location, ITextureObject texture) {
        // Only an IOException falls back to the checker in this stub; the game's loadTexture also
        // catches any other throwable and turns it into a crash report.
        try {
            texture.func_110551_a(resources);
            textures.put(location, texture);
            return true;
        } catch (IOException e) {
            LogManager.getLogger("TextureManager").warn("Failed to load texture: {}", location);
            textures.put(location, missing());
            return false;
        }
    }

    /** getTexture */
    public ITextureObject func_110581_b(ResourceLocation location) {
        return textures.get(location);
    }

    private DynamicTexture missing() {
        if (missing == null) {
            missing = new DynamicTexture(16, 16);
            int[] data = missing.func_110565_c();
            for (int i = 0; i < data.length; i++) data[i] = ((i >> 3 ^ i >> 7) & 1) == 0 ? 0xFFF800F8 : 0xFF000000;
            missing.func_110564_a();
        }
        return missing;
    }
}
