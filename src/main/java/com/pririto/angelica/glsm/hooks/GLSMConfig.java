package com.pririto.angelica.glsm.hooks;

/** Switches of the GL state manager set by the renderer's passes. */
public final class GLSMConfig {
    public static boolean depthPeel;
    public static boolean layerBlending;
    public static boolean hudCacheOverride;

    private GLSMConfig() {}
}
