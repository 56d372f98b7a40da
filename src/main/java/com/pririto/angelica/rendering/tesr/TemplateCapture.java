/*
 * Turns a tessellator's buffered vertices into a TemplateBuffer by copying the raw vertex bytes to
 * native memory, decoding them by format and draw mode into an int array, then freeing the copy.
 */
package com.pririto.angelica.rendering.tesr;

import com.gtnewhorizon.gtnhlib.bytebuf.MemoryUtilities;
import com.gtnewhorizon.gtnhlib.client.renderer.DirectTessellator;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormat;

import java.nio.ByteBuffer;

public final class TemplateCapture {

    private TemplateCapture() {}

    /**
     * Extracts {@code direct}'s GL vertex bytes into a canonical template, or {@code null} for
     * an empty buffer.
     */
    public static TemplateBuffer toTemplate(DirectTessellator direct) {
        final int vertexCount = direct.getVertexCount();
        // An empty tessellator gives null, so callers must handle having no template.
        if (vertexCount == 0) return null;

        final int drawMode = direct.getDrawMode();
        final VertexFormat format = direct.getVertexFormat();
        final ByteBuffer copy = direct.allocateBufferCopy();
        final int[] data = VertexTransform.decode(MemoryUtilities.memAddress0(copy), format, vertexCount, drawMode);
        // The decoded data is a Java int array, so the native copy is no longer needed.
        MemoryUtilities.memFree(copy);
        return new TemplateBuffer(data, vertexCount, drawMode);
    }
}
