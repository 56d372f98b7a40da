package com.pririto.angelica.glsm.texture;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

/** Per texture name, the {@link TextureInfo} of the texture object living under it. */
public final class TextureInfoCache {
    public static final TextureInfoCache INSTANCE = new TextureInfoCache();

    private final Int2ObjectOpenHashMap<TextureInfo> infos = new Int2ObjectOpenHashMap<>();
    private int stamp;
    private int deletes;

    private TextureInfoCache() {}

    /** Null for a name never bound, or deleted since. */
    public TextureInfo getInfo(int texture) { return infos.get(texture); }

    /** Counts texture deletions; a changed count means some cached texture name may be stale. */
    public int deleteCount() { return deletes; }

    /** A bind creates the object's info; a name deleted and bound again gets a new one. */
    public void onBind(int texture, int target) {
        if (texture != 0 && !infos.containsKey(texture)) infos.put(texture, new TextureInfo(target, ++stamp));
    }

    public void onTexImage(int texture, int level, int internalFormat, int width, int height) {
        final TextureInfo info = infos.get(texture);
        if (info != null) info.image(level, internalFormat, width, height, ++stamp);
    }

    public void onTexParameter(int texture, int pname, float value) {
        final TextureInfo info = infos.get(texture);
        if (info != null) info.parameter(pname, value, ++stamp);
    }

    public void onWrittenOutsideUploads(int texture) {
        final TextureInfo info = infos.get(texture);
        if (info != null) info.writtenOutside(++stamp);
    }

    public void onDelete(int texture) {
        infos.remove(texture);
        deletes++;
    }
}
