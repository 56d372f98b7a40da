/*
 * Copies a framebuffer's color image into per-slot pack buffers so the pixels can be read back
 * later. start scales the source into the slot's own texture-backed framebuffer, then queues a
 * read of it into the slot's pack buffer. A slot's texture, framebuffer and pack buffer are
 * created together on its first start. deleteSlot clears all three, so the next start recreates
 * them. After a start, map returns a read-only address into that buffer and unmap releases it.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.ScreenCapture;
import com.pririto.angelica.glsm.hooks.BatchStateGuard;
import com.pririto.angelica.glsm.states.PixelStoreState;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/**
 * GL-backend {@link ScreenCapture}: per-slot backing texture + FBO (the blit
 * destination) + PBO, all allocated lazily on first use.
 * <p>
 * Every GL call below goes through the GLSM facades so tracked state stays
 * coherent. The blit-and-read work runs with the batch suspended via
 * {@link BatchStateGuard#suspend()} and resumed afterwards.
 */
public final class GLScreenCapture extends ScreenCapture {
    /**
     * Indexed by slot, with 0 meaning not created; start checks only framebuffers[slot], so the
     * three arrays are filled and cleared together.
     */
    private final int[] textures = new int[RING];
    private final int[] framebuffers = new int[RING];
    private final int[] buffers = new int[RING];

    public GLScreenCapture(int width, int height) { super(width, height); }

    @Override
    protected boolean start(int slot, int srcFramebuffer, int srcWidth, int srcHeight) {
        // The read and draw framebuffers, pack buffer and scissor state are captured before any
        // change so the finally block can put them back even if a call throws.
        final int width = width();
        final int height = height();
        final int previousRead = GLSMFramebuffer.getReadFramebuffer();
        final int previousDraw = GLSMFramebuffer.getDrawFramebuffer();
        final int previousPack = GLStateManager.ctx().boundPixelPackBuffer;
        final boolean scissor = GLSMRasterizer.getScissorTest().isEnabled();

        BatchStateGuard.suspend();
        try {
            // create leaves its new framebuffer bound for drawing and its pack buffer bound; the
            // restores in the finally block undo both.
            if (framebuffers[slot] == 0) create(slot);

            // Scissor would clip the blit; it is re-enabled in the finally block.
            if (scissor) GLSMEnable.glDisable(GL11.GL_SCISSOR_TEST);

            GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, srcFramebuffer);
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffers[slot]);
            // Stretches the source to the capture size with linear filtering; for example, a
            // 1920x1080 source into a 960x540 slot halves each axis.
            GLSMFramebuffer.glBlitFramebuffer(0, 0, srcWidth, srcHeight, 0, 0, width, height,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);

            GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffers[slot]);
            GLSMBuffers.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffers[slot]);
            // Default pack state keeps rows tightly packed, so the image fits the width x height x
            // 4 buffer allocated in create.
            GLSMTextures.forcePixelPackState(PixelStoreState.DEFAULT);
            // With a pack buffer bound, the final 0L is a byte offset into it, so the read is
            // queued into the slot's buffer instead of copied to client memory.
            GLSMFramebuffer.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
            return true;
        } finally {
            GLSMTextures.restorePixelPackState(PixelStoreState.DEFAULT);
            GLSMBuffers.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, previousPack);
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            if (scissor) GLSMEnable.glEnable(GL11.GL_SCISSOR_TEST);
            BatchStateGuard.resume();
        }
    }

    private void create(int slot) {
        // The 2D binding is rebound in the finally block so creating the texture leaves the
        // caller's bound texture unchanged.
        final int previousTexture = GLSMTextures.getBoundTextureForServerState();
        final int texture;
        try {
            texture = GLSMTextures.glGenTextures();
            GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // A single level with nearest filtering makes the texture complete without mipmaps.
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            GLSMTextures.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width(), height(), 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null);
        } finally {
            GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
        }
        textures[slot] = texture;

        framebuffers[slot] = GLSMFramebuffer.glGenFramebuffers();
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffers[slot]);
        GLSMFramebuffer.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, texture, 0);

        buffers[slot] = GLSMBuffers.glGenBuffers();
        GLSMBuffers.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffers[slot]);
        // Four bytes per RGBA8 pixel, computed in long so large sizes cannot overflow int;
        // 1920x1080 needs 8,294,400 bytes.
        GLSMBuffers.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, (long) width() * height() * 4L, GL15.GL_STREAM_READ);
    }

    @Override
    protected long map(int slot) {
        final int previousPack = GLStateManager.ctx().boundPixelPackBuffer;
        GLSMBuffers.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffers[slot]);
        try {
            // The mapping belongs to the buffer object, so rebinding the previous pack buffer
            // afterwards leaves the returned address valid until unmap.
            return GLSMBuffers.glMapBufferRangeAddress(
                    GL21.GL_PIXEL_PACK_BUFFER, 0, (long) width() * height() * 4L, GL30.GL_MAP_READ_BIT);
        } finally {
            GLSMBuffers.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, previousPack);
        }
    }

    @Override
    protected void unmap(int slot) {
        final int previousPack = GLStateManager.ctx().boundPixelPackBuffer;
        // Unmapping acts on whatever buffer is bound to the target, hence the temporary rebind.
        GLSMBuffers.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffers[slot]);
        GLSMBuffers.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
        GLSMBuffers.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, previousPack);
    }

    @Override
    protected void deleteSlot(int slot) {
        // Zero names are skipped, and every entry is reset so a later start for this slot creates
        // fresh resources.
        if (buffers[slot] != 0) GLSMBuffers.glDeleteBuffers(buffers[slot]);
        if (framebuffers[slot] != 0) GLSMFramebuffer.glDeleteFramebuffers(framebuffers[slot]);
        if (textures[slot] != 0) GLSMTextures.glDeleteTextures(textures[slot]);
        buffers[slot] = 0;
        framebuffers[slot] = 0;
        textures[slot] = 0;
    }
}
