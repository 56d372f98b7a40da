package com.pririto.angelica.utils;

import net.minecraft.util.ResourceLocation;

public final class WorkaroundUtils {
    /** A plain white texture, bound where a draw needs GL_TEXTURE_2D on without changing its colour. */
    public static final ResourceLocation GL_TEXTURE_2D_WORKAROUND = new ResourceLocation("angelica", "textures/white.png");

    private WorkaroundUtils() {}
}
