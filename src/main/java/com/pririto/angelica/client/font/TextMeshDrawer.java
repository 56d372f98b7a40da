/*
 * Draws a text mesh's quad commands in one of two ways. A mesh resident in the retained store is
 * drawn from the shared buffer at its region; otherwise its vertices are uploaded to a lazily
 * created stream buffer and drawn from quad zero. drawFrom saves the program, VAO, array buffer,
 * active unit, unit-0 texture and blend state, then sets alpha blending and draws each command by
 * layer. Afterwards it restores everything it saved. One VAO serves all calls, and its attribute
 * pointers are rebuilt only when the source buffer changes.
 */
package com.pririto.angelica.client.font;

import com.pririto.angelica.debug.render.DebugProgram;
import com.pririto.angelica.debug.render.DebugPrograms;
import com.pririto.angelica.glsm.GLSMBlend;
import com.pririto.angelica.glsm.GLSMBuffers;
import com.pririto.angelica.glsm.GLSMMatrices;
import com.pririto.angelica.glsm.GLSMPrograms;
import com.pririto.angelica.glsm.GLSMTextures;
import com.pririto.angelica.glsm.GLSMVertexInput;
import com.pririto.angelica.glsm.GLStateManager;
import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.states.BlendState;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;

/**
 * Draws text meshes with the textured debug program (glyph quads) and the plain one (rectangles,
 * texture 0), from the shared retained buffer when the mesh is resident there, else from a stream
 * buffer; GL state it touches is put back afterwards.
 */
public final class TextMeshDrawer {

    /**
     * Each vertex is 24 bytes: position xyz at 0, uv at 12 and RGBA bytes at 20, matching what
     * BatchingFontRenderer writes.
     */
    private static final int STRIDE = 24;
    /**
     * Scratch matrix that each drawFrom call overwrites.
     */
    private static final Matrix4f MVP = new Matrix4f();
    /**
     * Both are 0 until first use, then created once and kept.
     */
    private static int vao, stream;
    /** The buffer the VAO's attributes point into. */
    private static int pointedAt;

    private TextMeshDrawer() {}

    /**
     * Clearing pointedAt makes the next drawFrom re-point the VAO's attributes.
     */
    static void forget(int buffer) {
        if (pointedAt == buffer) pointedAt = 0;
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Called once per frame, after the frame's rendering.
        if (event.phase == TickEvent.Phase.END) RetainedTextStore.endFrame();
    }

    static void draw(TextMesh mesh) {
        if (mesh.quadCount == 0) return;
        // When ensure returns true the mesh is resident, and regionStart is its first quad in the
        // shared buffer.
        if (RetainedTextStore.ensure(mesh)) {
            drawFrom(RetainedTextStore.buffer(), mesh.regionStart, mesh);
        } else {
            drawInline(mesh);
        }
    }

    static void drawInline(TextMesh mesh) {
        // Saved because binding the stream buffer for the upload changes the array-buffer binding,
        // which is put back right after.
        final int previous = GLStateManager.ctx().boundVBO;
        if (stream == 0) stream = GLSMBuffers.glGenBuffers();
        final ByteBuffer vertices = mesh.vertices;
        // Uploads only the used bytes; for example, 3 quads give a limit of 3 × 144 = 432.
        vertices.position(0).limit(mesh.quadCount * BatchingFontRenderer.QUAD_BYTES);
        GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, stream);
        GLSMBuffers.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STREAM_DRAW);
        GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
        // clear resets position and limit so the mesh can be written from the start again.
        vertices.clear();
        drawFrom(stream, 0, mesh);
    }

    static void bindTexture(int texture) {
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0);
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    private static void drawFrom(int buffer, int firstQuad, TextMesh mesh) {
        final int program = GLSMPrograms.getActiveProgram(), previousVao = GLSMVertexInput.getBoundVAO();
        final int previousVbo = GLStateManager.ctx().boundVBO, unit = GLSMTextures.getActiveTextureUnit();
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0);
        // Read after switching to unit 0, so the texture restored later is the one on unit 0.
        final int texture = GLSMTextures.getBoundTextureForServerState();
        final boolean blend = GLSMBlend.getBlendMode().isEnabled();
        final BlendState func = GLSMBlend.getBlendState();
        final int srcRgb = func.getSrcRgb(), dstRgb = func.getDstRgb(), srcAlpha = func.getSrcAlpha(), dstAlpha = func.getDstAlpha();
        // Projection times modelview, taken once per call and uploaded whenever the program
        // switches.
        MVP.set(GLSMMatrices.getProjectionMatrix()).mul(GLSMMatrices.getModelViewMatrix());
        if (vao == 0) vao = GLSMVertexInput.glGenVertexArrays();
        GLSMVertexInput.glBindVertexArray(vao);
        if (pointedAt != buffer) {
            GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
            GLSMVertexInput.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, STRIDE, 0L);
            // Colour is four unsigned bytes normalized to 0..1; the uv attribute follows at offset
            // 12.
            GLSMVertexInput.glVertexAttribPointer(1, 4, GL11.GL_UNSIGNED_BYTE, true, STRIDE, 20L);
            GLSMVertexInput.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, STRIDE, 12L);
            for (int i = 0; i < 3; i++) GLSMVertexInput.glEnableVertexAttribArray(i);
            pointedAt = buffer;
        }
        GLSMBlend.enableBlend();
        // Colour blends by source alpha, while the alpha channel takes the source alpha unchanged.
        GLSMBlend.tryBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        DebugProgram bound = null;
        // Rectangles first, then shadows, then glyphs.
        for (int layer = 0; layer < 3; layer++) {
            for (int c = 0; c < mesh.commands; c++) {
                // Each layer scans every command, so one mesh is walked three times.
                if (mesh.commandLayer[c] != layer) continue;
                final int tex = mesh.commandTexture[c];
                final DebugProgram wanted = tex == 0 ? DebugPrograms.color() : DebugPrograms.textured();
                // The program is switched only when a command needs the other one, rectangles
                // (texture 0) or glyphs.
                if (wanted != bound) {
                    wanted.use();
                    wanted.mvp(MVP);
                    bound = wanted;
                }
                if (tex != 0) GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, tex);
                // Six vertices per quad; for a region starting at quad 10 and a command at quad 2
                // with 5 quads, drawing starts at vertex 72 with 30 vertices.
                BackendManager.RENDER_BACKEND.drawArrays(GL11.GL_TRIANGLES, (firstQuad + mesh.commandStart[c]) * 6, mesh.commandCount[c] * 6);
            }
        }
        GLSMBlend.tryBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        if (!blend) GLSMBlend.disableBlend();
        // The texture is restored while unit 0 is still active, before the saved unit is
        // reselected.
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GLSMPrograms.glUseProgram(program);
        GLSMVertexInput.glBindVertexArray(previousVao);
        GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousVbo);
    }
}
