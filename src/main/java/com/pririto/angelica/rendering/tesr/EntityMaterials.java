package com.pririto.angelica.rendering.tesr;

import com.pririto.angelica.api.tesr.TesrMaterial;

/** Materials of the entity draws the mod batches itself. */
final class EntityMaterials {
    /** The enchantment glint: streamed, added onto the surface it lies on. */
    static final TesrMaterial ITEM_GLINT = TesrMaterial.builder().additive().depthEqual().stream().build();

    private EntityMaterials() {}
}
