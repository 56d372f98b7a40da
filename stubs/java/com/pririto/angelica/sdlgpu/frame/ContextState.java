// Stand-in for the mod's per-context GL state mirror of the SDL GPU backend: the texture
// bound on each unit, the bound program, and what the moved-sampler copies and fullscreen passes read and write.
package com.pririto.angelica.sdlgpu.frame;

import com.pririto.angelica.sdlgpu.shader.ShaderManager;

public final class ContextState {
    public static final int TEXTURE_UNITS = 32;

    public ShaderManager.ProgramObject boundProgramObj;
    /** Program whose fragment uniforms were pushed last; -1 = must push again. */
    public int lastPushedProgramFs = -1;
    /** Pipeline, viewport and scissor of the open pass no longer match this state. */
    public boolean passStateDirty;

    public ShaderManager.ProgramObject lastPreparedMovedSamplerProgram;
    public long lastPreparedMovedSamplerPass = -1L;
    public int lastPreparedMovedSamplerUnitsGen;
    public long lastPreparedMovedSamplerWriteGen;
    public final int[] lastPreparedVertexMovedSamplerTextures = new int[TEXTURE_UNITS];
    public final int[] lastPreparedFragmentMovedSamplerTextures = new int[TEXTURE_UNITS];

    private final int[] boundTextures = new int[TEXTURE_UNITS];

    public int boundTexture(int unit) {
        return boundTextures[unit];
    }

    public void bindTexture(int unit, int glTexId) {
        boundTextures[unit] = glTexId;
    }
}
