package com.pririto.angelica.rendering.translucency;

/** The translucent passes drawn into layers of their own; the order fixes mask bits and texture units (at most 31). */
public enum TranslucentLayer {
    TERRAIN,
    BLOCK_ENTITIES,
    ENTITIES
}
