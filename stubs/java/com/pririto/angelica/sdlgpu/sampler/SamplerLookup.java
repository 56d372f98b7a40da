// Stand-in for the mod's SDL GPU sampler lookup: texture units feeding a program's moved samplers.
package com.pririto.angelica.sdlgpu.sampler;

import com.pririto.angelica.sdlgpu.shader.ShaderManager;

final class SamplerLookup {
    private SamplerLookup() {}

    static int[] movedSamplerUnits(ShaderManager.ProgramObject program, boolean fragmentStage) {
        return fragmentStage ? program.fragmentMovedSamplerUnits : program.vertexMovedSamplerUnits;
    }
}
