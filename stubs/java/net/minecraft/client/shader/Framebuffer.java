// Stand-in for the game's Framebuffer: a colour texture and a depth-stencil buffer the world is
// drawn into, then copied to the window.
package net.minecraft.client.shader;

import com.pririto.angelica.glsm.GLSMFramebuffer;
import com.pririto.angelica.glsm.GLSMRasterizer;
import com.pririto.angelica.glsm.GLSMTextures;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class Framebuffer implements net.coderbot.iris.rendertarget.IRenderTargetExt {
    /** The shader pack's extension: depth in a texture, its version bumped each time it is made. */
    private int depthVersion;
    /** textureWidth, textureHeight, framebufferWidth, framebufferHeight */
    public int field_147622_a, field_147620_b, field_147621_c, field_147618_d;
    /** useDepth */
    public boolean field_147619_e;
    /** framebufferObject, framebufferTexture, depthBuffer */
    public int field_147616_f = -1, field_147617_g = -1, field_147624_h = -1;

    public Framebuffer(int width, int height, boolean useDepth) {
        field_147619_e = useDepth;
        func_147613_a(width, height);
    }

    /** createBindFramebuffer */
    public void func_147613_a(int width, int height) {
        // Unlike the game's, this makes the objects even where framebuffers are unsupported, and
        // runs no completeness check or first clear.
        func_147608_a();
        field_147622_a = field_147621_c = width;
        field_147620_b = field_147618_d = height;
        field_147616_f = GLSMFramebuffer.glGenFramebuffers();
        field_147617_g = GLSMTextures.glGenTextures();
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, field_147617_g);
        GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GLSMTextures.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
            (java.nio.ByteBuffer) null);
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, field_147616_f);
        GLSMFramebuffer.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, field_147617_g, 0);
        if (field_147619_e) {
            // The shader pack's mixin makes the depth-stencil buffer a texture, made through the mod's state manager.
            field_147624_h = GLSMTextures.glGenTextures();
            depthVersion++;
            GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, field_147624_h);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GLSMTextures.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH24_STENCIL8, width, height, 0, GL30.GL_DEPTH_STENCIL,
                GL30.GL_UNSIGNED_INT_24_8, null);
            GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            GLSMFramebuffer.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, field_147624_h, 0);
        }
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** deleteFramebuffer */
    public void func_147608_a() {
        if (field_147624_h > -1) GLSMTextures.glDeleteTextures(field_147624_h);
        if (field_147617_g > -1) GLSMTextures.glDeleteTextures(field_147617_g);
        if (field_147616_f > -1) GLSMFramebuffer.glDeleteFramebuffers(field_147616_f);
        field_147616_f = field_147617_g = field_147624_h = -1;
    }

    /** bindFramebuffer */
    public void func_147610_a(boolean setViewport) {
        // translucency-layer hook: while a layer is open, binds of the game's framebuffer go to the layer.
        if (this == net.minecraft.client.Minecraft.func_71410_x().func_147110_a()
            && com.pririto.angelica.rendering.translucency.TranslucencyLayers.INSTANCE.redirectsMainBind()) {
            com.pririto.angelica.rendering.translucency.TranslucencyLayers.INSTANCE.bindOpenLayer();
        } else {
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, field_147616_f);
        }
        if (setViewport) GLSMRasterizer.glViewport(0, 0, field_147621_c, field_147618_d);
    }

    /** unbindFramebuffer */
    public void func_147609_e() {
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** framebufferRender: copies the colour to the window's framebuffer */
    public void func_147615_c(int width, int height) {
        // This stub copies by a scaling blit with nearest filtering; the game's framebufferRender
        // instead draws the colour texture as a quad over the window.
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, field_147616_f);
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GLSMFramebuffer.glBlitFramebuffer(0, 0, field_147621_c, field_147618_d, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT,
            GL11.GL_NEAREST);
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    @Override
    public int iris$getDepthBufferVersion() {
        return depthVersion;
    }

    @Override
    public int iris$getDepthTextureId() {
        return field_147624_h;
    }
}
