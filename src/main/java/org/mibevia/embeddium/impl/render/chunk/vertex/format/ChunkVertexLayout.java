package org.mibevia.embeddium.impl.render.chunk.vertex.format;

import java.util.Objects;

import org.mibevia.embeddium.impl.gl.attribute.GlVertexAttribute;
import org.mibevia.embeddium.impl.gl.attribute.GlVertexFormat;
import org.mibevia.embeddium.impl.render.chunk.compile.sorting.ChunkPrimitiveType;
import org.jetbrains.annotations.Nullable;

/**
 * Describes the memory layout of chunk vertices.
 *
 * <p>A layout is a repeating set of per-vertex attributes, optionally preceded by a per-record {@linkplain
 * Header header}. Layouts with a header cannot be read through vertex attributes and must be pulled by the vertex
 * shader.</p>
 */
public record ChunkVertexLayout(GlVertexFormat vertex, @Nullable Header header) {
    public ChunkVertexLayout {
        Objects.requireNonNull(vertex);

        // The header format is checked by the same rule, so header and vertex data both start on
        // 4-byte boundaries.
        validateWordAligned(vertex);

        if (header != null) {
            validateWordAligned(header.format());
        }
    }

    public static ChunkVertexLayout of(GlVertexFormat vertex) {
        return new ChunkVertexLayout(vertex, null);
    }

    public static ChunkVertexLayout withHeader(GlVertexFormat vertex, GlVertexFormat header, int verticesPerRecord) {
        return new ChunkVertexLayout(vertex, new Header(header, verticesPerRecord));
    }

    /**
     * Requires the stride to be a multiple of 4 bytes, and every attribute to start at an offset that is a multiple
     * of the size of its components.
     */
    private static void validateWordAligned(GlVertexFormat format) {
        if (format.getStride() % 4 != 0) {
            throw new IllegalArgumentException("Stride of " + format + " is not a multiple of 4 bytes");
        }

        for (var attribute : format.getAttributes()) {
            var size = attribute.getFormat().size();

            // An attribute of 2-byte components at offset 6 passes, but the same attribute at
            // offset 5 is rejected.
            if (attribute.getPointer() % size != 0) {
                throw new IllegalArgumentException("Attribute " + attribute.getName() + " at offset "
                        + attribute.getPointer() + " is not aligned to its " + size + "-byte components");
            }
        }
    }

    public int bytesPerPrimitive(ChunkPrimitiveType primitiveType) {
        var vertices = primitiveType.getVerticesPerPrimitive();

        if (this.header == null) {
            // Without a header the size is just stride times vertex count, e.g. stride 20 with 4
            // vertices gives 80 bytes.
            return this.vertex.getStride() * vertices;
        }

        // A record's header covers exactly one primitive, so a primitive of any other vertex count
        // would break the record boundaries.
        if (vertices != this.header.verticesPerRecord()) {
            throw new IllegalArgumentException("Layout holds " + this.header.verticesPerRecord() + " vertices per"
                    + " record, but " + primitiveType + " has " + vertices);
        }

        // One header per record plus the vertices, e.g. a 16-byte header and four 8-byte vertices
        // give 16 + 32 = 48 bytes per primitive.
        return this.header.format().getStride() + (this.vertex.getStride() * vertices);
    }

    public boolean supportsAttributeFetch() {
        return this.header == null;
    }

    /**
     * Throws for layouts with a header, since their records cannot be described as plain vertex
     * attributes.
     */
    public static GlVertexFormat requireAttributes(ChunkVertexLayout layout) {
        if (!layout.supportsAttributeFetch()) {
            throw new UnsupportedOperationException("Layout must be pulled by the vertex shader: " + layout);
        }

        return layout.vertex();
    }

    @Nullable
    public Header header() {
        return this.header;
    }

    public record Header(GlVertexFormat format, int verticesPerRecord) {
        public Header {
            Objects.requireNonNull(format);

            // Zero or negative counts are rejected so bytesPerPrimitive never divides a buffer
            // into empty records.
            if (verticesPerRecord <= 0) {
                throw new IllegalArgumentException("Records must contain at least one vertex");
            }
        }
    }
}
