/*
 * Scans a shader index's global declarations for uniforms whose type is a sampler, image or
 * texture, and records one Declaration per matching statement. Each qualifying statement must have
 * a uniform storage qualifier and a type name matching one of the recognised prefixes. Its
 * declared identifiers, declarator nodes and type node are kept together with its source span.
 * Results follow the order of globalDeclarations.
 */
package com.pririto.angelica.sdlgpu.shader;

import com.pririto.angelica.glsm.shader.ShaderIndex;
import com.pririto.angelica.shadow.org.taumc.glsl.grammar.GLSLParser;

import java.util.ArrayList;
import java.util.List;

import me.eigenraven.lwjgl3ify.api.Lwjgl3Aware;

/// Collects global `uniform` sampler, image and texture declarations (plain, comma-list and array) with their
/// source character spans.
@Lwjgl3Aware
final class TextureDeclarations {

    private TextureDeclarations() {}

    /**
     * The sampler flag is false for image and texture types; the array flag reflects an array
     * specifier attached to the type specifier itself.
     */
    @Lwjgl3Aware
    record Declaration(List<String> names, List<GLSLParser.Typeless_declarationContext> declarators,
                       GLSLParser.Type_specifier_nonarrayContext type, boolean sampler, boolean array,
                       int start, int stop) {}

    static List<Declaration> collect(ShaderIndex index) {
        final List<Declaration> out = new ArrayList<>();
        for (GLSLParser.DeclarationContext decl : index.globalDeclarations()) {
            final GLSLParser.Init_declarator_listContext list = decl.init_declarator_list();
            // Statements without a leading single declaration carry no type to inspect, so they
            // are skipped.
            if (list == null || list.single_declaration() == null) continue;
            final GLSLParser.Fully_specified_typeContext fst = list.single_declaration().fully_specified_type();
            if (fst == null || fst.type_specifier() == null) continue;
            if (!ShaderIndex.hasStorageQualifier(fst.type_qualifier(), "uniform")) continue;
            final GLSLParser.Type_specifier_nonarrayContext typeSpec = fst.type_specifier().type_specifier_nonarray();
            if (typeSpec == null) continue;
            final String type = typeSpec.getText();
            // `usamplerBuffer` is not collected as a texture declaration.
            if ("usamplerBuffer".equals(type)) continue;
            // For example "isampler2D" sets sampler, "uimage2D" or "texture2D" sets image, and
            // "vec4" sets neither and is skipped below.
            final boolean sampler = type.startsWith("sampler") || type.startsWith("isampler") || type.startsWith("usampler");
            final boolean image =
                type.startsWith("image")
                    || type.startsWith("iimage")
                    || type.startsWith("uimage")
                    || type.startsWith("texture")
                    || type.startsWith("itexture")
                    || type.startsWith("utexture");
            if (!sampler && !image) continue;
            final List<GLSLParser.Typeless_declarationContext> decls = ShaderIndex.declarators(list);
            final List<String> names = new ArrayList<>(decls.size());
            // Declarators lacking an identifier add no name, so names may be shorter than
            // declarators.
            for (GLSLParser.Typeless_declarationContext declarator : decls) if (declarator.IDENTIFIER() != null) names.add(declarator.IDENTIFIER().getText());
            if (names.isEmpty()) continue;
            // The span runs from the first token's start index to the last token's stop index,
            // both inclusive character positions in the source.
            out.add(new Declaration(names, decls, typeSpec, sampler, fst.type_specifier().array_specifier() != null, decl.getStart().getStartIndex(), decl.getStop().getStopIndex()));
        }
        return out;
    }
}
