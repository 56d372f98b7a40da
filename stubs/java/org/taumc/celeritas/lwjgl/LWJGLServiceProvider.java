// Stand-in for celeritas' LWJGLServiceProvider: the LWJGL calls the chunk code makes, delegated to LWJGL 3.
package org.taumc.celeritas.lwjgl;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

public final class LWJGLServiceProvider {
    public static final LWJGLServiceProvider LWJGL = new LWJGLServiceProvider();

    public int glGenTextures() {
        return GL11.glGenTextures();
    }

    public void glDeleteTextures(int texture) {
        GL11.glDeleteTextures(texture);
    }

    public void glPixelStorei(int pname, int param) {
        GL11.glPixelStorei(pname, param);
    }

    public void glTexParameteri(int target, int pname, int param) {
        GL11.glTexParameteri(target, pname, param);
    }

    public void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, ByteBuffer pixels) {
        GL11.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
    }

    public void memPutInt(long ptr, int value) {
        MemoryUtil.memPutInt(ptr, value);
    }

    public void memPutShort(long ptr, short value) {
        MemoryUtil.memPutShort(ptr, value);
    }
}
