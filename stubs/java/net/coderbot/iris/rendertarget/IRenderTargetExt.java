// Stand-in for the shader pack's extension of the game's Framebuffer (a depth texture in place of the
// depth renderbuffer, with a version bumped each time it is recreated).
package net.coderbot.iris.rendertarget;

public interface IRenderTargetExt {
    int iris$getDepthBufferVersion();

    int iris$getDepthTextureId();
}
