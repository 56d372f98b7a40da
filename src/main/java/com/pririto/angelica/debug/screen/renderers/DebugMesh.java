package com.pririto.angelica.debug.screen.renderers;

import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormat;
import com.pririto.angelica.debug.render.DebugGeometry;
import com.pririto.angelica.debug.render.DebugProgram;
import com.pririto.angelica.debug.render.DebugPrograms;
import com.pririto.angelica.debug.render.NativeScratch;
import com.pririto.angelica.glsm.GLSMBuffers;
import com.pririto.angelica.glsm.GLSMDraws;
import com.pririto.angelica.glsm.GLSMRasterizer;
import com.pririto.angelica.glsm.GLSMVertexInput;
import com.pririto.angelica.glsm.states.ViewportState;
import com.pririto.angelica.glsm.streaming.LineQuads;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

import static org.lwjgl.opengl.GL11.GL_LINES;
import static org.lwjgl.opengl.GL11.GL_QUADS;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_DYNAMIC_DRAW;

/**
 * The GPU buffers for one capture: a plain buffer with the fills and thin lines, and a buffer with the wide lines
 * expanded to triangles.
 *
 * <p>{@link #prepare} rebases the capture onto the camera with double-precision CPU differences, so captures far from
 * the world origin keep their precision.
 */
final class DebugMesh {

    private static final VertexFormat WIDE = LineQuads.quadFormat(DebugMeshData.PLAIN);
    private static final int WIDE_STRIDE = WIDE.getVertexSize();
    private static final DebugMeshData.LineWidth[] WIDTHS = DebugMeshData.LineWidth.values();

    private int plainVao;
    private int plainVbo;
    private int wideVao;
    private int wideVbo;

    /** First vertex and vertex count of each line bucket, in the wide buffer if {@code wide} is set, else the plain one. */
    private final int[] lineFirst = new int[DebugMeshData.BUCKET_COUNT];
    private final int[] lineCount = new int[DebugMeshData.BUCKET_COUNT];
    private final boolean[] wide = new boolean[DebugMeshData.BUCKET_COUNT];
    private int fillCount;
    private int anchorX;
    private int anchorY;
    private int anchorZ;

    private final Matrix4f mvp = new Matrix4f();

    final DebugLabels labels = new DebugLabels();

    /**
     * Uploads the fills and thin lines to the plain buffer, and the wide lines, expanded to six vertices per segment,
     * to the wide buffer.
     */
    void upload(DebugMeshData data, NativeScratch scratch) {
        anchorX = data.anchorX();
        anchorY = data.anchorY();
        anchorZ = data.anchorZ();
        labels.copyFrom(data.labels);

        int plainBytes = data.fillBytes();
        int wideVertices = 0;
        fillCount = data.fillVertexCount();
        for (int b = 0; b < DebugMeshData.BUCKET_COUNT; b++) {
            final int n = data.lineVertexCount(b);
            // Bucket index modulo WIDTH_COUNT gives the width; buckets at WIDTH_COUNT and above
            // belong to the on-top pass.
            final boolean isWide = WIDTHS[b % DebugMeshData.WIDTH_COUNT].pixels > 1.0F;
            wide[b] = isWide;
            if (n == 0) {
                lineFirst[b] = 0;
                lineCount[b] = 0;
            } else if (isWide) {
                // Each segment expands into two triangles, six vertices in all.
                final int corners = LineQuads.segmentCount(1, n) * 6;
                lineFirst[b] = wideVertices;
                lineCount[b] = corners;
                wideVertices += corners;
            } else {
                // Thin lines are stored after the fills in the plain buffer, so their first vertex
                // is the running byte offset divided by the stride.
                lineFirst[b] = plainBytes / DebugMeshData.STRIDE;
                lineCount[b] = n;
                plainBytes += data.lineBytes(b);
            }
        }

        if (plainBytes > 0) {
            if (plainVao == 0) {
                plainVbo = GLSMBuffers.glGenBuffers();
                plainVao = DebugGeometry.createVao(plainVbo, DebugMeshData.PLAIN);
            } else {
                GLSMBuffers.glBindBuffer(GL_ARRAY_BUFFER, plainVbo);
            }
            scratch.ensure(plainBytes);
            long p = scratch.address();
            final int fill = data.fillBytes();
            if (fill > 0) {
                // The copy order here (fills, then thin buckets in index order) must match the
                // offsets computed above.
                data.copySection(DebugMeshData.FILL_SECTION, p);
                p += fill;
            }
            for (int b = 0; b < DebugMeshData.BUCKET_COUNT; b++) {
                if (wide[b] || lineCount[b] == 0) continue;
                data.copySection(DebugMeshData.lineSection(b), p);
                p += data.lineBytes(b);
            }
            GLSMBuffers.glBufferData(GL_ARRAY_BUFFER, scratch.window(plainBytes), GL_DYNAMIC_DRAW);
        }

        if (wideVertices > 0) {
            final int wideBytes = wideVertices * WIDE_STRIDE;
            // The same scratch buffer is reused after the plain upload has finished with it.
            scratch.ensure(wideBytes);
            for (int b = 0; b < DebugMeshData.BUCKET_COUNT; b++) {
                if (!wide[b] || lineCount[b] == 0) continue;
                LineQuads.expandWithOtherEnd(data.lineAddress(b), DebugMeshData.PLAIN, 1, data.lineVertexCount(b), scratch.address() + (long) lineFirst[b] * WIDE_STRIDE);
            }
            if (wideVao == 0) {
                wideVbo = GLSMBuffers.glGenBuffers();
                wideVao = DebugGeometry.createVao(wideVbo, WIDE);
            } else {
                GLSMBuffers.glBindBuffer(GL_ARRAY_BUFFER, wideVbo);
            }
            GLSMBuffers.glBufferData(GL_ARRAY_BUFFER, scratch.window(wideBytes), GL_DYNAMIC_DRAW);
        }
    }

