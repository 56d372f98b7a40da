// Stand-in for the game's AbstractTexture: a GL texture name made on first use.
package net.minecraft.client.renderer.texture;

import com.pririto.angelica.glsm.GLSMTextures;
import org.lwjgl.opengl.GL11;

public abstract class AbstractTexture implements ITextureObject {
    /** glTextureId */
    protected int field_110553_a = -1;

    @Override
    public int func_110552_b() {
        if (field_110553_a == -1) field_110553_a = GLSMTextures.glGenTextures();
        return field_110553_a;
    }

    /** Uploads ARGB pixels to this texture (the game's TextureUtil.uploadTexture). */
    protected void upload(int[] argb, int width, int height) {
        // Unlike the game's TextureUtil, which uploads the ARGB ints as BGRA in row chunks through
        // glTexSubImage2D, this stub repacks them as RGBA bytes and sends one glTexImage2D.
        java.nio.ByteBuffer buf = org.lwjgl.BufferUtils.createByteBuffer(argb.length * 4);
        for (int p : argb) buf.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
        buf.flip();
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, func_110552_b());
        GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GLSMTextures.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
    }
}
