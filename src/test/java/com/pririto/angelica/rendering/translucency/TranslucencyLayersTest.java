package com.pririto.angelica.rendering.translucency;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pririto.angelica.glsm.GLSMBlend;
import com.pririto.angelica.glsm.GLSMDepthStencilAlpha;
import com.pririto.angelica.glsm.GLSMEnable;
import com.pririto.angelica.glsm.GLSMFramebuffer;
import com.pririto.angelica.glsm.GLSMTextures;
import com.pririto.angelica.testutil.GLReads;
import com.pririto.angelica.testutil.GLTestContext;

import net.coderbot.iris.gl.framebuffer.GlFramebuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

class TranslucencyLayersTest {
    static final int SIZE = 64;

    /** A size x size target with a colour and a depth-stencil texture, made through the state manager. */
    static final class Target implements TranslucencyLayers.MainTarget {
        final GlFramebuffer fb = new GlFramebuffer();
        final int depth = texture(GL30.GL_DEPTH24_STENCIL8, GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8);

        Target() {
            fb.addColorAttachment(0, texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE));
            fb.addDepthAttachment(depth);
            fb.drawBuffers(new int[] { 0 });
        }

        private static int texture(int internal, int format, int type) {
            final int t = GLSMTextures.glGenTextures();
            GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, t);
            GLSMTextures.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, SIZE, SIZE, 0, format, type, null);
            GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            return t;
        }

        public int framebuffer() { return fb.getId(); }
        public int depthTexture() { return depth; }
        public int width() { return SIZE; }
        public int height() { return SIZE; }
        public int depthVersion() { return 1; }
    }

    /** A quad over x0..x1 (NDC) at NDC depth z, drawn straight to GL with identity matrices. */
    static void quad(float x0, float x1, float z, float r, float g, float b, float a) {
        GL11.glColor4f(r, g, b, a);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(x0, -1, z);
        GL11.glVertex3f(x1, -1, z);
        GL11.glVertex3f(x1, 1, z);
        GL11.glVertex3f(x0, 1, z);
        GL11.glEnd();
    }

    /**
     * A nearer block-entity layer drawn before a farther terrain layer still composites over it, both over the
     * opaque scene; where the scene drew in front of the layers afterwards, they stay hidden.
     */
    @Test
    void layersCompositeByDepthOverTheScene() {
        try (GLTestContext gl = GLTestContext.withStateManager()) {
            final Target main = new Target();
            final TranslucencyLayers layers = new TranslucencyLayers(main);
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.framebuffer());
            GLSMBlend.glClearColor(0, 0, 0, 1);
            GLSMFramebuffer.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GLSMDepthStencilAlpha.enableDepthTest();
            GLSMDepthStencilAlpha.glDepthFunc(GL11.GL_LEQUAL);
            quad(-1, 1, 0.5F, 0, 1, 0, 1);

            layers.beginFrame(true);
            GLSMEnable.glEnable(GL11.GL_BLEND);
            GLSMBlend.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            assertTrue(layers.beginIfActive(TranslucentLayer.BLOCK_ENTITIES));
            quad(-1, 1, -0.2F, 0, 0, 1, 0.5F);
            layers.end();
            layers.begin(TranslucentLayer.TERRAIN);
            quad(-1, 1, 0.2F, 1, 0, 0, 0.5F);
            layers.end();
            GLSMEnable.glDisable(GL11.GL_BLEND);
            assertEquals(main.framebuffer(), GLSMFramebuffer.getDrawFramebuffer());
            // The scene draws in front of both layers on the left half.
            quad(-1, 0, -0.6F, 1, 1, 0, 1);

            layers.composite();
            assertArrayEquals(new int[] { 255, 255, 0 }, GLReads.rgb(main.framebuffer(), 16, 32));
            // red over green, then blue over that: (0.25, 0.25, 0.5)
            GLReads.assertRgb(new int[] { 64, 64, 128 }, GLReads.rgb(main.framebuffer(), 48, 32));
            assertEquals(0.4F, GLReads.depth(main.framebuffer(), 48, 32), 0.01F, "the nearest layer depth is written back");
        }
    }
}
