/*
 * Checks screen capture readback and deferred texture deletion through the state manager on a real
 * GL context. The setup starts a state-manager context before every test, and the teardown flushes
 * pending deletes before closing it. Capture tests draw a two-colour scene, start asynchronous
 * reads with begin, force the GPU to finish, then poll and read pixels from the capture's native
 * memory. Lifetime tests delete textures, advance frames with onFrameEnd, and use raw GL queries
 * that bypass the shadow state to see when the driver really frees storage.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.ScreenCapture;
import com.pririto.angelica.glsm.texture.TextureInfoCache;
import com.pririto.angelica.testutil.GLTestContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

import static org.junit.jupiter.api.Assertions.*;

/** Screen capture and deferred texture deletion, on a real GL context. */
class CaptureAndTextureLifetimeTest {
    /**
     * Bytes R, G, B, A land little-endian with red in the low byte, so red's bytes FF 00 00 FF
     * read back as 0xFF0000FF.
     */
    private static final int GREEN = 0xFF00FF00, RED = 0xFF0000FF; // RGBA bytes read as a little-endian int
    private GLTestContext gl;

    @BeforeEach
    void start() {
        gl = GLTestContext.withStateManager();
        GLStateManager.splashComplete = true;
    }

    @AfterEach
    void stop() {
        GLSMTextureLifetime.flushDeferredTextureDeletes(); // names are per context; none may outlive it
        gl.close();
    }

    /** Red everywhere, green in the lower-left quarter of the 64x64 window. */
    private static void drawScene() {
        GLSMBlend.glClearColor(1, 0, 0, 1);
        GLSMFramebuffer.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GLSMEnable.glEnable(GL11.GL_SCISSOR_TEST);
        GLSMRasterizer.glScissor(0, 0, 32, 32);
        GLSMBlend.glClearColor(0, 1, 0, 1);
        GLSMFramebuffer.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GLSMEnable.glDisable(GL11.GL_SCISSOR_TEST);
    }

    private static int pixel(ScreenCapture capture, int x, int y) {
        // Rows are packed at 4 bytes per pixel, so (13, 13) in a 16-wide capture sits at byte 4 *
        // (13 * 16 + 13) = 884; row 0 is the bottom row, as GL reads it back.
        return MemoryUtil.memGetInt(capture.address() + 4L * (y * capture.width() + x));
    }

    @Test
    void screenCaptureReturnsTheDrawnPixels() {
        drawScene();
        final ScreenCapture capture = GLSMFramebuffer.createScreenCapture(16, 16);
        // The 64x64 source is read into a 16x16 capture, so (2, 2) falls in the green lower-left
        // quarter while (13, 13) and (2, 13) fall outside it; the tag 42 comes back from tag()
        // after poll.
        assertTrue(capture.begin(0, 64, 64, 42L));
        // Blocks until the queued read is done, so the following poll must succeed rather than
        // report the read still pending.
        GL11.glFinish();
        assertTrue(capture.poll());
        assertEquals(42L, capture.tag());
        assertEquals(GREEN, pixel(capture, 2, 2));
        assertEquals(RED, pixel(capture, 13, 13));
        assertEquals(RED, pixel(capture, 2, 13));
        capture.release();
        // The capture left the application's state alone.
        assertFalse(GL11.glIsEnabled(GL11.GL_SCISSOR_TEST));
        // A zero pack-buffer binding shows the capture unbound whatever buffer it read into.
        assertEquals(0, GL11.glGetInteger(GL30.GL_PIXEL_PACK_BUFFER_BINDING));
        capture.delete();
    }

