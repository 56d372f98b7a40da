// Stand-in for the game's SimpleTexture: a PNG read through the resource manager.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

public class SimpleTexture extends AbstractTexture {
    private final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    /**
     * Reads no texture metadata, so blur and clamp are never set, unlike the game's SimpleTexture.
     */
    @Override
    public void func_110551_a(IResourceManager manager) throws IOException {
        try (InputStream in = manager.func_110536_a(location).func_110527_b()) {
            BufferedImage image = ImageIO.read(in);
            if (image == null) throw new IOException("Not an image: " + location);
            int w = image.getWidth(), h = image.getHeight();
            upload(image.getRGB(0, 0, w, h, null, 0, w), w, h);
        }
    }
}
