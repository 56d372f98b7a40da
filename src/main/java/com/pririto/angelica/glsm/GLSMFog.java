/*
 * Gives access to the current context's fog parameter stack and GL_FOG enable stack. The fog
 * setters only update that shadow, after invalidating any open exit capture, and disabling fog
 * goes through the shared enable path.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.stacks.BooleanStateStack;
import com.pririto.angelica.glsm.stacks.FogStateStack;

import org.lwjgl.opengl.GL11;

/** Fog enable and parameters. */
public final class GLSMFog {
    private GLSMFog() {}

    public static FogStateStack getFogState() {
        return GLStateManager.ctx().fogState;
    }

    /** The GL_FOG enable. */
    public static BooleanStateStack getFogMode() {
        return GLStateManager.ctx().fogMode;
    }

    public static void glFogi(int pname, int param) {
        // Integer parameters such as GL_FOG_MODE are widened to float and stored by the same path.
        glFogf(pname, param);
    }

    /** Tracked only; the fixed-function sync hands fog to the context before a draw. */
    public static void glFogf(int pname, float param) {
        GLStateManager.rejectExitCapture();
        // mod() saves the stack's old value for an open attrib frame before the parameter is
        // overwritten.
        GLStateManager.mod(getFogState()).setParameter(pname, param);
    }

    public static void fogColor(float r, float g, float b, float a) {
        GLStateManager.rejectExitCapture();
        GLStateManager.mod(getFogState()).setColor(r, g, b, a);
    }

    public static void disableFog() {
        GLSMEnable.glDisable(GL11.GL_FOG);
    }
}
