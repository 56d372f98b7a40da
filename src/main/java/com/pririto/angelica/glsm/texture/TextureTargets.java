package com.pririto.angelica.glsm.texture;

/** Texture target enums and the glGet names of their bindings. */
public final class TextureTargets {
    private TextureTargets() {}

    /** The GL_TEXTURE_BINDING_* query answering which texture is bound to {@code target}. */
    public static int bindingQuery(int target) {
        return switch (target) {
            case 0x0DE0 -> 0x8068; // 1D
            case 0x0DE1 -> 0x8069; // 2D
            case 0x806F -> 0x806A; // 3D
            case 0x84F5 -> 0x84F6; // RECTANGLE
            case 0x8513 -> 0x8514; // CUBE_MAP
            case 0x8C18 -> 0x8C1C; // 1D_ARRAY
            case 0x8C1A -> 0x8C1D; // 2D_ARRAY
            case 0x8C2A -> 0x8C2C; // BUFFER
            case 0x9009 -> 0x900A; // CUBE_MAP_ARRAY
            case 0x9100 -> 0x9104; // 2D_MULTISAMPLE
            case 0x9102 -> 0x9105; // 2D_MULTISAMPLE_ARRAY
            default -> throw new IllegalArgumentException("not a texture target: 0x" + Integer.toHexString(target));
        };
    }
}
