package org.mibevia.embeddium.impl.render.chunk.vertex.format;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.mibevia.embeddium.impl.gl.attribute.GlVertexAttribute;
import org.mibevia.embeddium.impl.gl.attribute.GlVertexAttributeFormat;
import org.mibevia.embeddium.impl.gl.attribute.GlVertexFormat;

/**
 * Generates the GLSL vertex fetch library from a {@link ChunkVertexLayout} description; the inputs and
 * the buffer decoding are derived from the layout.
 */
public final class VertexFetchGenerator {
    /** Shader-include name of the generated fetch code. */
    public static final String IMPORT_NAME = "sodium:generated/vertex_fetch.glsl";

    /** Shader-include name of the vertex format imported by the generated fetch code. */
    public static final String FORMAT_IMPORT_NAME = "sodium:generated/vertex_format.glsl";

    /** The sampler uniform backing a buffer-texture vertex fetch. */
    public static final String VERTEX_DATA_SAMPLER = "u_VertexData";

    /** The shader storage buffer binding backing the pulled storage buffer path. */
    public static final int VERTEX_DATA_STORAGE_BINDING = 15;

    private static final String VERTEX_DATA_STORAGE_BLOCK = "_VertexData";

    private static final String VERTEX_DATA_STORAGE_ARRAY = "_vf_words";

    /** Which indexing scheme a generated input uses. */
    public enum Scope {
        /** Read once per record, indexed by the record's base word ({@code _vf_record}). */
        HEADER,
        /** Read per corner, indexed by the corner's base word ({@code _vf_vertex}). */
        VERTEX
    }

    /** How the raw integer bits of a word are interpreted into a GLSL scalar. */
    public enum Conversion {
        /** {@code uint} bits as-is. */
        UINT,
        /** Sign-extended {@code int} bits. */
        SINT,
        /** Reinterpret the raw 32-bit word as an IEEE-754 {@code float}. */
        FLOAT_BITS,
        /** Unsigned bits normalized to {@code [0, 1]}. */
        UNORM,
        /** Sign-extended bits normalized to {@code [-1, 1]} (matches GL normalized GLbyte/GLshort). */
        SNORM,
        /** Unsigned bits as a plain {@code float} (matches GL integer-to-float vertex access). */
        UINT_TO_FLOAT,
        /** Sign-extended bits as a plain {@code float} (matches GL integer-to-float vertex access). */
        SINT_TO_FLOAT
    }

    /**
     * A bit-field within one 32-bit word of the vertex data buffer.
     *
     * @param scope should this field be read as a header or vertex-level input
     * @param word  the data word the field lives in
     * @param shift right-shift of the field's least-significant bit within the word
     * @param bits  width of the field
     * @param conversion how the bits are interpreted
     */
    public record Component(Scope scope, int word, int shift, int bits, Conversion conversion) {}

    /**
     * A planned GLSL input, with one component per attribute component; several components are
     * combined into a vector of the element's type.
     */
    public record Element(String name, GlslType type, List<Component> components) {}

    /**
     * A scalar's GLSL name, its vector prefix, and its zero and one literals, used when padding
     * vectors.
     */
    public enum ScalarType {
        FLOAT("float", "", "0.0", "1.0"),
        INT("int", "i", "0", "1"),
        UINT("uint", "u", "0u", "1u");

        private final String name;
        private final String vectorPrefix;
        private final String zero;
        private final String one;

        ScalarType(String name, String vectorPrefix, String zero, String one) {
            this.name = name;
            this.vectorPrefix = vectorPrefix;
            this.zero = zero;
            this.one = one;
        }
    }

    /** A GLSL scalar or vector type. */
    public record GlslType(ScalarType scalar, int count) {
        /**
         * A GLSL scalar or vector has 1 to 4 components. Any other count is rejected here, so
         * toString and adapt can rely on that range.
         */
        public GlslType {
            if (count < 1 || count > 4) {
                throw new IllegalArgumentException("Vector types have 1 to 4 components, not " + count);
            }
        }

        public static GlslType parse(String name) {
            for (ScalarType scalar : ScalarType.values()) {
                if (name.equals(scalar.name)) {
                    return new GlslType(scalar, 1);
                }

                String prefix = scalar.vectorPrefix + "vec";

                // FLOAT's prefix is "vec", INT's is "ivec" and UINT's is "uvec". The length check
                // stops longer names from matching on a shared prefix.
                if (name.length() == prefix.length() + 1 && name.startsWith(prefix)) {
                    // Only one digit after the prefix is accepted. The count must be 2 to 4,
                    // because a single scalar is matched by name above.
                    int count = name.charAt(prefix.length()) - '0';

                    if (count >= 2 && count <= 4) {
                        return new GlslType(scalar, count);
                    }
                }
            }

            throw new IllegalArgumentException("Unsupported vertex input type " + name);
        }

