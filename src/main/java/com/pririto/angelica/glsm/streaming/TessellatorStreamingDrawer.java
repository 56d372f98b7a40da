package com.pririto.angelica.glsm.streaming;

import com.gtnewhorizon.gtnhlib.client.renderer.vertex.DefaultVertexFormat;
import com.pririto.angelica.glsm.GLSMBuffers;
import com.pririto.angelica.glsm.GLSMDraws;
import com.pririto.angelica.glsm.GLSMVertexInput;

import java.nio.ByteBuffer;

import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_STREAM_DRAW;

/**
 * Draws vertices packed in a tessellator vertex format from one streaming buffer, with a vertex array per format,
 * under the program the caller has bound. The caller's vertex array and buffer bindings are kept.
 */
public final class TessellatorStreamingDrawer {
    private static final int[] VAOS = new int[DefaultVertexFormat.ALL_FORMATS.length];
    private static int vbo;
    private static long draws, bytes;

    private TessellatorStreamingDrawer() {}

    /** Draws and bytes streamed so far, or null before the first draw. */
    public static String getDebugInfo() {
        return vbo == 0 ? null : "Streaming: " + draws + " draws, " + (bytes >> 10) + " KiB";
    }

    /** Draws {@code vertexCount} vertices of {@code data} (position to limit), laid out as the format of {@code vertexFlags}. */
    public static void drawPacked(ByteBuffer data, int glMode, int vertexFlags, int vertexCount) {
        final int vao = GLSMVertexInput.getBoundVAO(), buffer = GLSMBuffers.getBoundVBO();
        try {
            if (vbo == 0) vbo = GLSMBuffers.glGenBuffers();
            final boolean fresh = VAOS[vertexFlags] == 0;
            if (fresh) VAOS[vertexFlags] = GLSMVertexInput.glGenVertexArrays();
            GLSMVertexInput.glBindVertexArray(VAOS[vertexFlags]);
            GLSMBuffers.glBindBuffer(GL_ARRAY_BUFFER, vbo);
            // The attribute pointers are recorded into the new vertex array against the buffer bound above.
            if (fresh) DefaultVertexFormat.ALL_FORMATS[vertexFlags].setupBufferState(0L);
            bytes += data.remaining();
            GLSMBuffers.glBufferData(GL_ARRAY_BUFFER, data, GL_STREAM_DRAW);
            GLSMDraws.glDrawArrays(glMode, 0, vertexCount);
            draws++;
        } finally {
            GLSMVertexInput.glBindVertexArray(vao);
            GLSMBuffers.glBindBuffer(GL_ARRAY_BUFFER, buffer);
        }
    }
}
