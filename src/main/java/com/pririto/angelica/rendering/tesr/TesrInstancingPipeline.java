package com.pririto.angelica.rendering.tesr;

import com.pririto.angelica.glsm.ffp.Instancing;

/**
 * Pipeline hooks the TESR instancing renderer uses around its instanced draws.
 */
public interface TesrInstancingPipeline {
    /**
     * Re-binds the program of the current pass.
     */
    void rebindCurrentPass();

    /** Whether an instanced shader variant exists for the given instancing format. */
    boolean hasInstancedVariant(Instancing instancing);

    /**
     * Binds the instanced shader variant for the given instancing format.
     */
    void bindInstancedVariant(Instancing instancing);
}