        public String adapt(String expression, GlslType from) {
            if (this.equals(from)) {
                return expression;
            }

            StringBuilder out = new StringBuilder(this.toString()).append('(').append(expression);

            // This only widens. When the target has fewer components than the source, nothing is
            // appended, and the result is a constructor of the source expression.
            for (int i = from.count; i < this.count; i++) {
                // Missing components are padded with 0, except the fourth one (w), which is padded
                // with 1. Example: a vec2 widened to vec4 gives vec4(x, 0.0, 1.0).
                out.append(", ").append(i == 3 ? this.scalar.one : this.scalar.zero);
            }

            return out.append(')').toString();
        }

        @Override
        public String toString() {
            return this.count == 1 ? this.scalar.name : this.scalar.vectorPrefix + "vec" + this.count;
        }
    }

    private VertexFetchGenerator() {
    }

    /**
     * Returns the {@code #extension} names the generated fetch code requires under {@code mode}.
     */
    public static List<String> requiredExtensions(VertexFetchMode mode) {
        return mode == VertexFetchMode.PULLED_STORAGE
                ? List.of(
                        "GL_ARB_shader_storage_buffer_object",
                        "GL_ARB_shader_image_load_store",
                        "GL_ARB_shading_language_420pack")
                : List.of();
    }

    public static Map<String, String> sources(ChunkVertexType vertexType, int verticesPerPrimitive, VertexFetchMode mode, boolean legacyGlsl) {
        return sources(vertexType, verticesPerPrimitive, mode, legacyGlsl, Map.of());
    }

    public static Map<String, String> sources(ChunkVertexType vertexType, int verticesPerPrimitive, VertexFetchMode mode, boolean legacyGlsl, Map<String, GlslType> declaredTypes) {
        return Map.of(
                IMPORT_NAME, generate(vertexType.getLayout(), verticesPerPrimitive, mode, legacyGlsl, declaredTypes),
                FORMAT_IMPORT_NAME, "#import <" + vertexType.getShaderLibrary() + ">\n");
    }

    /** Plans the header inputs followed by the vertex inputs, in declaration order. */
    public static List<Element> plan(ChunkVertexLayout layout) {
        var elements = new ArrayList<Element>();

        if (layout.header() != null) {
            addElements(elements, layout.header().format(), Scope.HEADER);
        }

        addElements(elements, layout.vertex(), Scope.VERTEX);

        return elements;
    }

    private static void addElements(List<Element> elements, GlVertexFormat format, Scope scope) {
        for (GlVertexAttribute attribute : format.getAttributes()) {
            Conversion conversion = conversionOf(attribute);
            int componentSize = attribute.getFormat().size();

            var components = new ArrayList<Component>(attribute.getCount());

            for (int i = 0; i < attribute.getCount(); i++) {
                // Components are read as packed back-to-back from the attribute pointer, one
                // component size apart.
                int offset = attribute.getPointer() + i * componentSize;
                // Offsets are in bytes and assume little-endian packing. The word is offset / 4
                // and the shift is the byte within the word times 8. Example: a SHORT at pointer 6
                // gives component 0 at word 1, shift 16.
                components.add(new Component(scope, offset / 4, (offset % 4) * 8, componentSize * 8, conversion));
            }

            elements.add(new Element(attribute.getName(), new GlslType(scalarType(conversion), attribute.getCount()), components));
        }
    }

    private static Conversion conversionOf(GlVertexAttribute attribute) {
        GlVertexAttributeFormat format = attribute.getFormat();

        // FLOAT data is reinterpreted bit for bit, never converted. That is why asking for an
        // integer type on a float attribute is rejected.
        if (format.equals(GlVertexAttributeFormat.FLOAT)) {
            if (attribute.isIntType()) {
                throw new IllegalArgumentException("Float attribute " + attribute.getName() + " cannot be an integer type");
            }

            return Conversion.FLOAT_BITS;
        }

        // Only BYTE and SHORT are sign-extended here. Every other non-float format is read as
        // unsigned.
        boolean signed = format.equals(GlVertexAttributeFormat.BYTE) || format.equals(GlVertexAttributeFormat.SHORT);

        // glVertexAttribIPointer keeps the integer type (fetched with ivec/uvec); the non-integer
        // path demotes values to float — normalizing when the attribute is normalized, otherwise via
        // a plain int-to-float conversion.
        if (attribute.isIntType()) {
            return signed ? Conversion.SINT : Conversion.UINT;
        }

        if (attribute.isNormalized()) {
            return signed ? Conversion.SNORM : Conversion.UNORM;
        }

        return signed ? Conversion.SINT_TO_FLOAT : Conversion.UINT_TO_FLOAT;
    }

