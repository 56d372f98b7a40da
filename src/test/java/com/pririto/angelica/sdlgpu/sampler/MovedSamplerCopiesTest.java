/*
 * Tests the copies made for samplers that a program moved out of its sampler slots. The first test
 * checks the result of SdlGpuExample.run: converted mip values, which sampler moved, and that a
 * draw reads a distinct copy that is later freed. The second test builds the device, frame,
 * resource and pipeline objects by hand and binds a texture to a moved-sampler unit. It then calls
 * prepare inside frames to see a copy created, refilled after each upload, and released after idle
 * releaseUnused calls.
 */
package com.pririto.angelica.sdlgpu.sampler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.pririto.angelica.sdlgpu.SdlGpuExample;
import com.pririto.angelica.sdlgpu.device.Device;
import com.pririto.angelica.sdlgpu.frame.ContextState;
import com.pririto.angelica.sdlgpu.frame.FrameManager;
import com.pririto.angelica.sdlgpu.pipeline.FullscreenPass;
import com.pririto.angelica.sdlgpu.pipeline.MovedSamplerConversion;
import com.pririto.angelica.sdlgpu.pipeline.PipelineStore;
import com.pririto.angelica.sdlgpu.resource.ResourceManager;
import com.pririto.angelica.sdlgpu.shader.SamplerOverflow;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.sdl.SDLGPU;

class MovedSamplerCopiesTest {

    @Test
    void mipsConvertAndAMovedSamplerProgramReadsTheCopy() {
        var r = SdlGpuExample.run();
        for (int l = 0; l < r.levels().length; l++) {
            for (int i = 0; i < r.levels()[l].length; i++) {
                // Each converted value must equal the source byte read as unsigned and divided by
                // 255, within 1e-3. For example, byte 255 must give 1.0 and byte 128 about 0.502.
                assertEquals(Byte.toUnsignedInt(r.levels()[l][i]) / 255.0F, r.converted()[l][i], 1e-3F, "level " + l + " value " + i);
            }
        }
        assertEquals(List.of("noisetex"), r.moved());
        assertEquals(List.of(), r.movedWithinBudget());
        assertNotEquals(0L, r.copy());
        assertNotEquals(r.source(), r.copy());
        assertArrayEquals(r.levels()[0], r.drawn());
        // Freeing the copy leaves exactly one live texture fewer than while it existed.
        assertEquals(r.texturesWithCopy() - 1, r.texturesAfterFree());
    }

    @Test
    void copiesFollowSourceWritesAndAgeOut() {
        Device device = Device.create("vulkan");
        var frames = new FrameManager(device);
        var resources = new ResourceManager(device, frames);
        var pipelines = new PipelineStore(device);
        var fullscreen = new FullscreenPass(device);
        var copies = new MovedSamplerCopies(device, frames, resources, new MovedSamplerConversion(frames, pipelines, fullscreen));
        try {
            int tex = resources.createTexture(new ResourceManager.TextureMeta(GL11.GL_TEXTURE_2D, 1, 1, 1, 1,
                SDLGPU.SDL_GPU_TEXTUREUSAGE_SAMPLER, SDLGPU.SDL_GPU_TEXTUREFORMAT_R8G8B8A8_UNORM));
            long source = resources.getTextureHandle(tex);
            var state = new ContextState();
            // The program has one more sampler than SamplerOverflow.SAMPLER_SLOTS, so
            // fragmentMovedSamplerUnits has at least the entry bound here.
            state.boundProgramObj = SdlGpuExample.program(SamplerOverflow.SAMPLER_SLOTS + 1);
            state.bindTexture(state.boundProgramObj.fragmentMovedSamplerUnits[0], tex);
            // A read-through texture without a copy reads as 0, never as the source.
            assertEquals(0L, copies.textureFor(source, tex));
            long copy = 0L;
            // The first pass records the copy handle. The second pass uploads a different byte and
            // must get the same handle holding the new value.
            for (byte value : new byte[] {7, 99}) {
                resources.upload(tex, 0, ByteBuffer.allocateDirect(4).put(new byte[] {value, value, value, value}).flip());
                frames.beginFrame();
                copies.prepare(state, frames.frame(), true);
                frames.endFrame();
                if (copy == 0L) copy = copies.textureFor(source, tex);
                // The same copy is refilled after the source changed.
                assertEquals(copy, copies.textureFor(source, tex));
                // Only the first byte of the 1x1 RGBA download is compared, since all four were
                // uploaded with the same value.
                assertEquals(value, resources.download(copy, 0, 1, 1, 4).get(0));
            }
            int live = resources.liveTextures();
            // Nine releaseUnused calls with no prepare in between age the copy out. The live count
            // is checked only after one more frame has begun and ended.
            for (int i = 0; i < 9; i++) copies.releaseUnused();
            frames.beginFrame();
            frames.endFrame();
            assertEquals(live - 1, resources.liveTextures());
            assertEquals(0L, copies.textureFor(source, tex));
        } finally {
            // Release runs from the copies down to the device that created everything else.
            copies.releaseAll();
            pipelines.releaseAll();
            fullscreen.release();
            device.destroy();
        }
    }
}