    @Test
    void captureRingHoldsFiveAndHandsThemOutInOrder() {
        drawScene();
        final ScreenCapture capture = GLSMFramebuffer.createScreenCapture(8, 8);
        // Fills every slot of the ring; one more begin with tag 6 is refused while all of them are
        // pending.
        for (long tag = 1; tag <= ScreenCapture.RING; tag++) assertTrue(capture.begin(0, 64, 64, tag));
        assertFalse(capture.begin(0, 64, 64, 6L));
        GL11.glFinish();
        // Results come back in the order they were begun, and each release frees a slot, so after
        // the loop poll has nothing and a new begin is accepted.
        for (long tag = 1; tag <= ScreenCapture.RING; tag++) {
            assertTrue(capture.poll());
            assertEquals(tag, capture.tag());
            capture.release();
        }
        assertFalse(capture.poll());
        assertTrue(capture.begin(0, 64, 64, 7L));
        capture.delete();
    }

    private static int newTexture() {
        final int tex = GLSMTextures.glGenTextures();
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        // Null data still allocates 16x16 level-0 storage, which storageWidth later reads as 16;
        // the non-default NEAREST filter lets a later reset to default parameters be seen.
        GLSMTextures.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 16, 16, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null);
        GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return tex;
    }

    /** Level-0 width as the driver has it, read behind the state manager's back and put back. */
    private static int storageWidth(int tex) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        final int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        // Puts back the binding the state manager believes is current, so its shadow and the
        // driver stay in agreement.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, GLSMTextures.getBoundTextureForServerState());
        return width;
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) GLSMTextureLifetime.onFrameEnd();
    }

    @Test
    void deletedTextureIsFreedAfterThreeFramesAndARebindRescuesIt() {
        final int kept = newTexture(), gone = newTexture();
        GLSMTextures.glDeleteTextures(kept);
        GLSMTextures.glDeleteTextures(gone);
        // The cache entry goes at once, even though the GL name still holds storage.
        assertNull(TextureInfoCache.INSTANCE.getInfo(kept));
        // Two frames after the delete the storage is still there; the third frame frees it, giving
        // width 0 for both textures.
        frames(2);
        assertEquals(16, storageWidth(kept));
        frames(1);
        assertEquals(0, storageWidth(kept));
        assertEquals(0, storageWidth(gone));

        // Bound again under its old target: the name lives on with default parameters.
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, kept);
        // The driver's default min filter, not the NEAREST set earlier, shows the parameters were
        // reset.
        assertEquals(GL11.GL_NEAREST_MIPMAP_LINEAR, GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER));
        assertEquals(GL11.GL_TEXTURE_2D, TextureInfoCache.INSTANCE.getInfo(kept).getTarget());
        // Only the rebound name survives the flush; the other is released for good.
        GLSMTextureLifetime.flushDeferredTextureDeletes();
        assertTrue(GL11.glIsTexture(kept));
        assertFalse(GL11.glIsTexture(gone));
    }

    @Test
    void deferredTextureUnderAnotherTargetIsNotRescued() {
        final int tex = newTexture();
        GLSMTextures.glDeleteTextures(tex);
        // Binding a deferred name under a different target is refused: neither the shadow unit 0
        // binding nor the driver's array binding takes it, and the name stays in the deferred set.
        GLSMTextures.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, tex);
        assertEquals(0, GLSMTextures.getTextures().getTextureUnitBindings(0).getBinding());
        assertEquals(0, GL11.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY));
        assertEquals(1, GLSMTextureLifetime.deferredTexturesAwaitingRelease());
    }

    @Test
    void textureAttachedToAnotherFramebufferIsFreedOnlyAfterItsLastDetach() {
        final int tex = newTexture();
        final int fb = GLSMFramebuffer.glGenFramebuffers();
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fb);
        GLSMFramebuffer.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tex, 0);
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GLSMTextures.glDeleteTextures(tex);
        // Five frames are not enough while the texture is attached to a framebuffer that is not
        // bound.
        frames(5);
        assertEquals(16, storageWidth(tex));
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fb);
        GLSMFramebuffer.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, 0, 0);
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        // After the last detach the usual three frames free the storage.
        frames(3);
        assertEquals(0, storageWidth(tex));
    }
}
