/*
 * Holds the viewport x, y, width and height plus the depth range for GL_VIEWPORT_BIT as six
 * doubles. Load restores the box through setViewPort and assigns both depth-range values directly.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;
import com.pririto.angelica.glsm.states.ViewportState;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;

/** Viewport and depth range (GL_VIEWPORT_BIT). */
public final class ViewPortStateStack extends ViewportState implements CowStateStack<ViewportState> {
    private final CowDepths depths;

    public ViewPortStateStack(GLContextState ctx) {
        depths = new CowDepths(ctx, this, 6, GL11.GL_VIEWPORT_BIT, 0x100, -1);
    }

    public void setViewPort(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void get(IntBuffer out) {
        // Writes four ints at the buffer's position with absolute puts, so the position does not
        // move; fewer than four free elements throws.
        int p = out.position();
        out.put(p, x).put(p + 1, y).put(p + 2, width).put(p + 3, height);
    }

    public void get(int[] out) {
        out[0] = x; out[1] = y; out[2] = width; out[3] = height;
    }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        o[0] = x; o[1] = y; o[2] = width; o[3] = height; o[4] = depthRangeNear; o[5] = depthRangeFar;
    }

    @Override
    public void load(double[] i) {
        setViewPort((int) i[0], (int) i[1], (int) i[2], (int) i[3]);
        // The depth range is copied back as doubles, with no cast.
        depthRangeNear = i[4];
        depthRangeFar = i[5];
    }
}
