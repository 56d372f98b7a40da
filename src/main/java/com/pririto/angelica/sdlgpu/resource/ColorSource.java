/*
 * Mutable holder for a texture handle, its mip level, its size, and SDL and GL format codes.
 */
package com.pririto.angelica.sdlgpu.resource;

import me.eigenraven.lwjgl3ify.api.Lwjgl3Aware;

@Lwjgl3Aware
public final class ColorSource {
    public long texture;
    public int level;
    public int width;
    public int height;
    public int sdlFormat;
    public int glBaseFormat;
}
