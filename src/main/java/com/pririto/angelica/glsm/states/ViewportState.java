package com.pririto.angelica.glsm.states;

/** Viewport rectangle and depth range. */
public class ViewportState {
    public int x, y, width, height;
    public double depthRangeNear = 0.0, depthRangeFar = 1.0;
}
