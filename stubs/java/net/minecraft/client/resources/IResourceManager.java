// Stand-in for the game's IResourceManager: resources from assets/<domain>/<path> on the class path.
package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.util.ResourceLocation;

public interface IResourceManager {
    /** getResource */
    IResource func_110536_a(ResourceLocation location) throws IOException;

    /** The game's default manager over the class path. */
    IResourceManager CLASS_PATH = location -> {
        String path = "assets/" + location.func_110624_b() + "/" + location.func_110623_a();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = (loader != null ? loader : IResourceManager.class.getClassLoader()).getResourceAsStream(path);
        if (in == null) throw new FileNotFoundException(location.toString());
        return () -> in;
    };
}
