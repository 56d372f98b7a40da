package com.pririto.angelica.glsm.backend;

/** Holds the render backend chosen at start; every GLSM category issues its driver calls through it. */
public final class BackendManager {
    /** Null until {@link #init()} runs on the thread owning the GL context. */
    public static RenderBackend RENDER_BACKEND;

    private BackendManager() {}

    /** Chooses the backend once a GL context is current: the OpenGL one over LWJGL. */
    public static void init() {
        if (RENDER_BACKEND == null) RENDER_BACKEND = new GLRenderBackend();
    }
}
