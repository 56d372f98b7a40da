// Stand-in for the mod's SDL GPU pixel-format helpers.
package com.pririto.angelica.sdlgpu.resource;

import static org.lwjgl.sdl.SDLGPU.SDL_GPU_TEXTUREFORMAT_D16_UNORM;
import static org.lwjgl.sdl.SDLGPU.SDL_GPU_TEXTUREFORMAT_D32_FLOAT_S8_UINT;

public final class PixelOps {
    private PixelOps() {}

    public static boolean isDepthFormat(int sdlFormat) {
        return sdlFormat >= SDL_GPU_TEXTUREFORMAT_D16_UNORM && sdlFormat <= SDL_GPU_TEXTUREFORMAT_D32_FLOAT_S8_UINT;
    }
}
