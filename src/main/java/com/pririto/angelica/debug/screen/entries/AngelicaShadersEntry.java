package com.pririto.angelica.debug.screen.entries;

import com.pririto.angelica.api.debug.DebugContext;
import com.pririto.angelica.api.debug.DebugFactLines;
import com.pririto.angelica.api.debug.DebugScreenDisplayer;
import com.pririto.angelica.api.debug.DebugScreenEntry;
import com.pririto.angelica.debug.screen.DebugGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.coderbot.iris.Iris;
import net.coderbot.iris.pipeline.WorldRenderingPipeline;
import net.coderbot.iris.shaderpack.ShaderPack;

/**
 * Unified shader readout: the active shaderpack and its profile info, followed by
 * whatever the Iris pipeline reports about its current state.
 */
public final class AngelicaShadersEntry implements DebugScreenEntry {

    /** The tag prefix pipeline lines may start with, stripped for display. */
    private static final String TAG = "[AngelicaShaders";

    private static final String SHADERPACK = "Shaderpack";

    private final DebugFactLines facts = new DebugFactLines();
    /** Reused pipeline-line buffer, cleared and refilled in place each rebuild. */
    private final List<String> scratch = new ArrayList<>();

    @Override
    public void display(DebugScreenDisplayer displayer, DebugContext context) {
        // Facts are rebuilt only when a sample is due; between samples the last built lines are
        // emitted unchanged, so shader state can lag by one sample interval.
        if (context.isSampleDue()) rebuild();
        facts.emit(displayer, DebugGroup.SHADERS);
    }

    private void rebuild() {
        // Every fact added between begin and end replaces the previous build's set.
        facts.begin();

        if (Iris.getIrisConfig().areShadersEnabled()) {
            final String packName = Iris.getCurrentPackName();
            if (packName != null) {
                facts.fact(SHADERPACK, Iris.isFallback() ? packName + " (fallback)" : packName);
            }
            final Optional<ShaderPack> pack = Iris.getCurrentPack();
            if (pack.isPresent()) {
                facts.split(pack.get().getProfileInfo());
            }
        } else {
            facts.fact(SHADERPACK, "(off)");
        }

        // The pipeline is queried even when shaders are off, so its lines still appear whenever a
        // pipeline exists.
        final Optional<WorldRenderingPipeline> pipeline = Iris.getPipelineManager().getPipeline();
        if (pipeline.isPresent()) {
            // Cleared before each fill because addDebugText appends into the reused buffer;
            // skipping this would repeat old lines.
            scratch.clear();
            pipeline.get().addDebugText(scratch);
            for (int i = 0, n = scratch.size(); i < n; i++) {
                final String line = stripTag(scratch.get(i));
                // Lines that were only a tag, or only spaces, come back empty and are dropped.
                if (!line.isEmpty()) facts.split(line);
            }
        }

        facts.end();
    }

    /**
     * Removes a leading "[AngelicaShaders...]" tag and any spaces that follow it.
     * Null yields an empty string.
     */
    static String stripTag(String line) {
        if (line == null) return "";
        String rest = line;
        // The tag is only removed when a ']' follows; an unclosed "[AngelicaShaders" prefix is
        // kept as text. For "[AngelicaShaders] x" the result is "x".
        if (line.startsWith(TAG)) {
            final int close = line.indexOf(']');
            if (close > 0) rest = line.substring(close + 1);
        }
        // Drop leading spaces left over after the tag.
        int start = 0;
        while (start < rest.length() && rest.charAt(start) == ' ') start++;
        if (start != 0) rest = rest.substring(start);
        return rest;
    }
}
