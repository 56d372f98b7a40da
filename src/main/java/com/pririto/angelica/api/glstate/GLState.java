package com.pririto.angelica.api.glstate;

import com.pririto.angelica.glsm.GLSMFog;

import java.nio.FloatBuffer;

import org.joml.Vector3d;

/** Read-only view of the tracked GL state for other mods. */
public final class GLState {
    private GLState() {}

    /** Writes the fog colour's red, green and blue at the buffer's position onward; the position stays. */
    public static void getFogColor(FloatBuffer out) {
        final FloatBuffer color = GLSMFog.getFogState().getFogColorBuffer();
        for (int i = 0; i < 3; i++) out.put(out.position() + i, color.get(i));
    }

    public static Vector3d getFogColor(Vector3d out) {
        final FloatBuffer color = GLSMFog.getFogState().getFogColorBuffer();
        return out.set(color.get(0), color.get(1), color.get(2));
    }
}
