package com.pririto.angelica.mixins.interfaces;

import net.minecraft.client.renderer.texture.DynamicTexture;

/** Access to EntityRenderer's lightmap texture (implemented by the game's EntityRenderer). */
public interface EntityRendererAccessor {
    DynamicTexture getLightmapTexture();
}
