package com.pririto.angelica.glsm;

import static com.pririto.angelica.glsm.backend.BackendManager.RENDER_BACKEND;

/** The draw path: client arrays reach GL, depth peel and depth echo wrap the draw. */
public final class GLSMDraws {
    /** Every draw that reached the backend. */
    public static long drawCalls;

    private GLSMDraws() {}

    public static void glDrawArrays(int mode, int first, int count) {
        if (!preDraw()) return;
        try {
            RENDER_BACKEND.drawArrays(mode, first, count);
            drawCalls++;
            // An echoed draw runs a second time into the echo framebuffer with depth writes on.
            if (DepthEcho.begin()) {
                try {
                    RENDER_BACKEND.drawArrays(mode, first, count);
                    drawCalls++;
                } finally {
                    DepthEcho.end();
                }
            }
        } finally {
            DepthPeel.end();
        }
    }

    /**
     * Readies a draw; false when it must be skipped (a depth-echo replay or a depth-peel pass drops
     * it). When true, {@link DepthPeel#end()} must follow the draw.
     */
    static boolean preDraw() {
        if (DepthEcho.skipsDraw() || !DepthPeel.begin()) return false;
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.requireDrawState(ctx.lightingState.isEnabled());
        // Current normal, texcoord, colour and lightmap coordinate feed the draw where no array does.
        ctx.exitCapture.requireVertexDefaults(!ctx.vaos.isConventionalEnabled(1), !ctx.vaos.isConventionalEnabled(7),
            !ctx.vaos.isConventionalEnabled(2), !ctx.vaos.isConventionalEnabled(8));
        GLSMVertexInput.prepareClientArrays(ctx);
        return true;
    }
}
