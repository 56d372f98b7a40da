// Stand-in for jvmdowngrader's java.lang.Math stub: Math.clamp of Java 21 on Java 17.
package xyz.wagyourtail.jvmdg.j21.stub.java_base;

public final class J_L_Math {
    private J_L_Math() {
    }

    public static float clamp(float value, float min, float max) {
        if (!(min <= max)) {
            throw new IllegalArgumentException(min + " > " + max);
        }
        return Math.min(max, Math.max(value, min));
    }
}