    private static ScalarType scalarType(Conversion conversion) {
        return switch (conversion) {
            case UINT -> ScalarType.UINT;
            case SINT -> ScalarType.INT;
            default -> ScalarType.FLOAT;
        };
    }

    /**
     * Generates a self-contained GLSL fetch library for {@code layout}: one declaration per planned
     * element plus {@code _vert_fetch()}, and outside attribute mode also the per-corner
     * {@code _vert_fetch_corner(corner)}.
     *
     * @param layout             the vertex data layout
     * @param verticesPerPrimitive vertices per record when the layout has no header, used to mod the
     *                             vertex id back down to its corner
     * @param mode               how the buffer is fetched
     * @return the GLSL source for the {@code vertex_fetch} program library
     */
    public static String generate(ChunkVertexLayout layout, int verticesPerPrimitive, VertexFetchMode mode, boolean legacyGlsl) {
        return generate(layout, verticesPerPrimitive, mode, legacyGlsl, Map.of());
    }

    public static String generate(ChunkVertexLayout layout, int verticesPerPrimitive, VertexFetchMode mode, boolean legacyGlsl, Map<String, GlslType> declaredTypes) {
        // The layout is checked before any source is built, so a layout that cannot be fetched
        // through attributes fails fast.
        if (mode == VertexFetchMode.ATTRIBUTES && !layout.supportsAttributeFetch()) {
            throw new IllegalArgumentException("Layout cannot be fetched through vertex attributes: " + layout);
        }

        // With a header, the corner count per record comes from the header. This overrides
        // verticesPerPrimitive.
        int verticesPerRecord = layout.header() != null ? layout.header().verticesPerRecord() : verticesPerPrimitive;
        List<Element> elements = plan(layout);

        var out = new StringBuilder();

        for (Element element : elements) {
            out.append("#define VERT_HAS_").append(element.name()).append('\n');
        }

        out.append('\n');

        String storage = mode == VertexFetchMode.ATTRIBUTES ? "in " : "";

        for (Element element : elements) {
            out.append(storage).append(declaredType(element, declaredTypes)).append(' ').append(element.name()).append(";\n");
        }

        out.append("\nint _vert_corner;\n\n");

        if (mode == VertexFetchMode.ATTRIBUTES) {
            out.append("void _vert_fetch() {\n");
            // In attribute mode the inputs come from vertex attributes. Only the corner number is
            // derived, and no per-corner fetch function is generated.
            out.append("    _vert_corner = gl_VertexID % ").append(verticesPerRecord).append(";\n");
            out.append("}\n");

            return out.toString();
        }

        // The float helper is emitted only for legacy GLSL, and only when some component
        // reinterprets raw float bits. Newer GLSL uses uintBitsToFloat instead.
        boolean needsFloatHelper = legacyGlsl
            && elements.stream().flatMap(e -> e.components().stream()).anyMatch(c -> c.conversion() == Conversion.FLOAT_BITS);

        out.append("#define VERT_CAN_FETCH_CORNERS\n\n");

        if (mode == VertexFetchMode.PULLED_STORAGE) {
            out.append("layout(std430, binding = ").append(VERTEX_DATA_STORAGE_BINDING).append(") readonly buffer ").append(VERTEX_DATA_STORAGE_BLOCK)
                .append(" { uint ").append(VERTEX_DATA_STORAGE_ARRAY).append("[]; };\n\n");
        } else {
            out.append("uniform usamplerBuffer ").append(VERTEX_DATA_SAMPLER).append(";\n\n");
        }

        if (needsFloatHelper) {
            appendFloatHelper(out);
        }

        WordFetch fetch = mode == VertexFetchMode.PULLED_STORAGE ? WordFetch.STORAGE : (legacyGlsl ? WordFetch.LEGACY_TEXTURE : WordFetch.TEXTURE);
        // Strides are divided by 4 with no rounding, so strides are expected to be whole 32-bit
        // words.
        int vertexWords = layout.vertex().getStride() / 4;
        int headerWords = layout.header() != null ? layout.header().format().getStride() / 4 : 0;
        // Each record holds an optional header followed by one block of vertex words per corner.
        // Example: a 2-word header with 3 corners of 4 words each gives 2 + 12 = 14 words.
        int recordWords = headerWords + verticesPerRecord * vertexWords;

        // An element is classified by its first component. All components of one element come from
        // one addElements call, so they share its scope.
        List<Element> headerElements = elements.stream()
                .filter(e -> e.components().get(0).scope() == Scope.HEADER)
                .toList();

        List<Element> vertexElements = elements.stream()
                .filter(e -> e.components().get(0).scope() == Scope.VERTEX)
                .toList();

        // Reify the per-vertex inputs into a struct, filled by a function of the absolute corner#.
        out.append("struct _VertInputs {\n");
        for (Element element : vertexElements) {
            out.append("    ").append(element.type()).append(' ').append(element.name()).append(";\n");
        }
        out.append("};\n\n");

        out.append("_VertInputs _vert_fetch_corner(int corner) {\n");
        // The record index is gl_VertexID / verticesPerRecord, scaled by recordWords. The header
        // words are skipped, then the corner's own vertex block is added.
        out.append("    int _vf_vertex = ((gl_VertexID / ").append(verticesPerRecord).append(") * ").append(recordWords).append(") + ");
        if (headerWords != 0) {
            out.append(headerWords).append(" + ");
        }
        out.append("(corner * ").append(vertexWords).append(");\n");
        appendWordFetches(out, vertexElements, "_vf_vertex", fetch);
        out.append("    _VertInputs v;\n");
        for (Element element : vertexElements) {
            out.append("    v.").append(element.name()).append(" = ")
                    .append(naturalExpression(element, legacyGlsl)).append(";\n");
        }
        out.append("    return v;\n");
        out.append("}\n\n");

        out.append("void _vert_fetch() {\n");
        out.append("    _vert_corner = gl_VertexID % ").append(verticesPerRecord).append(";\n");

        // With no header elements the _vf_record index is not emitted at all, because nothing
        // would read it.
        if (!headerElements.isEmpty()) {
            out.append("    int _vf_record = (gl_VertexID / ").append(verticesPerRecord).append(") * ").append(recordWords).append(";\n");
            appendWordFetches(out, headerElements, "_vf_record", fetch);

            for (Element element : headerElements) {
                out.append("    ").append(element.name()).append(" = ")
                        .append(declaredType(element, declaredTypes).adapt(naturalExpression(element, legacyGlsl), element.type()))
                        .append(";\n");
            }
        }

        out.append("    _VertInputs v = _vert_fetch_corner(_vert_corner);\n");
        for (Element element : vertexElements) {
            // Vertex values are first fetched into the struct in their natural type, then adapted
            // to the declared type of the global input.
            out.append("    ").append(element.name()).append(" = ").append(declaredType(element, declaredTypes).adapt("v." + element.name(), element.type())).append(";\n");
        }

        out.append("}\n");

        return out.toString();
    }

