package com.pririto.angelica.glsm.shader;

import com.pririto.angelica.shadow.org.antlr.v4.runtime.ParserRuleContext;

import java.util.Set;

/** Pieces of the GLSL to Vulkan-GLSL pass: source edits and the identifiers the pass renames. */
public final class GlslVulkanPreprocess {

    /**
     * Words that name variables in older GLSL but are keywords, types or built-in functions in Vulkan
     * GLSL 4.50; the pass renames every such identifier.
     */
    private static final Set<String> RENAMED = Set.of("texture", "sample", "sampler", "buffer", "shared", "patch",
        "precise", "coherent", "volatile", "restrict", "readonly", "writeonly", "noperspective", "subroutine",
        "filter", "input", "output", "common", "partition", "active", "resource", "superp", "subpassInput");

    private GlslVulkanPreprocess() {}

    /** Replaces the inclusive character range [start, stop] with text; stop == start - 1 inserts text at start. */
    public record Edit(int start, int stop, String text) {}

    public static boolean renamesIdentifier(String name) {
        return RENAMED.contains(name);
    }

    public static int startIdx(ParserRuleContext ctx) {
        return ctx.getStart().getStartIndex();
    }

    public static int stopIdx(ParserRuleContext ctx) {
        return ctx.getStop().getStopIndex();
    }
}
