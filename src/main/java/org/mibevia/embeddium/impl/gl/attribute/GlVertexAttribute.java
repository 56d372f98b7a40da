/*
 * Immutable description of one vertex attribute; its constructor is package-private, so
 * GlVertexFormat.Builder creates the instances.
 */
package org.mibevia.embeddium.impl.gl.attribute;

/** One named attribute of a vertex format: component type and count, byte offset, and how GL reads it. */
public final class GlVertexAttribute {
    private final String name;
    private final GlVertexAttributeFormat format;
    private final int count;
    /**
     * When set, GL maps integer components to [0,1] or [-1,1], as with the chunk formats' colors
     * and UVs.
     */
    private final boolean normalized;
    /**
     * Byte offset of the attribute from the start of the vertex.
     */
    private final int pointer;
    /**
     * Marks attributes the chunk formats feed to shaders as integers, such as compact positions,
     * light and material/section bytes.
     */
    private final boolean intType;

    GlVertexAttribute(String name, GlVertexAttributeFormat format, int count, boolean normalized, int pointer, boolean intType) {
        this.name = name;
        this.format = format;
        this.count = count;
        this.normalized = normalized;
        this.pointer = pointer;
        this.intType = intType;
    }

    public String getName() {
        return this.name;
    }

    public GlVertexAttributeFormat getFormat() {
        return this.format;
    }

    public int getCount() {
        return this.count;
    }

    public boolean isNormalized() {
        return this.normalized;
    }

    public int getPointer() {
        return this.pointer;
    }

    public boolean isIntType() {
        return this.intType;
    }

    @Override
    public String toString() {
        // For example a_Color@8:4x1 for four unsigned bytes at offset 8.
        return this.name + "@" + this.pointer + ":" + this.count + "x" + this.format.size();
    }
}
