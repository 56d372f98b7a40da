/*
 * Tracks the sampler name on each texture unit and the highest unit holding a nonzero sampler, so
 * callers can stop scanning there.
 */
package com.pririto.angelica.glsm.states;

/** Sampler object bound on each texture unit. */
public final class SamplerUnitArray {
    private final int[] samplers;
    private int highest = -1;

    public SamplerUnitArray(int units) {
        samplers = new int[units];
    }

    /**
     * Units outside the array read as 0, meaning no sampler.
     */
    public int get(int unit) {
        return unit >= 0 && unit < samplers.length ? samplers[unit] : 0;
    }

    public void set(int unit, int sampler) {
        samplers[unit] = sampler;
        // Binding can only raise highest. Unbinding walks it down past empty units: with samplers
        // on units 1 and 4, clearing 4 leaves highest at 1, and -1 means none. Out-of-range units
        // throw here.
        if (sampler != 0) highest = Math.max(highest, unit);
        else while (highest >= 0 && samplers[highest] == 0) highest--;
    }

    public int getHighestBoundUnit() {
        return highest;
    }
}
