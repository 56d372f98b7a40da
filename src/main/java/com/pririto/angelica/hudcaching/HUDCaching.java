package com.pririto.angelica.hudcaching;

public final class HUDCaching {

    /** True while the HUD is being drawn into the cache rather than to the screen. */
    public static boolean renderingCacheOverride;

    private HUDCaching() {}
}
