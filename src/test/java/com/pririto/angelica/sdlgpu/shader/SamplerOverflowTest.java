/*
 * Tests how fragment shaders with more samplers than fit are rewritten.
 * TextureDeclarations.collect lists the declarations found by a ShaderIndex.
 * SamplerOverflow.collectEdits decides which samplers move into texture declarations, and
 * ProgramObject.translateFragment applies that to the source. The shared generator builds 20
 * samplers, only some of which are read purely through fetch-style calls. A last test checks how
 * UniformNames.arrayIndex parses bracketed indices.
 */
package com.pririto.angelica.sdlgpu.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pririto.angelica.glsm.shader.GlslVulkanPreprocess;
import com.pririto.angelica.glsm.shader.ShaderIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SamplerOverflowTest {

    /** 20 samplers; f0, f1, f5, f7, f8 are read only through fetch-style calls. */
    private static String shader(String extra) {
        var sb = new StringBuilder("#version 130\n#define F2_TAP f2\n");
        // s0 to s10 give eleven samplers and f0 to f8 nine more, for 20 in total. ub appears in
        // neither list the tests read.
        for (int i = 0; i <= 10; i++) sb.append("uniform sampler2D s").append(i).append(";\n");
        sb.append("uniform sampler2D f0;\nuniform sampler2D f1;\nuniform sampler2D f2;\nuniform sampler2D f3, f4;\n")
            .append("uniform sampler2D f5;\nuniform sampler2D f6;\nuniform sampler2D f7;\nuniform sampler2D f8;\n")
            .append("uniform texture2D tx;\nuniform usamplerBuffer ub;\nvarying vec2 uv;\n").append(extra)
            .append("void main() {\n    vec4 c = texture2D(s0, uv);\n");
        for (int i = 1; i <= 10; i++) sb.append("    c += texture(s").append(i).append(", uv);\n");
        // f3 and f4 share one declaration, and f6 is also sampled through texture(), so neither is
        // a lone fetch-only sampler.
        sb.append("    c += texelFetch(f0, ivec2(0), 0) + vec4(textureSize(f1, 0), 0.0, 0.0) + texelFetch(f2, ivec2(1), 0);\n")
            .append("    c += texelFetch(f3, ivec2(0), 0) + texelFetch(f4, ivec2(0), 0) + texelFetchOffset(f5, ivec2(0), 0, ivec2(1));\n")
            .append("    c += texelFetch(f6, ivec2(0), 0) + texture(f6, uv) + texelFetch(f7, ivec2(2), 1) + vec4(textureQueryLevels(f8));\n")
            .append("    gl_FragColor = c;\n}\n");
        return sb.toString();
    }

    /**
     * Flattens declarations with several names, such as "f3, f4", into one entry per name, keeping
     * either only samplers or only non-samplers.
     */
    private static List<String> samplerNames(List<TextureDeclarations.Declaration> decls, boolean sampler) {
        return decls.stream().filter(d -> d.sampler() == sampler).flatMap(d -> d.names().stream()).collect(Collectors.toList());
    }

    @Test
    void twentySamplersMoveTheFetchOnlyExcessAndTheRewriteParses() {
        var source = shader("");
        var index = new ShaderIndex(source);
        var decls = TextureDeclarations.collect(index);
        assertEquals(20, samplerNames(decls, true).size());
        assertEquals(List.of("tx"), samplerNames(decls, false));

        var program = new ShaderManager.ProgramObject();
        program.translateFragment(source, "test");
        // 4 in excess, 7 texture slots free: the first four fetch-only lone declarations move, f8 stays.
        assertEquals(List.of("f0", "f1", "f5", "f7"), program.movedSamplers);
        var rewritten = program.fragmentSource;
        var after = TextureDeclarations.collect(new ShaderIndex(rewritten));
        // Four moved out of 20 leaves 16 samplers. The moved ones come back as non-sampler
        // declarations with the angelica_moved_sampler_ prefix, next to tx. The names are sorted
        // because their order is not asserted.
        assertEquals(16, samplerNames(after, true).size());
        assertEquals(List.of("angelica_moved_sampler_f0", "angelica_moved_sampler_f1", "angelica_moved_sampler_f5",
            "angelica_moved_sampler_f7", "tx"), samplerNames(after, false).stream().sorted().toList());
        assertTrue(rewritten.contains("uniform texture2D angelica_moved_sampler_f7;")
            && rewritten.contains("texelFetch(angelica_moved_sampler_f7, ivec2(2), 1)"));
        // originalName strips the prefix back to the declared name.
        assertEquals("f7", SamplerOverflow.originalName("angelica_moved_sampler_f7"));
    }

    @Test
    void nothingMovesWhenFetchIsUserDefinedOrTextureSlotsAreFull() {
        // Adds user declarations of texelFetch, textureQueryLevels, textureSize and
        // texelFetchOffset. With these present, collectEdits returns false.
        var overloaded = new ShaderIndex(shader("vec4 texelFetch(sampler2D s, ivec2 p, int l);\nvec4 textureQueryLevels(sampler2D s);\n"
            + "ivec2 textureSize(sampler2D s, int l);\nvec4 texelFetchOffset(sampler2D s, ivec2 p, int l, ivec2 o);\n"));
        var edits = new ArrayList<GlslVulkanPreprocess.Edit>();
        assertFalse(SamplerOverflow.collectEdits(overloaded, TextureDeclarations.collect(overloaded), Set.of(), "t", edits));
        // The extra images, one of them an array of 4, and a texture3D leave no texture slot free
        // for a moved sampler.
        var full = new ShaderIndex(shader("uniform image2D i0, i1, i2[4], i3, i4, i5;\nuniform texture3D t3;\n"));
        assertFalse(SamplerOverflow.collectEdits(full, TextureDeclarations.collect(full), Set.of(), "t", edits));
        // Stripped samplers do not count: 20 - 4 stripped leaves no excess.
        var plain = new ShaderIndex(shader(""));
        // Stripped names are subtracted before counting, so four stripped out of 20 leaves no
        // excess.
        assertFalse(SamplerOverflow.collectEdits(plain, TextureDeclarations.collect(plain), Set.of("s1", "s2", "s3", "s4"), "t", edits));
        // None of the refused calls above appended anything to the shared edit list.
        assertTrue(edits.isEmpty());
    }

    @Test
    void arrayIndex() {
        // Only a plain decimal index in brackets is accepted. No brackets, an empty or non-digit
        // index, or a leading zero before other digits gives -1. An index beyond the int range
        // saturates to Integer.MAX_VALUE.
        assertEquals(12, UniformNames.arrayIndex("tex[12]"));
        assertEquals(0, UniformNames.arrayIndex("tex[0]"));
        assertEquals(-1, UniformNames.arrayIndex("tex"));
        assertEquals(-1, UniformNames.arrayIndex("tex[012]"));
        assertEquals(-1, UniformNames.arrayIndex("tex[]"));
        assertEquals(-1, UniformNames.arrayIndex("tex[1a]"));
        assertEquals(Integer.MAX_VALUE, UniformNames.arrayIndex("tex[99999999999]"));
    }
}
