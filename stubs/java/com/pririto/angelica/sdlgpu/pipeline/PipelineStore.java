// Stand-in for the mod's SDL GPU pipeline cache: graphics pipelines by 64-bit key.
package com.pririto.angelica.sdlgpu.pipeline;

import static org.lwjgl.sdl.SDLGPU.SDL_ReleaseGPUGraphicsPipeline;

import com.pririto.angelica.sdlgpu.device.Device;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.function.LongSupplier;

public final class PipelineStore {
    private final Device device;
    private final Long2LongOpenHashMap pipelines = new Long2LongOpenHashMap();

    public PipelineStore(Device device) {
        this.device = device;
    }

    /** The pipeline stored under {@code key}, built on a miss; 0 when building failed (not stored). */
    public long getOrBuild(long key, LongSupplier builder) {
        long pipeline = pipelines.get(key);
        if (pipeline == 0L && (pipeline = builder.getAsLong()) != 0L) pipelines.put(key, pipeline);
        return pipeline;
    }

    public void releaseAll() {
        for (long pipeline : pipelines.values()) SDL_ReleaseGPUGraphicsPipeline(device.handle, pipeline);
        pipelines.clear();
    }
}
