// Stand-in for the mod's SDL GPU resource manager: GL texture names mapped to SDL textures
// with their meta, write versions of tracked textures, copies, uploads, readbacks and (deferred) release.
package com.pririto.angelica.sdlgpu.resource;

import static org.lwjgl.sdl.SDLGPU.*;

import com.pririto.angelica.sdlgpu.device.Device;
import com.pririto.angelica.sdlgpu.frame.FrameManager;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.opengl.GL12;
import org.lwjgl.sdl.SDL_GPUTextureCreateInfo;
import org.lwjgl.sdl.SDL_GPUTextureLocation;
import org.lwjgl.sdl.SDL_GPUTextureRegion;
import org.lwjgl.sdl.SDL_GPUTextureTransferInfo;
import org.lwjgl.sdl.SDL_GPUTransferBufferCreateInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class ResourceManager {

    /** @param usage SDL texture usage bits */
    public record TextureMeta(int glTarget, int width, int height, int depth, int levels, int usage, int sdlFormat) {}

    private final Device device;
    private final FrameManager frames;
    private final Int2ObjectOpenHashMap<TextureMeta> metas = new Int2ObjectOpenHashMap<>();
    private final Int2LongOpenHashMap handles = new Int2LongOpenHashMap();
    private final Long2LongOpenHashMap writeVersions = new Long2LongOpenHashMap();
    private final LongArrayList pendingRelease = new LongArrayList();
    private long writeGeneration;
    private int nextTextureId = 1;
    private int liveTextures;

    public ResourceManager(Device device, FrameManager frames) {
        this.device = device;
        this.frames = frames;
        frames.afterFrame(() -> {
            pendingRelease.forEach(this::releaseTextureHandle);
            pendingRelease.clear();
        });
    }

    /** Creates a texture as glTexImage would and returns its GL name. */
    public int createTexture(TextureMeta meta) {
        long handle = create(meta, meta.sdlFormat(), meta.usage());
        if (handle == 0L) throw new IllegalStateException("SDL_CreateGPUTexture failed");
        metas.put(nextTextureId, meta);
        handles.put(nextTextureId, handle);
        return nextTextureId++;
    }

    public TextureMeta getTextureMeta(int glTexId) {
        return metas.get(glTexId);
    }

    public long getTextureHandle(int glTexId) {
        return handles.get(glTexId);
    }

    /** SDL textures alive now. */
    public int liveTextures() {
        return liveTextures;
    }

    public long textureWriteGeneration() {
        return writeGeneration;
    }

    public long textureWriteVersion(long handle) {
        return writeVersions.get(handle);
    }

    public void trackTextureWrites(long handle) {
        writeVersions.putIfAbsent(handle, writeGeneration);
    }

    public void stopTrackingTextureWrites(long handle) {
        writeVersions.remove(handle);
    }

    /** Creates a copy target the shaders read as a storage texture; 0 when the device cannot. */
    public long createStorageReadTexture(TextureMeta meta, int sdlFormat, int extraUsage) {
        int usage = SDL_GPU_TEXTUREUSAGE_GRAPHICS_STORAGE_READ | extraUsage;
        if (!SDL_GPUTextureSupportsFormat(device.handle, sdlFormat, type(meta), usage)) return 0L;
        return create(meta, sdlFormat, usage);
    }

    /** Records a copy pass of every level on the frame's command buffer; false without an active frame. */
    public boolean copyAllMips(long source, long target, int glTarget, int width, int height, int depth, int levels) {
        FrameManager.FrameState frame = frames.frame();
        if (!frame.frameActive) return false;
        frames.endRenderPassIfActive(frame, 1);
        long pass = SDL_BeginGPUCopyPass(frames.getCommandBuffer(frame));
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_GPUTextureLocation from = SDL_GPUTextureLocation.calloc(stack).texture(source);
            SDL_GPUTextureLocation to = SDL_GPUTextureLocation.calloc(stack).texture(target);
            for (int mip = 0; mip < Math.max(1, levels); mip++) {
                int d = glTarget == GL12.GL_TEXTURE_3D ? Math.max(1, depth >> mip) : depth;
                SDL_CopyGPUTextureToTexture(pass, from.mip_level(mip), to.mip_level(mip),
                    Math.max(1, width >> mip), Math.max(1, height >> mip), d, false);
            }
        }
        SDL_EndGPUCopyPass(pass);
        return true;
    }

    /** Uploads one level of a 2D texture, as glTexSubImage2D would. */
    public void upload(int glTexId, int level, ByteBuffer pixels) {
        TextureMeta meta = metas.get(glTexId);
        long handle = handles.get(glTexId);
        transfer(handle, level, Math.max(1, meta.width() >> level), Math.max(1, meta.height() >> level), pixels, pixels.remaining());
        writeGeneration++;
        writeVersions.computeIfPresent(handle, (k, v) -> writeGeneration);
    }

    /** Reads one level of a 2D texture back. */
    public ByteBuffer download(long handle, int level, int width, int height, int bytesPerTexel) {
        return transfer(handle, level, width, height, null, width * height * bytesPerTexel);
    }

    private ByteBuffer transfer(long handle, int level, int width, int height, ByteBuffer upload, int size) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long buffer = SDL_CreateGPUTransferBuffer(device.handle, SDL_GPUTransferBufferCreateInfo.calloc(stack)
                .usage(upload != null ? SDL_GPU_TRANSFERBUFFERUSAGE_UPLOAD : SDL_GPU_TRANSFERBUFFERUSAGE_DOWNLOAD).size(size));
            if (upload != null) {
                MemoryUtil.memCopy(upload, SDL_MapGPUTransferBuffer(device.handle, buffer, false, size));
                SDL_UnmapGPUTransferBuffer(device.handle, buffer);
            }
            long cmd = SDL_AcquireGPUCommandBuffer(device.handle);
            long pass = SDL_BeginGPUCopyPass(cmd);
            SDL_GPUTextureTransferInfo info = SDL_GPUTextureTransferInfo.calloc(stack).transfer_buffer(buffer);
            SDL_GPUTextureRegion region = SDL_GPUTextureRegion.calloc(stack).texture(handle).mip_level(level).w(width).h(height).d(1);
            if (upload != null) SDL_UploadToGPUTexture(pass, info, region, false);
            else SDL_DownloadFromGPUTexture(pass, region, info);
            SDL_EndGPUCopyPass(pass);
            SDL_SubmitGPUCommandBuffer(cmd);
            SDL_WaitForGPUIdle(device.handle);
            ByteBuffer out = null;
            if (upload == null) {
                out = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder()).put(SDL_MapGPUTransferBuffer(device.handle, buffer, false, size)).flip();
                SDL_UnmapGPUTransferBuffer(device.handle, buffer);
            }
            SDL_ReleaseGPUTransferBuffer(device.handle, buffer);
            return out;
        }
    }

    /** Released after the current frame has finished on the GPU. */
    public void releaseTextureDeferred(long handle) {
        pendingRelease.add(handle);
    }

    public void releaseTextureHandle(long handle) {
        SDL_ReleaseGPUTexture(device.handle, handle);
        liveTextures--;
    }

    private long create(TextureMeta meta, int sdlFormat, int usage) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long handle = SDL_CreateGPUTexture(device.handle, SDL_GPUTextureCreateInfo.calloc(stack).type(type(meta))
                .format(sdlFormat).usage(usage).width(meta.width()).height(meta.height())
                .layer_count_or_depth(Math.max(1, meta.depth())).num_levels(Math.max(1, meta.levels())));
            if (handle != 0L) liveTextures++;
            return handle;
        }
    }

    private static int type(TextureMeta meta) {
        return meta.glTarget() == GL12.GL_TEXTURE_3D ? SDL_GPU_TEXTURETYPE_3D : SDL_GPU_TEXTURETYPE_2D;
    }
}
