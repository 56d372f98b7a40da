/*
 * Pairs each GL component type constant with its size in bytes.
 */
package org.mibevia.embeddium.impl.gl.attribute;

import org.lwjgl.opengl.GL11;

/** A GL vertex component type and its size in bytes. */
public record GlVertexAttributeFormat(int typeId, int size) {
    /**
     * Sizes are per component: an attribute spans size times count, so UNSIGNED_SHORT with 3
     * components takes 6 bytes.
     */
    public static final GlVertexAttributeFormat FLOAT = new GlVertexAttributeFormat(GL11.GL_FLOAT, 4);
    public static final GlVertexAttributeFormat BYTE = new GlVertexAttributeFormat(GL11.GL_BYTE, 1);
    public static final GlVertexAttributeFormat SHORT = new GlVertexAttributeFormat(GL11.GL_SHORT, 2);
    public static final GlVertexAttributeFormat UNSIGNED_BYTE = new GlVertexAttributeFormat(GL11.GL_UNSIGNED_BYTE, 1);
    public static final GlVertexAttributeFormat UNSIGNED_SHORT = new GlVertexAttributeFormat(GL11.GL_UNSIGNED_SHORT, 2);
    public static final GlVertexAttributeFormat UNSIGNED_INT = new GlVertexAttributeFormat(GL11.GL_UNSIGNED_INT, 4);
}
