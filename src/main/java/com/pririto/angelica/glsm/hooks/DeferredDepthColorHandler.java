package com.pririto.angelica.glsm.hooks;

/** Holds the depth and colour masks while an override owns them. */
public interface DeferredDepthColorHandler {
    boolean isDepthColorLocked();

    boolean isOverrideHeld();

    void deferColorMask(boolean red, boolean green, boolean blue, boolean alpha);
}
