package com.pririto.angelica.glsm;

import static com.pririto.angelica.glsm.backend.BackendManager.RENDER_BACKEND;

/** Buffer objects and sync fences. */
public final class GLSMBuffers {
    private GLSMBuffers() {}

    public static long glFenceSync(int condition, int flags) { return RENDER_BACKEND.fenceSync(condition, flags); }
    public static int glClientWaitSync(long sync, int flags, long timeout) { return RENDER_BACKEND.clientWaitSync(sync, flags, timeout); }
    public static void glDeleteSync(long sync) { RENDER_BACKEND.deleteSync(sync); }
}
