/*
 * Maps a texture target enum to the glGet parameter name that reports which texture is bound to
 * that target. It works as a static lookup on a class that cannot be instantiated.
 */
package com.pririto.angelica.glsm.texture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;

/** Texture target enums and the glGet names of their bindings. */
public final class TextureTargets {
    private TextureTargets() {}

    /** The GL_TEXTURE_BINDING_* query answering which texture is bound to {@code target}. */
    public static int bindingQuery(int target) {
        // Covers eleven bindable targets. Cube map face enums such as
        // GL_TEXTURE_CUBE_MAP_POSITIVE_X are not bind targets and fall through to the default, as
        // does 0.
        return switch (target) {
            case GL11.GL_TEXTURE_1D -> GL11.GL_TEXTURE_BINDING_1D;
            case GL11.GL_TEXTURE_2D -> GL11.GL_TEXTURE_BINDING_2D;
            case GL12.GL_TEXTURE_3D -> GL12.GL_TEXTURE_BINDING_3D;
            case GL31.GL_TEXTURE_RECTANGLE -> GL31.GL_TEXTURE_BINDING_RECTANGLE;
            case GL13.GL_TEXTURE_CUBE_MAP -> GL13.GL_TEXTURE_BINDING_CUBE_MAP;
            case GL30.GL_TEXTURE_1D_ARRAY -> GL30.GL_TEXTURE_BINDING_1D_ARRAY;
            case GL30.GL_TEXTURE_2D_ARRAY -> GL30.GL_TEXTURE_BINDING_2D_ARRAY;
            case GL31.GL_TEXTURE_BUFFER -> GL31.GL_TEXTURE_BINDING_BUFFER;
            case GL40.GL_TEXTURE_CUBE_MAP_ARRAY -> GL40.GL_TEXTURE_BINDING_CUBE_MAP_ARRAY;
            case GL32.GL_TEXTURE_2D_MULTISAMPLE -> GL32.GL_TEXTURE_BINDING_2D_MULTISAMPLE;
            case GL32.GL_TEXTURE_2D_MULTISAMPLE_ARRAY -> GL32.GL_TEXTURE_BINDING_2D_MULTISAMPLE_ARRAY;
            // Unknown values throw with the target printed in hex, so a bad target surfaces here
            // instead of reaching a glGet call.
            default -> throw new IllegalArgumentException("not a texture target: 0x" + Integer.toHexString(target));
        };
    }
}
