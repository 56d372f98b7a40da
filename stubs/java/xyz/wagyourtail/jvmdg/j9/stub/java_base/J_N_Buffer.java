// Stand-in for jvmdowngrader's java.nio.Buffer stub: the covariant Buffer methods of Java 9+.
package xyz.wagyourtail.jvmdg.j9.stub.java_base;

import java.nio.Buffer;

public final class J_N_Buffer {
    private J_N_Buffer() {
    }

    public static Buffer position(Buffer buffer, int position) {
        return buffer.position(position);
    }

    public static Buffer clear(Buffer buffer) {
        return buffer.clear();
    }
}
