/*
 * Mutable pixel-pack settings. Alignment starts at 4, and the row and skip values start at zero.
 */
package com.pririto.angelica.sdlgpu.resource;

import me.eigenraven.lwjgl3ify.api.Lwjgl3Aware;

@Lwjgl3Aware
public final class PackState {
    public int alignment = 4;
    public int rowLength;
    public int skipPixels;
    public int skipRows;
    public boolean swapBytes;
}
