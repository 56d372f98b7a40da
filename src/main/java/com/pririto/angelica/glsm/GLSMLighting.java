/*
 * Routes the lighting disable through the shared enable path and shadows the colour-material face
 * and mode, bumping the lighting generation when either one changes.
 */
package com.pririto.angelica.glsm;

import org.lwjgl.opengl.GL11;

/** Lighting enable and colour-material settings. */
public final class GLSMLighting {
    private GLSMLighting() {}

    public static void disableLighting() {
        GLSMEnable.glDisable(GL11.GL_LIGHTING);
    }

    public static void glColorMaterial(int face, int mode) {
        final GLContextState ctx = GLStateManager.ctx();
        // This is recorded before the caching check, so a redundant call still counts as written
        // for the exit capture.
        ctx.exitCapture.write(ExitStateCapture.COLOR_MATERIAL_SETTINGS);
        if (GLStateManager.isCachingEnabled() && ctx.colorMaterialFace.getValue() == face
                && ctx.colorMaterialParameter.getValue() == mode) return;
        GLStateManager.mod(ctx.colorMaterialFace).setValue(face);
        GLStateManager.mod(ctx.colorMaterialParameter).setValue(mode);
        ctx.lightingGeneration++;
    }
}
