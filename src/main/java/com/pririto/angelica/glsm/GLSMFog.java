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

    public static void disableFog() {
        GLSMEnable.glDisable(GL11.GL_FOG);
    }
}