    private enum WordFetch {
        /** {@code texelFetch} on the buffer texture. */
        TEXTURE,
        /** {@code texelFetchBuffer} on the buffer texture, for legacy GLSL. */
        LEGACY_TEXTURE,
        /** std430 storage buffer. */
        STORAGE;

        String expression(String index) {
            return switch (this) {
                case TEXTURE -> "texelFetch(" + VERTEX_DATA_SAMPLER + ", " + index + ").r";
                case LEGACY_TEXTURE -> "texelFetchBuffer(" + VERTEX_DATA_SAMPLER + ", " + index + ").r";
                case STORAGE -> VERTEX_DATA_STORAGE_ARRAY + "[" + index + "]";
            };
        }
    }

    /** Prefetches every data word the elements touch into scoped locals, so each is read once. */
    private static void appendWordFetches(StringBuilder out, List<Element> elements, String base, WordFetch fetch) {
        // A TreeSet removes duplicates, so a word shared by several fields is fetched once. It
        // also emits the fetches in ascending word order.
        var words = new TreeSet<Integer>();

        for (Element element : elements) {
            for (Component component : element.components()) {
                words.add(component.word());
            }
        }

        for (int word : words) {
            // All elements passed here share one scope, so the first component's scope names every
            // word. This expects a non-empty list. An empty header list is never passed, because
            // of the isEmpty check before the header fetch.
            Scope scope = elements.get(0).components().get(0).scope();
            out.append("    uint ").append(wordName(scope, word)).append(" = ").append(fetch.expression(base + " + " + word)).append(";\n");
        }
    }

