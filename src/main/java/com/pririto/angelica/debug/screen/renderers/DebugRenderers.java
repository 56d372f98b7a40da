package com.pririto.angelica.debug.screen.renderers;

import com.pririto.angelica.debug.screen.DebugEntryDef;
import com.pririto.angelica.debug.screen.DebugRegistry;
import com.pririto.angelica.debug.screen.DebugScreenEntries;

import net.minecraft.client.Minecraft;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;

/**
 * Owns the lifecycle of the in-world debug renderers -- the entry point for code outside this
 * package. {@link #onEnabledChanged()} syncs the renderers with their entries' enabled state.
 *
 * Nothing allocates until the first renderer is enabled; while any is on, one change tracker is
 * registered with the world so block changes feed the dirty flags. Disabling the last one
 * unregisters the tracker and frees the retired meshes and scratch memory.
 */
public final class DebugRenderers {

    /** Live scheduler/handler pair once the first renderer enables; null while everything is off. */
    private static DebugWorldRenderHandler handler;

    /** Whether {@link #handler}'s tracker is currently in its world's accessor list. */
    private static boolean listening;

    /**
     * Static holder only; not instantiable.
     */
    private DebugRenderers() {}

    /**
     * A fresh instance for a world-renderer catalog def, dispatching on its kind; called once per def
     * on first activation ({@link DebugRenderSlots}).
     */
    static DebugWorldRenderer create(DebugEntryDef def) {
        // Kinds must stay in step with isWorldRenderer's 29 to 37 range; a kind in that range with
        // no case here throws.
        return switch (def.kind) {
            case DebugScreenEntries.KIND_CHUNK_BORDERS -> new ChunkBordersRenderer();
            case DebugScreenEntries.KIND_CHUNK_SECTION_VISIBILITY -> new SectionVisibilityRenderer();
            case DebugScreenEntries.KIND_VISUALIZE_BLOCK_LIGHT_LEVELS -> new LightLevelRenderer(false);
            case DebugScreenEntries.KIND_VISUALIZE_SKY_LIGHT_LEVELS -> new LightLevelRenderer(true);
            case DebugScreenEntries.KIND_VISUALIZE_HEIGHTMAP -> new HeightmapRenderer();
            case DebugScreenEntries.KIND_VISUALIZE_COLLISION_BOXES -> new CollisionBoxRenderer();
            case DebugScreenEntries.KIND_VISUALIZE_SOLID_FACES -> new SolidFaceRenderer();
            case DebugScreenEntries.KIND_VISUALIZE_WATER_LEVELS -> new WaterLevelRenderer();
            case DebugScreenEntries.KIND_VISUALIZE_ENTITY_SUPPORTING_BLOCK -> new SupportBlockRenderer();
            default -> throw new IllegalArgumentException(def.id);
        };
    }

    /** Whether a def's kind is one of the in-world debug renderers (the kind range 29-37). */
    static boolean isWorldRenderer(DebugEntryDef def) {
        return def.kind >= DebugScreenEntries.KIND_CHUNK_BORDERS && def.kind <= DebugScreenEntries.KIND_VISUALIZE_ENTITY_SUPPORTING_BLOCK;
    }

    /**
     * Reconciles the renderer state with the entries' enabled flags. Lazily brings up and registers
     * the handler on the first enabled renderer, propagates the change to every slot, and
     * attaches/detaches the tracker on the current world as the enabled count crosses zero.
     */
    public static void onEnabledChanged() {
        final DebugRegistry registry = DebugRegistry.MAIN;
        final int n = registry.rendererCount();
        // Nothing is allocated or registered until at least one world renderer is enabled; after
        // that the handler lives for the rest of the session.
        if (handler == null) {
            if (!anyEnabled(registry, n)) {
                return;
            }
            handler = new DebugWorldRenderHandler(registry);
            MinecraftForge.EVENT_BUS.register(handler);
        }
        final DebugRenderSlots slots = handler.slots();
        for (int i = 0; i < n; i++) {
            final DebugEntryDef def = registry.rendererAt(i);
            if (isWorldRenderer(def)) {
                slots.setEnabled(i, def.isEnabled());
            }
        }
        final boolean any = slots.enabledCount() > 0;
        if (!any) {
            // Free the retired meshes now; the handler stays registered.
            handler.processReleases();
        }
        // Attaches or detaches the tracker only when the enabled count crosses zero, so it is
        // never added twice.
        if (any == listening) {
            return;
        }
        listening = any;
        final World world = Minecraft.func_71410_x().field_71441_e;
        // With no world loaded, listening is still updated; onWorldLoad registers the tracker when
        // a world arrives.
        if (world == null) {
            return;
        }
        if (any) {
            world.func_72954_a(slots.changes);
            return;
        }
        world.func_72848_b(slots.changes);
    }

    private static boolean anyEnabled(DebugRegistry registry, int n) {
        for (int i = 0; i < n; i++) {
            final DebugEntryDef def = registry.rendererAt(i);
            if (isWorldRenderer(def) && def.isEnabled()) {
                return true;
            }
        }
        return false;
    }
}
