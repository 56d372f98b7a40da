// Stand-in for the shader-pack pipeline's batched entity rendering: the blend class of a batch layer.
package net.coderbot.batchedentityrendering.impl;

public enum TransparencyType {
    OPAQUE,
    TRANSLUCENT
}
