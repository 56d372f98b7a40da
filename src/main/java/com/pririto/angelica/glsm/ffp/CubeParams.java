package com.pririto.angelica.glsm.ffp;

/** One model cube drawn by instanced cube rendering: its box in model units and its texture offset. */
public record CubeParams(float x0, float y0, float z0, float x1, float y1, float z1, int u, int v) {
}