    /** Binds the color program and returns it, so each batch of meshes binds once rather than per mesh. */
    static DebugProgram useColor() {
        final DebugProgram color = DebugPrograms.color();
        color.use();
        return color;
    }

    /** Binds the line-quad program with the current viewport once, as {@link #useColor} does for the color program. */
    static DebugProgram useLines() {
        final DebugProgram lines = DebugPrograms.lines();
        lines.use();
        final ViewportState viewport = GLSMRasterizer.getViewportState();
        lines.viewport(viewport.width, viewport.height);
        return lines;
    }

    /** Rebases {@code projBase} onto the mesh and the camera once, so every draw of the mesh reuses the result. */
    void prepare(Matrix4fc projBase, double cameraX, double cameraY, double cameraZ) {
        mvp.set(projBase).translate(
            (float) (anchorX - cameraX),
            (float) (anchorY - cameraY),
            (float) (anchorZ - cameraZ)
        );
    }

    /** Whether the given pass has anything to draw from the wide or the plain buffer. */
    boolean has(boolean wide, boolean onTopPass) {
        // Fills belong only to the plain buffer in the normal pass, never to the on-top pass.
        if (!wide && !onTopPass && fillCount > 0) {
            return true;
        }
        final int from = onTopPass ? DebugMeshData.WIDTH_COUNT : 0;
        final int to = from + DebugMeshData.WIDTH_COUNT;
        for (int b = from; b < to; b++) {
            if (this.wide[b] == wide && lineCount[b] > 0) {
                return true;
            }
        }
        return false;
    }

    /** Draws the fills back-face culled, then the thin lines of the pass. */
    void drawPlain(boolean onTopPass, DebugProgram program) {
        if (!has(false, onTopPass)) {
            return;
        }
        program.mvp(mvp);
        GLSMVertexInput.glBindVertexArray(plainVao);
        if (!onTopPass && fillCount > 0) {
            // Culling is switched off again in finally, so a failed draw leaves no cull state
            // behind.
            GLSMRasterizer.enableCull();
            try {
                GLSMDraws.glDrawArrays(GL_QUADS, 0, fillCount);
            } finally {
                GLSMRasterizer.disableCull();
            }
        }
        final int from = onTopPass ? DebugMeshData.WIDTH_COUNT : 0;
        final int to = from + DebugMeshData.WIDTH_COUNT;
        for (int b = from; b < to; b++) {
            if (wide[b] || lineCount[b] == 0) continue;
            GLSMDraws.glDrawArrays(GL_LINES, lineFirst[b], lineCount[b]);
        }
    }

    /** Draws the wide lines as expanded triangles, setting each bucket's line width. */
    void drawWide(boolean onTopPass, DebugProgram program) {
        if (!has(true, onTopPass)) {
            return;
        }
        program.mvp(mvp);
        GLSMVertexInput.glBindVertexArray(wideVao);
        final int from = onTopPass ? DebugMeshData.WIDTH_COUNT : 0;
        final int to = from + DebugMeshData.WIDTH_COUNT;
        for (int b = from; b < to; b++) {
            if (!wide[b] || lineCount[b] == 0) continue;
            program.lineWidth(WIDTHS[b % DebugMeshData.WIDTH_COUNT].pixels);
            GLSMDraws.glDrawArrays(GL_TRIANGLES, lineFirst[b], lineCount[b]);
        }
    }

    /** Rebases {@code modelView} onto the mesh and the camera, for drawing the capture's own labels. */
    void modelView(Matrix4f modelView, double cameraX, double cameraY, double cameraZ, Matrix4f out) {
        out.set(modelView).translate(
            (float) (anchorX - cameraX),
            (float) (anchorY - cameraY),
            (float) (anchorZ - cameraZ)
        );
    }

    void delete() {
        if (plainVbo != 0) GLSMBuffers.glDeleteBuffers(plainVbo);
        if (plainVao != 0) GLSMVertexInput.glDeleteVertexArrays(plainVao);
        if (wideVbo != 0) GLSMBuffers.glDeleteBuffers(wideVbo);
        if (wideVao != 0) GLSMVertexInput.glDeleteVertexArrays(wideVao);
        plainVbo = 0;
        plainVao = 0;
        wideVbo = 0;
        wideVao = 0;
        fillCount = 0;
        for (int b = 0; b < DebugMeshData.BUCKET_COUNT; b++) {
            lineFirst[b] = 0;
            lineCount[b] = 0;
            wide[b] = false;
        }
        labels.free();
    }
}
