// Stand-in for the mod's SDL GPU frame manager: one command buffer per frame, at most one
// open render pass on it, and tasks run once the submitted frame has finished on the GPU.
package com.pririto.angelica.sdlgpu.frame;

import static org.lwjgl.sdl.SDLGPU.*;

import com.pririto.angelica.sdlgpu.device.Device;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.sdl.SDL_GPUColorTargetInfo;
import org.lwjgl.sdl.SDL_GPUDepthStencilTargetInfo;

public final class FrameManager {

    public static final class FrameState {
        public boolean frameActive;
        /** The open render pass, 0 when none. */
        public long renderPass;
        /** Advances with every render pass begun. */
        public long renderPassGeneration;
        long commandBuffer;
    }

    private final Device device;
    private final FrameState frame = new FrameState();
    private final List<Runnable> afterFrame = new ArrayList<>();

    public FrameManager(Device device) {
        this.device = device;
    }

    public FrameState frame() {
        return frame;
    }

    /** Runs {@code task} after every frame, once the GPU is done with it. */
    public void afterFrame(Runnable task) {
        afterFrame.add(task);
    }

    public void beginFrame() {
        frame.commandBuffer = SDL_AcquireGPUCommandBuffer(device.handle);
        frame.frameActive = frame.commandBuffer != 0L;
    }

    /** Submits the frame and waits for the GPU. */
    public void endFrame() {
        if (!frame.frameActive) return;
        endRenderPassIfActive(frame, 0);
        SDL_SubmitGPUCommandBuffer(frame.commandBuffer);
        SDL_WaitForGPUIdle(device.handle);
        frame.frameActive = false;
        frame.commandBuffer = 0L;
        afterFrame.forEach(Runnable::run);
    }

    public long getCommandBuffer(FrameState f) {
        return f.commandBuffer;
    }

    /** Ends any open pass and begins one on the frame's command buffer. */
    public long beginRenderPass(SDL_GPUColorTargetInfo.Buffer color, SDL_GPUDepthStencilTargetInfo depthStencil) {
        endRenderPassIfActive(frame, 0);
        frame.renderPass = SDL_BeginGPURenderPass(frame.commandBuffer, color, depthStencil);
        frame.renderPassGeneration++;
        return frame.renderPass;
    }

    /** @param reason why the pass ends (the real manager counts these; unused here) */
    public void endRenderPassIfActive(FrameState f, int reason) {
        if (f.renderPass == 0L) return;
        SDL_EndGPURenderPass(f.renderPass);
        f.renderPass = 0L;
    }
}
