package com.pririto.angelica.glsm.hooks;

/** Holds the alpha test while an override owns it. */
public interface DeferredAlphaHandler {
    boolean isOverrideHeld();

    boolean isAlphaTestLocked();
}
