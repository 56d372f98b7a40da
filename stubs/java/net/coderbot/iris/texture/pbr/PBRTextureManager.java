// Stand-in for the shader pack's PBR (normal/specular) texture holders, keyed by GL texture id.
package net.coderbot.iris.texture.pbr;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

public final class PBRTextureManager {
    public static final PBRTextureManager INSTANCE = new PBRTextureManager();
    private final IntOpenHashSet loaded = new IntOpenHashSet();
    private int holderChanges;

    /** Marks a texture as carrying loaded PBR textures. */
    public void register(int texture) {
        if (loaded.add(texture)) holderChanges++;
    }

    public boolean hasLoadedPbrTextures(int texture) {
        return loaded.contains(texture);
    }

    /** Bumped on every change of the holders. */
    public int holderChanges() {
        return holderChanges;
    }
}