    /** Joins each element's components back into a single natural expression {@code f(w0, w1, ...)}. */
    private static String naturalExpression(Element element, boolean legacyGlsl) {
        List<String> values = element.components().stream().map(component -> componentExpression(component, legacyGlsl)).toList();
        return values.size() == 1 ? values.get(0) : element.type() + "(" + String.join(", ", values) + ")";
    }

    private static GlslType declaredType(Element element, Map<String, GlslType> declaredTypes) {
        // A shader may declare an input with a different type than the layout's natural one. Such
        // values are adapted at assignment, while the struct keeps the natural type.
        return declaredTypes.getOrDefault(element.name(), element.type());
    }

    /** Emits {@code _vf_bits_to_float}, reconstructing an IEEE-754 {@code float} from raw bits. */
    private static void appendFloatHelper(StringBuilder out) {
        out.append("float _vf_bits_to_float(uint b) {\n");
        out.append("    uint e = (b >> 23u) & 0xFFu;\n");
        // A zero exponent returns 0.0, so zeros and denormals both come out as 0.0. The sign bit
        // is ignored in that case.
        out.append("    if (e == 0u) return 0.0;\n");
        // A normal float is rebuilt as (1 + mantissa / 2^23) * 2^(e - 127); 8388608 is 2^23.
        // Exponent 255 (inf/NaN) is not treated specially.
        out.append("    float f = (1.0 + float(b & 0x7FFFFFu) / 8388608.0) * exp2(float(int(e) - 127));\n");
        out.append("    return (b >> 31u) != 0u ? -f : f;\n");
        out.append("}\n\n");
    }

    private static String wordName(Scope scope, int word) {
        return (scope == Scope.HEADER ? "_vf_h" : "_vf_v") + word;
    }

    private static String componentExpression(Component component, boolean legacyGlsl) {
        String word = wordName(component.scope(), component.word());
        int bits = component.bits();

        // Extract the (possibly sub-word) field as a masked, unsigned uint; shared by the integer,
        // normalized, and integer-to-float conversions below.
        String unsigned;
        // A full word needs neither a shift nor a mask. Masking it with 0xFFFFFFFFu would only add
        // noise.
        if (bits == 32) {
            unsigned = word;
        } else if (component.shift() == 0) {
            unsigned = "(" + word + " & " + mask(bits) + ")";
        } else {
            unsigned = "((" + word + " >> " + component.shift() + "u) & " + mask(bits) + ")";
        }

        return switch (component.conversion()) {
            case UINT -> unsigned;
            case SINT -> signedExpression(component, word);
            case FLOAT_BITS -> (legacyGlsl ? "_vf_bits_to_float(" : "uintBitsToFloat(") + word + ")";
            // Divide by 2^bits - 1, so the all-ones field maps to exactly 1.0. Example: 8 bits
            // divide by 255.0 and 16 bits by 65535.0.
            case UNORM -> "(float(" + unsigned + ") / " + ((1L << bits) - 1) + ".0)";
            // GL normalized signed: max(c / (2^(bits-1) - 1), -1), with the most-negative value
            // clamping to -1 (GLbyte 0x80 -> -1.0).
            case SNORM -> "max(float(" + signedExpression(component, word) + ") / " + ((1L << (bits - 1)) - 1) + ".0, -1.0)";
            // GL integer-to-float vertex access: the value as a plain float, no normalization.
            case UINT_TO_FLOAT -> "float(" + unsigned + ")";
            case SINT_TO_FLOAT -> "float(" + signedExpression(component, word) + ")";
        };
    }

    /** Sign-extends the field's bits to a GLSL {@code int}. */
    private static String signedExpression(Component component, String word) {
        int bits = component.bits();

        if (bits == 32) {
            return "int(" + word + ")";
        }

        // Shift the field's top bit up to bit 31, then arithmetic-shift right by 32 - bits, so the
        // sign bit is copied down. Example: an 8-bit field at shift 8 is raised by 16 and then
        // shifted right by 24.
        int leftShift = 32 - component.shift() - bits;
        String raised = leftShift == 0 ? word : "(" + word + " << " + leftShift + "u)";
        // The shift happens after the cast to int, so >> is arithmetic and fills with the sign
        // bit. A uint shift would fill with zeros and lose the sign.
        return "(int(" + raised + ") >> " + (32 - bits) + ")";
    }

    private static String mask(int bits) {
        // 1L is used so that (1L << bits) - 1 is still correct for wide fields. With an int, 1 <<
        // 32 would wrap to 1. A 32-bit field never reaches here, because bits == 32 takes the
        // plain-word branch.
        return "0x" + Long.toHexString((1L << bits) - 1).toUpperCase() + "u";
    }
}
