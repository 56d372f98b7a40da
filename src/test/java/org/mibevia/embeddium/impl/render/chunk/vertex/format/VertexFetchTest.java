/*
 * Checks the generated vertex-fetch GLSL and the rules on vertex layouts and GLSL type names. For
 * each fetch mode the current context supports, it builds a vertex shader from the generator's
 * sources and compiles it. assertCompiles is the shared path: it checks the format import,
 * prepends the version header and the extensions the mode requires, and appends a main that calls
 * _vert_fetch. On failure it reports the info log with the full source. Only the compile test
 * needs a GL context.
 */
package org.mibevia.embeddium.impl.render.chunk.vertex.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.pririto.angelica.testutil.GLTestContext;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.mibevia.embeddium.impl.gl.attribute.GlVertexAttributeFormat;
import org.mibevia.embeddium.impl.gl.attribute.GlVertexFormat;
import org.mibevia.embeddium.impl.gl.device.RenderDevice;
import org.mibevia.embeddium.impl.render.chunk.compile.sorting.ChunkPrimitiveType;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.VertexFetchGenerator.GlslType;

class VertexFetchTest {
    /**
     * declared maps attribute names to the GLSL types handed to the generator; every call here
     * passes an empty map except the storage-mode one.
     */
    private static void assertCompiles(String header, ChunkVertexType type, VertexFetchMode mode, boolean legacy, Map<String, GlslType> declared) {
        var sources = VertexFetchGenerator.sources(type, 4, mode, legacy, declared);
        // The format import source must be nothing but an #import of the vertex type's shader
        // library.
        assertEquals("#import <" + type.getShaderLibrary() + ">\n", sources.get(VertexFetchGenerator.FORMAT_IMPORT_NAME));
        var source = new StringBuilder(header);
        // Required extensions go after the version header and ahead of the generated code, because
        // GLSL needs #extension directives before any declarations.
        VertexFetchGenerator.requiredExtensions(mode).forEach(ext -> source.append("#extension ").append(ext).append(" : require\n"));
        source.append(sources.get(VertexFetchGenerator.IMPORT_NAME))
                .append("void main() { _vert_fetch(); gl_Position = vec4(float(_vert_corner)); }\n");
        int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        boolean ok = GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_TRUE;
        // The info log is read before the shader is deleted. Both the log and the full source go
        // into the failure message, so a driver error can be matched to the generated line.
        String log = GL20.glGetShaderInfoLog(shader);
        GL20.glDeleteShader(shader);
        assertTrue(ok, mode + " legacy=" + legacy + ":\n" + log + "\n" + source);
    }

    @Test
    void generatedFetchCodeCompilesForEveryModeTheContextSupports() {
        try (var ignored = new GLTestContext()) {
            var device = RenderDevice.INSTANCE.getDeviceFunctions();
            // The test needs a context with vertex pulling; without it no pulled mode could be
            // checked.
            assertTrue(device.supportsVertexPulling());
            var quadRelative = ChunkMeshFormats.QUAD_RELATIVE;
            // The quad-relative layout picks the storage-based pulled mode where the device offers
            // it, and plain pulled fetch otherwise.
            assertEquals(device.supportsStorageVertexFetch() ? VertexFetchMode.PULLED_STORAGE : VertexFetchMode.PULLED,
                    VertexFetchMode.select(quadRelative.getLayout()));
            // The compact and vanilla-like layouts select ordinary vertex attributes, and their
            // fetch code must compile under GLSL 3.30.
            for (var plain : new ChunkVertexType[]{ChunkMeshFormats.COMPACT, ChunkMeshFormats.VANILLA_LIKE}) {
                VertexFetchMode mode = VertexFetchMode.select(plain.getLayout());
                assertEquals(VertexFetchMode.ATTRIBUTES, mode);
                assertCompiles("#version 330 core\n", plain, mode, false, Map.of());
            }
            assertCompiles("#version 330 core\n", quadRelative, VertexFetchMode.PULLED, false, Map.of());
            // The legacy path targets GLSL 1.20, with EXT_gpu_shader4 supplying integer types and
            // bit operations; the vanilla-like format must also compile pulled in this mode.
            assertCompiles("#version 120\n#extension GL_EXT_gpu_shader4 : require\n", quadRelative, VertexFetchMode.PULLED, true, Map.of());
            assertCompiles("#version 120\n#extension GL_EXT_gpu_shader4 : require\n", ChunkMeshFormats.VANILLA_LIKE, VertexFetchMode.PULLED, true, Map.of());
            // Storage fetch is compiled only where supported, here with declared vec4 types for
            // a_Position and a_Color.
            if (device.supportsStorageVertexFetch()) {
                assertCompiles("#version 330 core\n", quadRelative, VertexFetchMode.PULLED_STORAGE, false,
                        Map.of("a_Position", GlslType.parse("vec4"), "a_Color", GlslType.parse("vec4")));
            }
        }
    }

    @Test
    void layoutRules() {
        // A 4-byte unsigned int placed at byte 2 of an 8-byte stride is not 4-aligned, and the
        // layout must reject it.
        var misaligned = GlVertexFormat.builder(8).addElement("a", 2, GlVertexAttributeFormat.UNSIGNED_INT, 1, false, true).build();
        assertThrows(IllegalArgumentException.class, () -> ChunkVertexLayout.of(misaligned));
        // A 6-byte stride is rejected even though three unsigned shorts fill it exactly.
        var oddStride = GlVertexFormat.builder(6).addElement("a", 0, GlVertexAttributeFormat.UNSIGNED_SHORT, 3, false, true).build();
        assertThrows(IllegalArgumentException.class, () -> ChunkVertexLayout.of(oddStride));
        // The quad-relative layout carries a per-quad header (8 bytes ahead of its four 20-byte
        // vertices). It must therefore refuse triangle sizing, attribute-only use and attribute
        // fetch code.
        var headed = ChunkMeshFormats.QUAD_RELATIVE.getLayout();
        assertThrows(IllegalArgumentException.class, () -> headed.bytesPerPrimitive(ChunkPrimitiveType.TRIANGLES));
        assertThrows(UnsupportedOperationException.class, () -> ChunkVertexLayout.requireAttributes(headed));
        assertThrows(IllegalArgumentException.class, () -> VertexFetchGenerator.generate(headed, 4, VertexFetchMode.ATTRIBUTES, false));
        // Compact triangles take 60 bytes, 20 for each of the three vertices.
        assertEquals(60, ChunkMeshFormats.COMPACT.getLayout().bytesPerPrimitive(ChunkPrimitiveType.TRIANGLES));
    }

    @Test
    void glslTypeRules() {
        // A valid name round-trips through toString; a vector size past 4 and double vectors are
        // rejected.
        assertEquals("uvec3", GlslType.parse("uvec3").toString());
        assertThrows(IllegalArgumentException.class, () -> GlslType.parse("vec5"));
        assertThrows(IllegalArgumentException.class, () -> GlslType.parse("dvec2"));
        // Adapting a vec2 to a vec4 fills z with 0.0 and w with 1.0.
        assertEquals("vec4(x, 0.0, 1.0)", GlslType.parse("vec4").adapt("x", GlslType.parse("vec2")));
    }
}
