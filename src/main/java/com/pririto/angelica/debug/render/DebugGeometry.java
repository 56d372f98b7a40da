package com.pririto.angelica.debug.render;

import com.gtnewhorizon.gtnhlib.bytebuf.MemoryUtilities;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormat;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormatElement;
import com.pririto.angelica.glsm.GLSMBuffers;
import com.pririto.angelica.glsm.GLSMVertexInput;

import org.lwjgl.opengl.GL15;

/**
 * Shared helpers for the debug geometry passes: VAO setup, attribute offsets, and writing vertex data directly
 * into native memory.
 */
public final class DebugGeometry {
    private DebugGeometry() {}

    /**
     * Create a VAO over a vertex buffer with the format's attribute layout set up. The VAO is left bound.
     */
    public static int createVao(int vbo, VertexFormat format) {
        // Leaves both the new VAO and the VBO bound; callers inside a DebugDrawScope get the old
        // bindings back in end().
        final int vao = GLSMVertexInput.glGenVertexArrays();
        GLSMVertexInput.glBindVertexArray(vao);
        GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // Attribute pointers are recorded into the bound VAO against the buffer bound just above,
        // so the bind order matters.
        format.setupBufferState(0);
        return vao;
    }

    /** Byte offset of a usage within the format. */
    public static int offsetOf(VertexFormat format, VertexFormatElement.Usage usage) {
        // Sums element sizes in declaration order; for position 12 bytes then color, color's
        // offset is 12.
        int offset = 0;
        for (VertexFormatElement element : format.elementsArray) {
            if (element.getUsage() == usage) {
                return offset;
            }
            offset += element.getByteSize();
        }
        // Reached only when no element has the usage, including an empty format.
        throw new IllegalArgumentException("Vertex format has no " + usage);
    }

    /** Write an ARGB color as four bytes in RGBA order. */
    public static void putColor(long address, int argb) {
        // Casts keep the low eight bits; argb 0x80FF2010 writes FF, 20, 10, 80.
        MemoryUtilities.memPutByte(address, (byte) (argb >> 16)); // R <- bits 16..23
        MemoryUtilities.memPutByte(address + 1, (byte) (argb >> 8)); // G <- bits 8..15
        MemoryUtilities.memPutByte(address + 2, (byte) argb); // B <- bits 0..7
        // Unsigned shift so a negative argb still yields the alpha byte alone.
        MemoryUtilities.memPutByte(address + 3, (byte) (argb >>> 24)); // A <- top byte
    }

    /** Write a vec3 position as three floats. */
    public static void putPosition(long address, float x, float y, float z) {
        MemoryUtilities.memPutFloat(address, x);
        MemoryUtilities.memPutFloat(address + 4, y);
        MemoryUtilities.memPutFloat(address + 8, z);
    }
}
