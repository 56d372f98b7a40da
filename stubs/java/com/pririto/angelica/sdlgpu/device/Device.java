// Stand-in for the mod's SDL GPU device: creates a SPIR-V SDL GPU device and probes its
// storage-buffer limit right after, as the real device does.
package com.pririto.angelica.sdlgpu.device;

import static org.lwjgl.sdl.SDLError.SDL_GetError;
import static org.lwjgl.sdl.SDLGPU.*;
import static org.lwjgl.sdl.SDLInit.SDL_INIT_VIDEO;
import static org.lwjgl.sdl.SDLInit.SDL_InitSubSystem;
import static org.lwjgl.sdl.SDLInit.SDL_QuitSubSystem;
import static org.lwjgl.sdl.SDLProperties.SDL_GetStringProperty;

public final class Device {
    public final long handle;
    public final String driver;
    public final String name;
    /** Largest storage buffer, from {@link StorageLimitProbe}. */
    public final long maxStorageBufferBytes;

    private Device(long handle, String driver, String name, long maxStorageBufferBytes) {
        this.handle = handle;
        this.driver = driver;
        this.name = name;
        this.maxStorageBufferBytes = maxStorageBufferBytes;
    }

    /** @param driverName "vulkan", "metal", "direct3d12", or null for SDL's choice */
    public static Device create(String driverName) {
        if (!SDL_InitSubSystem(SDL_INIT_VIDEO)) throw new IllegalStateException("SDL video: " + SDL_GetError());
        long handle = SDL_CreateGPUDevice(SDL_GPU_SHADERFORMAT_SPIRV, false, driverName);
        if (handle == 0L) throw new IllegalStateException("SDL_CreateGPUDevice: " + SDL_GetError());
        String driver = SDL_GetGPUDeviceDriver(handle);
        String name = SDL_GetStringProperty(SDL_GetGPUDeviceProperties(handle), SDL_PROP_GPU_DEVICE_NAME_STRING, "");
        long limit;
        try {
            limit = StorageLimitProbe.probe(driver, name);
        } catch (IllegalStateException e) {
            limit = StorageLimitProbe.FALLBACK_BYTES; // no Vulkan loader or Metal runtime to ask
        }
        return new Device(handle, driver, name, limit);
    }

    public static boolean isVulkan(String driver) {
        return "vulkan".equals(driver);
    }

    public static boolean isMetal(String driver) {
        return "metal".equals(driver);
    }

    public static boolean isD3D12(String driver) {
        return "direct3d12".equals(driver);
    }

    public boolean isVulkan() {
        return isVulkan(driver);
    }

    public void destroy() {
        SDL_DestroyGPUDevice(handle);
        SDL_QuitSubSystem(SDL_INIT_VIDEO);
    }
}
