package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.hooks.BatchStateGuard;
import com.pririto.angelica.glsm.stacks.ColorMaskStack;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Re-draws visibly blending geometry that does not write depth into a separate
 * framebuffer with depth writes forced on, and handles replays of such draws.
 */
public final class DepthEcho {

    private static int framebuffer;
    private static int source;
    private static boolean echoed;

    private static boolean tracking;
    private static boolean hit;
    private static int immediate;

    private static boolean replaying;
    private static boolean replayDepthWrite;

    private DepthEcho() {}

    public static void arm(int framebuffer, int source) {
        DepthEcho.framebuffer = framebuffer;
        DepthEcho.source = source;
    }

    public static void disarm() {
        framebuffer = 0;
        tracking = false;
        hit = false;
        // Ending the replay here also restores a depth mask that a replay left forced on.
        endReplay();
    }

    public static boolean armed() {
        return framebuffer != 0;
    }

    /** Starts recording whether an echo was deferred; only tracks while armed. */
    public static void beginTracking() {
        // Tracking never starts while disarmed, so hit stays false.
        tracking = framebuffer != 0;
        hit = false;
    }

    /** Stops tracking and returns whether an echo was deferred since it began. */
    public static boolean endTracking() {
        tracking = false;
        final boolean was = hit;
        hit = false;
        return was;
    }

    /** Immediate regions nest; echoes inside them are never deferred. */
    public static void beginImmediate() {
        immediate++;
    }

    public static void endImmediate() {
        immediate--;
    }

    public static void beginReplay() {
        replaying = true;
    }

    public static void endReplay() {
        replaying = false;
        restoreReplayDepthMask();
    }

    public static boolean replaying() {
        return replaying;
    }

    /** Returns and clears whether an echo happened since the last call. */
    public static boolean takeEchoed() {
        final boolean was = echoed;
        echoed = false;
        return was;
    }

    /** Whether a call can be skipped during a replay; never while a display list records. */
    public static boolean skipsCall() {
        return replaySkips() && !DisplayListManager.isRecording();
    }

    /**
     * Whether a draw can be skipped during a replay. A kept draw with depth
     * writes off gets them forced on until the next begin or endReplay.
     */
    public static boolean skipsDraw() {
        if (!replaying) {
            return false;
        }
        if (replaySkips()) {
            return true;
        }
        if (!GLSMDepthStencilAlpha.getDepthState().isEnabled()) {
            BackendManager.RENDER_BACKEND.depthMask(true);
            replayDepthWrite = true;
        }
        return false;
    }

    private static boolean replaySkips() {
        // A replay keeps only visibly blending draws aimed at the echo framebuffer; all others are
        // skipped.
        return replaying && (!blendsVisibly() || GLSMFramebuffer.getDrawFramebuffer() != framebuffer);
    }

    /** Whether the coverage discard applies to the current draw. */
    public static boolean discardsCoverage() {
        return replaying || echoes();
    }

    /**
     * Whether the draw echoes now, with the echo framebuffer bound and depth
     * writes on. A false return may still mean the echo was deferred.
     */
    public static boolean begin() {
        // A replay draw whose depth writes were forced on by skipsDraw restores the mask here and
        // is not echoed a second time.
        if (replayDepthWrite) {
            restoreReplayDepthMask();
            return false;
        }
        if (!echoes()) {
            return false;
        }
        // Set before the deferral check, so takeEchoed reports deferred echoes too.
        echoed = true;

        // Inside tracking, outside immediate regions and unsuspended batches, the echo is only
        // recorded as deferred; hit tells endTracking's caller to replay it later.
        if (tracking && immediate == 0 && !BatchStateGuard.isSuspended()) {
            hit = true;
            return false;
        }

        BackendManager.RENDER_BACKEND.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
        BackendManager.RENDER_BACKEND.depthMask(true);
        return true;
    }

    /**
     * Only valid after begin returned true; depth writes go back off because an echoed draw had
     * them disabled.
     */
    public static void end() {
        BackendManager.RENDER_BACKEND.depthMask(false);
        BackendManager.RENDER_BACKEND.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, source);
    }

    private static void restoreReplayDepthMask() {
        if (!replayDepthWrite) {
            return;
        }
        replayDepthWrite = false;
        BackendManager.RENDER_BACKEND.depthMask(GLSMDepthStencilAlpha.getDepthState().isEnabled());
    }

    private static boolean echoes() {
        // Armed, depth writes off, visibly blending, and drawing into the source framebuffer;
        // draws that already write depth need no echo.
        return framebuffer != 0
            && !GLSMDepthStencilAlpha.getDepthState().isEnabled()
            && blendsVisibly()
            && GLSMFramebuffer.getDrawFramebuffer() == source;
    }

    private static boolean blendsVisibly() {
        if (!GLSMDepthStencilAlpha.getDepthTest().isEnabled() || !GLSMBlend.getBlendMode().isEnabled()) {
            return false;
        }
        // Depth-equal draws are left alone.
        if (GLSMDepthStencilAlpha.getDepthState().getFunc() == GL11.GL_EQUAL) {
            return false;
        }
        final ColorMaskStack mask = GLSMBlend.getColorMask();
        // With every colour channel masked the draw changes nothing visible and is not echoed.
        return mask.red || mask.green || mask.blue || mask.alpha;
    }
}
