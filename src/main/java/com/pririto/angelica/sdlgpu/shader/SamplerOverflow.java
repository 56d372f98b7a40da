package com.pririto.angelica.sdlgpu.shader;

import com.pririto.angelica.glsm.shader.GlslVulkanPreprocess;
import com.pririto.angelica.glsm.shader.ShaderIndex;
import com.pririto.angelica.shadow.org.taumc.glsl.grammar.GLSLParser;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.eigenraven.lwjgl3ify.api.Lwjgl3Aware;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Moves excess fragment samplers into free texture slots. A shader declaring more samplers than
 * {@link #SAMPLER_SLOTS} may have its surplus `sampler2D` declarations that are only read through
 * fetch-style calls (`texelFetch`, `texelFetchOffset`, `textureSize`, `textureQueryLevels`), which
 * never use the sampler object, rewritten to `texture2D` with their names given the
 * {@link #PREFIX} marker.
 */
@Lwjgl3Aware
public final class SamplerOverflow {

    private static final Logger LOGGER = LogManager.getLogger("Angelica-SDLGPU");

    /** Fragment sampler binding slots. */
    public static final int SAMPLER_SLOTS = 16;

    /** Fragment texture slots; samplers moved to texture slots share these. */
    public static final int TEXTURE_SLOTS = 8;

    /** Prefix marking a sampler moved into a texture slot. */
    public static final String PREFIX = "angelica_moved_sampler_";

    /** Fetch-style calls that read a texture without its sampler object. */
    private static final Set<String> SAMPLERLESS_CALLS = Set.of(
        "texelFetch", "texelFetchOffset", "textureSize", "textureQueryLevels");

    private SamplerOverflow() {}

    /** {@code true} when {@code name} carries the moved-sampler prefix. */
    public static boolean isMoved(String name) {
        return name.startsWith(PREFIX);
    }

    /** The pack's own name for a {@link #isMoved moved} sampler. */
    public static String originalName(String name) {
        return isMoved(name) ? name.substring(PREFIX.length()) : name;
    }

    @Lwjgl3Aware
    private record SamplerDecl(String name, GLSLParser.Type_specifier_nonarrayContext type, boolean movable) {}

    /**
     * Appends rename edits for the fetch-only samplers in excess of {@link #SAMPLER_SLOTS} that fit
     * into free {@link #TEXTURE_SLOTS texture slots}, returning {@code true} when at least one is
     * moved. Nothing is added when either budget is insufficient or no excess sampler qualifies.
     */
    static boolean collectEdits(
        ShaderIndex index,
        List<TextureDeclarations.Declaration> declarations,
        Set<String> strippedSamplers,
        String debugName,
        List<GlslVulkanPreprocess.Edit> edits
    ) {
        var samplers = new ArrayList<SamplerDecl>();
        var textureSlotsTaken = 0;
        for (var decl : declarations) {
            if (!decl.sampler()) {
                // Every non-sampler name fills one texture slot, even when it is an array.
                textureSlotsTaken += decl.names().size();
                continue;
            }
            var type = decl.type();
            var declarators = decl.declarators();
            // Only a lone, non-array sampler2D declarator can be retyped, because the type edit
            // rewrites the whole shared type specifier for every declarator in the declaration.
            var movable = declarators.size() == 1 && !decl.array() && "sampler2D".equals(type.getText());
            for (var td : declarators) {
                if (td.IDENTIFIER() == null) {
                    continue;
                }
                var name = td.IDENTIFIER().getText();
                // Stripped samplers never reach a binding slot, so they do not count toward the
                // excess.
                if (strippedSamplers.contains(name)) {
                    continue;
                }
                samplers.add(new SamplerDecl(name, type, movable && td.array_specifier() == null));
            }
        }
        // Example: 20 counted samplers and 5 texture names already declared give excess 4 and 3
        // free slots, so at most 3 samplers move.
        var excess = samplers.size() - SAMPLER_SLOTS;
        var freeTextureSlots = TEXTURE_SLOTS - textureSlotsTaken;
        if (excess <= 0 || freeTextureSlots <= 0) {
            return false;
        }
        var toMove = Math.min(excess, freeTextureSlots);
        var directives = index.directives();
        var samplerlessArguments = samplerlessArgumentStarts(index);
        var moved = new ArrayList<String>();
        for (var decl : samplers) {
            // Stop once the number of free slots or the excess is used up; later candidates stay
            // as samplers.
            if (moved.size() == toMove) {
                break;
            }
            // A name that a directive uses could be expanded or tested in ways the token index
            // does not see, so renaming it is not attempted.
            if (!decl.movable() || namedInDirectives(directives, decl.name())) {
                continue; // not movable, or referenced by a preprocessor directive
            }
            if (GlslVulkanPreprocess.renamesIdentifier(decl.name())) {
                continue; // the preprocessor already renames this identifier
            }
            // Any ordinary read would need the sampler object, which a texture2D declaration no
            // longer has.
            if (!onlyReadWithoutSampler(index, decl.name(), samplerlessArguments)) {
                continue; // used other than as a sampler-less call argument
            }
            // The type edit is added before the prefix edits; GlslVulkanPreprocess decides how
            // overlapping or ordered edits apply.
            edits.add(new GlslVulkanPreprocess.Edit(GlslVulkanPreprocess.startIdx(decl.type()),
                GlslVulkanPreprocess.stopIdx(decl.type()), "texture2D"));
            for (var tok : index.occurrences(decl.name())) {
                // An empty insertion (stop one before start) puts the prefix in front of every
                // occurrence, declaration included, so the source keeps its length up to that
                // point and later indices still line up.
                edits.add(new GlslVulkanPreprocess.Edit(tok.getStartIndex(), tok.getStartIndex() - 1, PREFIX));
            }
            moved.add(decl.name());
        }
        // Candidates may all be rejected even when slots are free; then nothing was appended and
        // the caller sees false.
        if (moved.isEmpty()) {
            return false;
        }
        LOGGER.debug("'{}' uses {} samplers; moved {} that are only read with texelFetch/textureSize "
            + "to texture slots: {}", debugName, samplers.size(), moved.size(), moved);
        return true;
    }

    /**
     * {@code true} when every occurrence of {@code name} is a sampler-less call argument, allowing a
     * single other occurrence (its declaration).
     */
    private static boolean onlyReadWithoutSampler(
        ShaderIndex index,
        String name,
        IntSet samplerlessArguments
    ) {
        var otherOccurrences = 0;
        for (var tok : index.occurrences(name)) {
            if (samplerlessArguments.contains(tok.getStartIndex())) {
                continue;
            }
            // One non-argument occurrence is allowed for the declaration; a second one means some
            // other use exists.
            if (++otherOccurrences > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Source start indices of single-token first arguments to fetch-style calls, skipping calls
     * shadowed by user functions or named in directives.
     */
    private static IntSet samplerlessArgumentStarts(ShaderIndex index) {
        var starts = new IntOpenHashSet();
        var overloaded = userFunctionNames(index);
        var directives = index.directives();
        for (var fn : SAMPLERLESS_CALLS) {
            if (overloaded.contains(fn) || namedInDirectives(directives, fn)) {
                continue; // user functions shadow the builtin; directives may rebind it
            }
            for (var call : index.callsTo(fn)) {
                var params = call.function_call_parameters();
                // A call with no arguments has no sampler to record.
                if (params == null || params.assignment_expression().isEmpty()) {
                    continue;
                }
                var first = params.assignment_expression(0);
                // Only a first argument of a single token, a bare name, counts; an expression such
                // as an indexed or parenthesised sampler is left out.
                if (first.getStart() == first.getStop()) {
                    starts.add(first.getStart().getStartIndex()); // a bare identifier argument
                }
            }
        }
        return starts;
    }

    /** Whether a preprocessor directive mentions or defines {@code name}. */
    private static boolean namedInDirectives(ShaderIndex.Directives directives, String name) {
        return directives.identifiers().contains(name) || directives.definedMacros().contains(name);
    }

    /** Names of functions defined or declared in the shader. */
    private static Set<String> userFunctionNames(ShaderIndex index) {
        var names = new HashSet<String>();
        for (var external : index.root().external_declaration()) {
            var function = external.function_definition();
            // The declaration is only looked at when there is no function definition, so a
            // prototype is taken from whichever is present.
            var declaration = function == null ? external.declaration() : null;
            var prototype = function != null
                ? function.function_prototype()
                : declaration != null ? declaration.function_prototype() : null;
            if (prototype != null && prototype.IDENTIFIER() != null) {
                names.add(prototype.IDENTIFIER().getText());
            }
        }
        return names;
    }
}
