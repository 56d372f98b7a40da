/*
 * Adds Rendering lines to the debug screen from the Minecraft singleton, the Celeritas world
 * renderer and the DebugContext. Costlier readouts are refreshed only when context.isSampleDue()
 * reports a sample is due and are kept in instance fields, so the frames in between redraw the
 * last sampled values. RenderStats picks its readout by the kind given at construction, while
 * PostEffect and the static tps method each produce a single line. spritesValue and
 * chunkCacheValue trim the raw renderer strings before they are shown.
 */
package com.pririto.angelica.debug.screen.entries;

import com.pririto.angelica.api.debug.DebugContext;
import com.pririto.angelica.api.debug.DebugScreenDisplayer;
import com.pririto.angelica.api.debug.DebugScreenEntry;
import com.pririto.angelica.debug.screen.DebugGroup;
import com.pririto.angelica.debug.screen.DebugScreenEntries;
import com.pririto.angelica.proxy.ClientProxy;
import com.pririto.angelica.rendering.celeritas.AngelicaRenderSectionManager;
import com.pririto.angelica.rendering.celeritas.CeleritasWorldRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.RenderGlobal;

/**
 * F3 "Rendering" category entries: chunk/entity culling stats, animated
 * sprite and particle counters, post effects, and TPS. The counters
 * sample on the context's throttle instead of every frame.
 */
public final class RenderingEntries {

    private static final String SPRITES_PREFIX = "A: ";
    private static final String COLON = ": ";

    private RenderingEntries() {}

    /** Integrated-server tick time; shown only while an integrated server is running. */
    public static void tps(DebugScreenDisplayer displayer, DebugContext context) {
        if (Minecraft.func_71410_x().func_71401_C() == null) return;
        displayer.fact(DebugGroup.RENDERING, "Server").value("Integrated").text(" @ ")
                .value(ClientProxy.integratedTickTime(), 0).text(" ms ticks");
    }

    /** One of the renderer's count readouts, selected by {@code kind}. */
    public static final class RenderStats implements DebugScreenEntry {

        private final Minecraft mc = Minecraft.func_71410_x();
        /**
         * Fixed at construction; any value other than the chunk, entity and particle kinds falls
         * to the default branch and shows the Chunk Cache line.
         */
        private final int kind;

        /**
         * Shared by every branch, which works only because an instance's kind never changes: it
         * holds the particle text, the chunk cache text or the sprite count, depending on that
         * kind.
         */
        private String sampled;
        private int visibleChunks;
        private int totalSections;

        public RenderStats(final int kind) {
            this.kind = kind;
        }

        @Override
        public void display(DebugScreenDisplayer displayer, DebugContext context) {
            // No line at all is produced while field_71438_f is null, whatever the kind.
            if (mc.field_71438_f == null) return;
            switch (kind) {
                case DebugScreenEntries.KIND_CHUNK_RENDER_STATS -> displayChunks(displayer, context);
                case DebugScreenEntries.KIND_ENTITY_RENDER_STATS -> displayEntities(displayer, context);
                case DebugScreenEntries.KIND_PARTICLE_RENDER_STATS -> {
                    if (context.isSampleDue()) {
                        sampled = mc.field_71452_i.func_78869_b();
                    }
                    displayer.fact(DebugGroup.RENDERING, "Particles").value(sampled);
                }
                default -> {
                    if (context.isSampleDue()) {
                        sampled = chunkCacheValue(mc.func_71388_o());
                    }
                    displayer.fact(DebugGroup.RENDERING, "Chunk Cache").value(sampled);
                }
            }
        }

        private void displayChunks(DebugScreenDisplayer displayer, DebugContext context) {
            final CeleritasWorldRenderer renderer = CeleritasWorldRenderer.getInstanceOrNull();
            if (renderer == null) return;
            // Both counts and the sprite text refresh together on a sample, while the render
            // distance below is read on every call.
            if (context.isSampleDue()) {
                final AngelicaRenderSectionManager sections = renderer.getRenderSectionManager();
                visibleChunks = renderer.getVisibleChunkCount();
                totalSections = sections.getTotalSections();
                sampled = spritesValue(sections.getTickerDebugString());
            }
            displayer.fact(DebugGroup.RENDERING, "Chunks").value(visibleChunks).text('/').value(totalSections);
            displayer.fact(DebugGroup.RENDERING, "Render Distance").value(renderer.getEffectiveRenderDistance());
            // A null value, from a ticker string without the prefix or from no sample having run
            // yet, hides the Animated Sprites line.
            if (sampled != null) {
                displayer.fact(DebugGroup.RENDERING, "Animated Sprites").value(sampled);
            }
        }

        private void displayEntities(DebugScreenDisplayer displayer, DebugContext context) {
            final RenderGlobal renderGlobal = mc.field_71438_f;
            final int total = context.world().field_72996_f.size();
            final int rendered = renderGlobal.field_72749_I;
            final int hidden = renderGlobal.field_72750_J;
            // Read on every call, not on the throttle. Culled is what is left of the loaded total
            // after hidden and rendered, clamped at zero: total 50, rendered 30 and hidden 25 give
            // -5, shown as 0.
            displayer.fact(DebugGroup.RENDERING, "Entities").value(rendered).text('/').value(total)
                    .text(", ").value(hidden).text(" hidden, ").value(Math.max(0, total - hidden - rendered))
                    .text(" culled");
            displayer.fact(DebugGroup.RENDERING, "Loaded Entities").value(total);
        }
    }

    /** Active fullscreen shader/post effect name, only while one is active. */
    public static final class PostEffect implements DebugScreenEntry {

        private final Minecraft mc = Minecraft.func_71410_x();
        private String name;

        public PostEffect() {}

        @Override
        public void display(DebugScreenDisplayer displayer, DebugContext context) {
            // The name is sampled on the throttle; a null renderer or a false func_147702_a clears
            // it to null, which hides the line until a later sample finds an active effect.
            if (context.isSampleDue()) {
                final EntityRenderer renderer = mc.field_71460_t;
                name = renderer != null && renderer.func_147702_a()
                        ? renderer.func_147706_e().func_148022_b()
                        : null;
            }
            if (name != null) {
                displayer.fact(DebugGroup.RENDERING, "Post Effect").value(name);
            }
        }
    }

    /**
     * Extracts the sprite count from an animated-sprite readout such as
     * {@code "A: 42"}; {@code null} when the readout does not start with
     * the {@code "A: "} marker.
     */
    static String spritesValue(String ticker) {
        // Also returns null for a null ticker; for "A: 42" the three-character prefix is cut,
        // leaving "42".
        if (ticker != null && ticker.startsWith(SPRITES_PREFIX)) {
            return ticker.substring(SPRITES_PREFIX.length());
        }
        return null;
    }

    /**
     * Strips a chunk-provider label up to its first colon and space; a
     * label without the separator is returned whole.
     */
    static String chunkCacheValue(String provider) {
        // indexOf finds the first ": ", so "Cache: 12: x" yields "12: x"; the provider string must
        // not be null, since indexOf is called on it directly.
        final int at = provider.indexOf(COLON);
        return at < 0 ? provider : provider.substring(at + COLON.length());
    }
}
