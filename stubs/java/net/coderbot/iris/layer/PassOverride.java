// Stand-in for the shader pack's per-draw program override (compared by identity).
package net.coderbot.iris.layer;

public enum PassOverride {
    ENTITIES,
    BLOCK_ENTITIES
}
