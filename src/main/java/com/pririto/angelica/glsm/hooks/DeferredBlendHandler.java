package com.pririto.angelica.glsm.hooks;

/** Holds blend state while an override owns it; vanilla requests are deferred to it. */
public interface DeferredBlendHandler {
    boolean isBlendLocked();

    boolean isOverrideHeld();

    void deferBlendModeToggle(boolean enabled);

    void deferBlendFunc(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha);
}
