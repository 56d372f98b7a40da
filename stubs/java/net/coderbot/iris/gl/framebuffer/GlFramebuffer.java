// Stand-in for the shader pack's framebuffer object wrapper: attachments, draw/read buffers, binding.
package net.coderbot.iris.gl.framebuffer;

import com.pririto.angelica.glsm.GLSMFramebuffer;
import com.pririto.angelica.glsm.texture.DepthBufferFormat;
import com.pririto.angelica.glsm.texture.TextureInfo;
import com.pririto.angelica.glsm.texture.TextureInfoCache;

import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class GlFramebuffer {
    private final int id = GLSMFramebuffer.glGenFramebuffers();

    /** Attaches a depth texture; one with stencil goes to the depth-stencil attachment. */
    public void addDepthAttachment(int texture) {
        final TextureInfo info = TextureInfoCache.INSTANCE.getInfo(texture);
        final boolean stencil = info != null && DepthBufferFormat.fromGlEnumOrDefault(info.getInternalFormat()).isCombinedStencil();
        attach(stencil ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT, texture);
    }

    public void addColorAttachment(int index, int texture) {
        attach(GL30.GL_COLOR_ATTACHMENT0 + index, texture);
    }

    private void attach(int attachment, int texture) {
        final int previous = GLSMFramebuffer.getDrawFramebuffer();
        bind();
        GLSMFramebuffer.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, attachment, GL11.GL_TEXTURE_2D, texture, 0);
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous);
    }

    /** Selects colour attachments by index; leaves the framebuffer bound. */
    public void drawBuffers(int[] indices) {
        // No check against the driver's limits on draw buffers or colour attachments here, unlike
        // the shader pack's class, which rejects indices beyond them.
        final IntBuffer buffers = BufferUtils.createIntBuffer(indices.length);
        for (int index : indices) buffers.put(GL30.GL_COLOR_ATTACHMENT0 + index);
        bind();
        GLSMFramebuffer.glDrawBuffers(buffers.flip());
    }

    public void noDrawBuffers() {
        bind();
        GLSMFramebuffer.glDrawBuffers(GL11.GL_NONE);
    }

    public void readBuffer(int index) {
        bind();
        GLSMFramebuffer.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0 + index);
    }

    public void bind() {
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, id);
    }

    public int getId() {
        return id;
    }

    public void destroy() {
        GLSMFramebuffer.glDeleteFramebuffers(id);
    }
}
