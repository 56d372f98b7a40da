// Stand-in for the GL state manager's fixed-function emulation: on the compatibility-profile GL
// backend the driver draws fixed-function state itself, so the emulation never starts and there is
// no instance.
package com.pririto.angelica.glsm.ffp;

public final class ShaderManager {

    private static ShaderManager instance;
    private int programs;

    private ShaderManager() {}

    /** The running emulation, or null when fixed-function state is drawn by the driver. */
    public static ShaderManager getInstance() {
        return instance;
    }

    public String getDebugInfo() {
        return "FFP programs: " + programs;
    }
}
