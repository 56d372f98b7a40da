/*
 * Describes an interleaved vertex layout. A builder collects attributes with explicit byte offsets
 * under a fixed stride, and build freezes them into an immutable list. Offsets and stride are
 * stored exactly as given and are not computed or checked against each other.
 */
package org.mibevia.embeddium.impl.gl.attribute;

import java.util.ArrayList;
import java.util.List;

/** A vertex of {@code stride} bytes holding its attributes in insertion order. */
public final class GlVertexFormat {
    /**
     * Bytes from one vertex to the next, exactly as passed to builder.
     */
    private final int stride;
    private final List<GlVertexAttribute> attributes;

    private GlVertexFormat(int stride, List<GlVertexAttribute> attributes) {
        this.stride = stride;
        this.attributes = attributes;
    }

    public static Builder builder(int stride) {
        return new Builder(stride);
    }

    public int getStride() {
        return this.stride;
    }

    /**
     * The list is unmodifiable because build copies it, so callers cannot change a built format.
     */
    public Iterable<GlVertexAttribute> getAttributes() {
        return this.attributes;
    }

    @Override
    public String toString() {
        return "GlVertexFormat{stride=" + this.stride + ", attributes=" + this.attributes + "}";
    }

    public static final class Builder {
        private final int stride;
        private final List<GlVertexAttribute> attributes = new ArrayList<>();

        private Builder(int stride) {
            this.stride = stride;
        }

        /**
         * pointer is the attribute's byte offset; attributes keep the order in which they are
         * added.
         */
        public Builder addElement(String name, int pointer, GlVertexAttributeFormat format, int count, boolean normalized, boolean intType) {
            this.attributes.add(new GlVertexAttribute(name, format, count, normalized, pointer, intType));
            return this;
        }

        public GlVertexFormat build() {
            // Because of this copy, later addElement calls on the same builder do not change
            // formats already built.
            return new GlVertexFormat(this.stride, List.copyOf(this.attributes));
        }
    }
}
