/*
 * Pairs a name with a transparency type; both are fixed at construction, and toString returns the
 * name, so a layer prints as its name.
 */
package com.pririto.angelica.compat.mojang;

import net.coderbot.batchedentityrendering.impl.TransparencyType;

/** A named batch layer and how its geometry blends. */
public class RenderLayer {
    private final String name;
    private final TransparencyType transparencyType;

    public RenderLayer(String name, TransparencyType transparencyType) {
        this.name = name;
        this.transparencyType = transparencyType;
    }

    public TransparencyType getTransparencyType() {
        return transparencyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
