// Stand-in for the mod's SDL GPU shader manager (outside the slice): a program's link state and the texture
// units of its moved samplers, set through sampler uniforms as glUniform1i would.
package com.pririto.angelica.sdlgpu.shader;

import java.util.Arrays;

public final class ShaderManager {
    private ShaderManager() {}

    public static final class ProgramObject {
        public boolean linked;
        public boolean hasReadMovedSamplers;
        /** Advances whenever a sampler uniform changes its unit. */
        public int samplerUnitsGeneration;
        public int[] vertexMovedSamplerUnits = new int[0];
        public int[] fragmentMovedSamplerUnits = new int[0];

        /** Points sampler uniform {@code name} of one stage at texture {@code unit}. */
        public void setSamplerUnit(String name, boolean fragmentStage, int unit) {
            samplerUnitsGeneration++;
            if (!SamplerOverflow.isMoved(name)) return;
            int[] units = fragmentStage ? fragmentMovedSamplerUnits : vertexMovedSamplerUnits;
            units = Arrays.copyOf(units, units.length + 1);
            units[units.length - 1] = unit;
            if (fragmentStage) fragmentMovedSamplerUnits = units;
            else vertexMovedSamplerUnits = units;
            hasReadMovedSamplers = true;
        }
    }
}
