package com.pririto.angelica.glsm.states;

/** Viewport rectangle and depth range. */
public class ViewportState {
    public int x, y, width, height;
    public double depthRangeNear = 0.0, depthRangeFar = 1.0;

    public void set(ViewportState o) {
        x = o.x;
        y = o.y;
        width = o.width;
        height = o.height;
        depthRangeNear = o.depthRangeNear;
        depthRangeFar = o.depthRangeFar;
    }

    public boolean sameAs(ViewportState o) {
        return x == o.x && y == o.y && width == o.width && height == o.height
                && depthRangeNear == o.depthRangeNear && depthRangeFar == o.depthRangeFar;
    }
}
