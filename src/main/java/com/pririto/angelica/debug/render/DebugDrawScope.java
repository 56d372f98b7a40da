package com.pririto.angelica.debug.render;

import com.pririto.angelica.glsm.GLSMAttribStack;
import com.pririto.angelica.glsm.GLSMBlend;
import com.pririto.angelica.glsm.GLSMBuffers;
import com.pririto.angelica.glsm.GLSMDepthStencilAlpha;
import com.pririto.angelica.glsm.GLSMPrograms;
import com.pririto.angelica.glsm.GLSMRasterizer;
import com.pririto.angelica.glsm.GLSMTextures;
import com.pririto.angelica.glsm.GLSMVertexInput;
import com.pririto.angelica.glsm.StateSet;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;

// Saves the GL state a debug draw touches, sets up the state it needs, and puts everything back in end().
// beginWorld() and beginHud() differ only in depth testing; the rest is shared in common().
public final class DebugDrawScope {
    /**
     * Whatever capture() pushes is exactly what end() restores, so state set in beginWorld(),
     * beginHud() or common() outside this set leaks after end().
     */
    private static final StateSet SET = StateSet.forMask(GL11.GL_LINE_BIT | GL11.GL_POLYGON_BIT | GL11.GL_DEPTH_BUFFER_BIT
        | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_TEXTURE_BIT | GL11.GL_SCISSOR_BIT);

    private int depth;
    private int program, vao, vbo;

    public void beginWorld() {
        capture();
        GLSMDepthStencilAlpha.enableDepthTest();
        GLSMDepthStencilAlpha.glDepthFunc(GL11.GL_LEQUAL);
        GLSMRasterizer.glFrontFace(GL11.GL_CCW);
        GLSMRasterizer.glCullFace(GL11.GL_BACK);
        common();
    }

    public void beginHud() {
        capture();
        // HUD overlays draw on top of everything.
        GLSMDepthStencilAlpha.disableDepthTest();
        common();
    }

    // Pushes the attribute state and remembers the bound program, VAO and VBO, which the push does not cover.
    private void capture() {
        // The returned depth lets end() pop back to this exact level even if the draw in between
        // pushed more.
        depth = GLSMAttribStack.pushState(SET);
        program = GLSMPrograms.getActiveProgram();
        vao = GLSMVertexInput.getBoundVAO();
        vbo = GLSMBuffers.getBoundVBO();
    }

    /**
     * Bindings are restored before the pop; calling end() without a matching begin pops to a stale
     * depth.
     */
    public void end() {
        GLSMPrograms.glUseProgram(program);
        GLSMVertexInput.glBindVertexArray(vao);
        GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GLSMAttribStack.popStateTo(depth);
    }

    // State shared by both passes: no depth writes, alpha blending, no culling or scissor, filled polygons.
    private static void common() {
        GLSMDepthStencilAlpha.glDepthMask(false);
        GLSMBlend.enableBlend();
        // Source alpha and one-minus-source-alpha for color; alpha channel keeps the source alpha
        // unchanged (1, 0).
        GLSMBlend.tryBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        GLSMRasterizer.disableCull();
        GLSMRasterizer.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
        GLSMRasterizer.disableScissorTest();
        GLSMBlend.glColorMask(true, true, true, true);
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0);
        GLSMRasterizer.glLineWidth(1.0f);
    }
}
