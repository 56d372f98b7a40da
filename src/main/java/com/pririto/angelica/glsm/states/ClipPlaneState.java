/*
 * Converts user clip planes from object space to eye space when they are set, keeping eight planes
 * of four doubles that getEyePlane copies out.
 */
package com.pririto.angelica.glsm.states;

import java.nio.DoubleBuffer;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector4d;

/** User clip planes, kept in eye space as GL does (the plane times the inverse modelview). */
public class ClipPlaneState {
    private final double[][] eyePlanes = new double[8][4];
    private final Matrix4d inverse = new Matrix4d();
    private final Vector4d plane = new Vector4d();

    public void setPlane(int index, double a, double b, double c, double d, Matrix4f modelView) {
        inverse.set(modelView).invert();
        // mulTranspose by the inverse multiplies the plane, as a row vector, by the inverse
        // modelview. The inverse and plane objects are reused by every call, and an index outside
        // 0..7 throws.
        plane.set(a, b, c, d).mulTranspose(inverse);
        double[] p = eyePlanes[index];
        p[0] = plane.x;
        p[1] = plane.y;
        p[2] = plane.z;
        p[3] = plane.w;
    }

    public void getEyePlane(int index, DoubleBuffer out) {
        int pos = out.position();
        for (int i = 0; i < 4; i++) out.put(pos + i, eyePlanes[index][i]);
    }
}
