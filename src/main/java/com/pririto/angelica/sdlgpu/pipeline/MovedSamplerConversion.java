/*
 * Copies a source texture into every mip level of a target texture by drawing one fullscreen
 * fragment pass per level, using a nearest-filtering sampler. Graphics pipelines are cached in the
 * PipelineStore, one per target format. pipelineFor stores the format in buildFormat before
 * passing the shared builder to the store, because createPipeline reads the format from that field
 * instead of taking an argument. Because convert binds its own pipeline, viewport, scissor and
 * uniforms, it marks the context's cached state stale when it finishes.
 */
package com.pririto.angelica.sdlgpu.pipeline;

import static org.lwjgl.sdl.SDLGPU.SDL_GPU_COMPAREOP_ALWAYS;
import static org.lwjgl.sdl.SDLGPU.SDL_GPU_LOADOP_DONT_CARE;
import static org.lwjgl.sdl.SDLGPU.SDL_GPU_STOREOP_STORE;

import com.pririto.angelica.sdlgpu.frame.ContextState;
import com.pririto.angelica.sdlgpu.frame.FrameManager;

import java.nio.ByteBuffer;
import java.util.function.LongSupplier;

import me.eigenraven.lwjgl3ify.api.Lwjgl3Aware;

import org.lwjgl.sdl.SDLGPU;
import org.lwjgl.sdl.SDL_GPUColorTargetDescription;
import org.lwjgl.sdl.SDL_GPUColorTargetInfo;
import org.lwjgl.sdl.SDL_GPUDepthStencilState;
import org.lwjgl.sdl.SDL_GPUTextureSamplerBinding;
import org.lwjgl.system.MemoryStack;

@Lwjgl3Aware
public final class MovedSamplerConversion {
    private static final String FRAGMENT_SOURCE =
            "angelica:sdlgpu/moved_sampler_convert.fsh";
    /**
     * Mixed with the target format to form the cache key, so each target format maps to its own
     * pipeline entry.
     */
    private static final long KEY_SEED = 7640891576956012808L;

    private final FrameManager frameManager;
    private final PipelineStore pipelineStore;
    private final FullscreenPass fullscreen;
    private final FullscreenPass.Fragment fragment;

    private int buildFormat;
    /**
     * Created once and reused; it depends on buildFormat being set just before each getOrBuild
     * call.
     */
    private final LongSupplier builder = this::createPipeline;

    public MovedSamplerConversion(FrameManager frameManager, PipelineStore pipelineStore, FullscreenPass fullscreen) {
        this.frameManager = frameManager;
        this.pipelineStore = pipelineStore;
        this.fullscreen = fullscreen;
        this.fragment = fullscreen.fragment(FRAGMENT_SOURCE, 16);
    }

    public boolean convert(ContextState state, long source, long target, int targetFormat,
                           int width, int height, int levels) {
        FrameManager.FrameState frame = frameManager.frame();
        // Returns false without drawing when no frame is active, or when the pipeline or sampler
        // is unavailable.
        if (!frame.frameActive) return false;
        long pipeline = pipelineFor(targetFormat);
        long sampler = fullscreen.getNearestSampler();
        if (pipeline == 0L || sampler == 0L) return false;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_GPUColorTargetInfo.Buffer color = SDL_GPUColorTargetInfo.calloc(1, stack);
            SDL_GPUTextureSamplerBinding.Buffer samplerBinding =
                    SDL_GPUTextureSamplerBinding.calloc(1, stack);
            samplerBinding.get(0).texture(source).sampler(sampler);
            // Fragment uniform block carrying the mip level being converted
            ByteBuffer levelData = stack.calloc(16);

            // A level count of zero or less still converts level 0.
            int levelCount = Math.max(1, levels);
            for (int mip = 0; mip < levelCount; mip++) {
                // Each level halves the size, clamped to 1: width 100 at mip 3 gives 12, and 1000
                // at mip 10 gives 0, which becomes 1.
                int w = Math.max(1, width >> mip);
                int h = Math.max(1, height >> mip);
                // The level's old contents are not loaded, and the drawn result is stored.
                color.get(0).texture(target).mip_level(mip)
                        .load_op(SDL_GPU_LOADOP_DONT_CARE).store_op(SDL_GPU_STOREOP_STORE);

                long pass = frameManager.beginRenderPass(color, null);
                SDLGPU.SDL_BindGPUGraphicsPipeline(pass, pipeline);
                FullscreenPass.setViewport(pass, state, w, h, 0.0F);
                FullscreenPass.setScissor(pass, state, 0, 0, w, h);
                SDLGPU.SDL_BindGPUFragmentSamplers(pass, 0, samplerBinding);
                // The same buffer is reused, with the current mip index rewritten at offset 0
                // before each push.
                levelData.putInt(0, mip);
                SDLGPU.SDL_PushGPUFragmentUniformData(
                        frameManager.getCommandBuffer(frame), 0, levelData);
                SDLGPU.SDL_DrawGPUPrimitives(pass, 3, 1, 0, 0);
                // Each level needs its own color target, so the pass is ended before the next
                // level begins.
                frameManager.endRenderPassIfActive(frame, 2);
            }
        }
        // Resetting lastPushedProgramFs forces later draws to push their program state again.
        FullscreenPass.markStateClobbered(state);
        state.lastPushedProgramFs = -1;
        return true;
    }

    private long pipelineFor(int targetFormat) {
        // A missing fragment shader yields 0, so convert returns false.
        if (fragment.shader() == 0L) return 0L;
        buildFormat = targetFormat;
        return pipelineStore.getOrBuild(Hashing.fmix64(KEY_SEED, targetFormat), builder);
    }

    private long createPipeline() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_GPUColorTargetDescription.Buffer colorDesc =
                    SDL_GPUColorTargetDescription.calloc(1, stack);
            // With blending off, converted texels overwrite the target instead of mixing with it.
            colorDesc.get(0).format(buildFormat).blend_state().enable_blend(false);
            SDL_GPUDepthStencilState depthStencil = SDL_GPUDepthStencilState.calloc(stack)
                    .compare_op(SDL_GPU_COMPAREOP_ALWAYS);
            return fullscreen.createPipeline(pipelineStore, stack,
                    fragment.shader(), colorDesc, 1, depthStencil, 0, "MovedSamplerConversion");
        }
    }
}
