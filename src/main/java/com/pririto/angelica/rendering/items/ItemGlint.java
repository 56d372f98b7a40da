package com.pririto.angelica.rendering.items;

import com.pririto.angelica.glsm.GLSMQueries;

import org.lwjgl.opengl.GL11;

/** The enchantment glint of items. */
public final class ItemGlint {

    private ItemGlint() {}

    /** Whether the stencil marks the glint leaves can be cleared again: the draw target has a stencil buffer. */
    public static boolean canResetStencil() {
        return GLSMQueries.glGetInteger(GL11.GL_STENCIL_BITS) > 0;
    }
}
