package com.pririto.angelica.glsm.states;

/** Polygon modes, culled face, front face and polygon offset (GL defaults). */
public class PolygonState {
    protected int frontMode = 0x1B02, backMode = 0x1B02, cullFaceMode = 0x0405, frontFace = 0x0901;
    protected float offsetFactor, offsetUnits, offsetClamp;

    public int getFrontMode() { return frontMode; }
    public int getBackMode() { return backMode; }
    public int getCullFaceMode() { return cullFaceMode; }
    public int getFrontFace() { return frontFace; }
    public float getOffsetFactor() { return offsetFactor; }
    public float getOffsetUnits() { return offsetUnits; }
    public float getOffsetClamp() { return offsetClamp; }
}
