/*
 * Builds the catalog of built-in debug entries and registers each one with DebugRegistry.MAIN
 * while the class initializes, in the order the static initializers appear. Every entry passes
 * through add(), which derives a name key from the id and forwards a numeric kind and a flat flag.
 * Text entries carry create() as their factory, which turns the stored kind back into a concrete
 * entry implementation. Gate entries and renderer entries have no factory, and two renderer
 * entries carry onToggle as their handler. Calling bootstrap() is what triggers this registration.
 */
package com.pririto.angelica.debug.screen;

import com.pririto.angelica.api.debug.DebugEntryCategory;
import com.pririto.angelica.api.debug.DebugEntryHandle;
import com.pririto.angelica.api.debug.DebugEntrySpec;
import com.pririto.angelica.api.debug.DebugScreenEntry;
import com.pririto.angelica.api.debug.DebugScreenEntryStatus;
import com.pririto.angelica.config.AngelicaConfig;
import com.pririto.angelica.debug.ChunkDebugMinimap;
import com.pririto.angelica.debug.screen.entries.AngelicaEntries;
import com.pririto.angelica.debug.screen.entries.AngelicaRendererEntry;
import com.pririto.angelica.debug.screen.entries.AngelicaShadersEntry;
import com.pririto.angelica.debug.screen.entries.ForgeBrandingsEntry;
import com.pririto.angelica.debug.screen.entries.HeaderEntries;
import com.pririto.angelica.debug.screen.entries.LookingAtBlockEntry;
import com.pririto.angelica.debug.screen.entries.MemoryEntry;
import com.pririto.angelica.debug.screen.entries.PositionEntries;
import com.pririto.angelica.debug.screen.entries.RenderingEntries;
import com.pririto.angelica.debug.screen.entries.SystemSpecsEntry;

import net.minecraft.client.renderer.entity.RenderManager;

/**
 * The catalog of all built-in debug entries (text panes + renderer overlays). Each entry is built with
 * one of:
 *
 * <pre>text(id, defaultStatus, performanceStatus)                  // overlay row, created by create()
 * gate(id, defaultStatus, performanceStatus)                  // text-category entry without a factory
 * renderer(id, defaultStatus, performanceStatus).toggle(handler) // renderer overlay toggle</pre>
 *
 * Text entries' concrete behavior lives in the entry classes under {@code screen/entries/}; this
 * catalog only declares identity and default visibility.
 */
public final class DebugScreenEntries {
    /**
     * Kind numbers are the only link between a registered entry and the switches in create() and
     * onToggle(), so each must stay unique among those switches. The values skip 19, 24, 25 and
     * 27, and 0 is passed for entries that neither switch needs to dispatch.
     */
    public static final int KIND_GAME_VERSION = 1;
    public static final int KIND_FPS = 2;
    public static final int KIND_TPS = 3;
    public static final int KIND_PLAYER_POSITION = 4;
    public static final int KIND_PLAYER_SECTION_POSITION = 5;
    public static final int KIND_PLAYER_SPEED = 6;
    public static final int KIND_BIOME = 7;
    public static final int KIND_LIGHT_LEVELS = 8;
    public static final int KIND_HEIGHTMAP = 9;
    public static final int KIND_CHUNK_RENDER_STATS = 10;
    public static final int KIND_ENTITY_RENDER_STATS = 11;
    public static final int KIND_PARTICLE_RENDER_STATS = 12;
    public static final int KIND_CHUNK_SOURCE_STATS = 13;
    public static final int KIND_MEMORY = 14;
    public static final int KIND_SYSTEM_SPECS = 15;
    public static final int KIND_LOOKING_AT_BLOCK = 16;
    public static final int KIND_FORGE_BRANDINGS = 17;
    public static final int KIND_ANGELICA_RENDERER = 18;
    public static final int KIND_ANGELICA_SHADERS = 20;
    public static final int KIND_ANGELICA_DYNAMIC_LIGHTS = 21;
    public static final int KIND_ANGELICA_FOG = 22;
    public static final int KIND_ANGELICA_ANIMATIONS = 23;
    public static final int KIND_HELP = 26;
    public static final int KIND_ENTITY_HITBOXES = 28;
    public static final int KIND_CHUNK_BORDERS = 29;
    public static final int KIND_CHUNK_SECTION_VISIBILITY = 30;
    public static final int KIND_VISUALIZE_BLOCK_LIGHT_LEVELS = 31;
    public static final int KIND_VISUALIZE_SKY_LIGHT_LEVELS = 32;
    public static final int KIND_VISUALIZE_HEIGHTMAP = 33;
    public static final int KIND_VISUALIZE_COLLISION_BOXES = 34;
    public static final int KIND_VISUALIZE_SOLID_FACES = 35;
    public static final int KIND_VISUALIZE_WATER_LEVELS = 36;
    public static final int KIND_VISUALIZE_ENTITY_SUPPORTING_BLOCK = 37;
    public static final int KIND_ANGELICA_CHUNK_MINIMAP = 38;
    public static final int KIND_POST_EFFECT = 39;

    /**
     * add() joins this prefix to the id with colons turned into dots, so "minecraft:fps" becomes
     * "angelica.debug.entry.minecraft.fps". As a compile-time constant it is already usable by the
     * field initializers that follow it.
     */
    private static final String NAME_KEY_PREFIX = "angelica.debug.entry.";

    /**
     * For every entry below, the first status is the normal default and the second is the default
     * in the performance preset. The trailing boolean is forwarded unchanged to registerBuiltin as
     * the flat flag.
     */
    public static final DebugEntryDef GAME_VERSION = add(text("minecraft:game_version",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_GAME_VERSION, false);
    /**
     * FPS is one of the few entries that do not drop out in the performance preset, where it
     * becomes ALWAYS_ON instead of NEVER.
     */
    public static final DebugEntryDef FPS = add(text("minecraft:fps",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.ALWAYS_ON), KIND_FPS, false);
    /**
     * TPS stays IN_OVERLAY in both presets and is one of the entries registered with flat set to
     * true.
     */
    public static final DebugEntryDef TPS = add(text("minecraft:tps",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.IN_OVERLAY), KIND_TPS, true);
    public static final DebugEntryDef PLAYER_POSITION = add(text("minecraft:player_position",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_PLAYER_POSITION, false);
    public static final DebugEntryDef PLAYER_SECTION_POSITION = add(text("minecraft:player_section_position",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_PLAYER_SECTION_POSITION, false);
    public static final DebugEntryDef PLAYER_SPEED = add(text("minecraft:player_speed",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_PLAYER_SPEED, false);
    public static final DebugEntryDef BIOME = add(text("minecraft:biome",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_BIOME, false);
    public static final DebugEntryDef LIGHT_LEVELS = add(text("minecraft:light_levels",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_LIGHT_LEVELS, false);
    public static final DebugEntryDef HEIGHTMAP = add(text("minecraft:heightmap",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_HEIGHTMAP, false);
    /**
     * This entry and the next three all map to RenderingEntries.RenderStats in create(), which
     * receives the kind so it can tell the four apart.
     */
    public static final DebugEntryDef CHUNK_RENDER_STATS = add(text("minecraft:chunk_render_stats",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_CHUNK_RENDER_STATS, false);
    public static final DebugEntryDef ENTITY_RENDER_STATS = add(text("minecraft:entity_render_stats",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_ENTITY_RENDER_STATS, false);
    public static final DebugEntryDef PARTICLE_RENDER_STATS = add(text("minecraft:particle_render_stats",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_PARTICLE_RENDER_STATS, false);
    /**
     * Declared between the particle and chunk-source stats, so it is registered in that position
     * even though its kind is the highest text kind.
     */
    public static final DebugEntryDef POST_EFFECT = add(text("minecraft:post_effect",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_POST_EFFECT, false);
    public static final DebugEntryDef CHUNK_SOURCE_STATS = add(text("minecraft:chunk_source_stats",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_CHUNK_SOURCE_STATS, false);
    /**
     * Memory keeps IN_OVERLAY in the performance preset, alongside TPS and the Angelica renderer
     * entry.
     */
    public static final DebugEntryDef MEMORY = add(text("minecraft:memory",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.IN_OVERLAY), KIND_MEMORY, false);
    public static final DebugEntryDef SYSTEM_SPECS = add(text("minecraft:system_specs",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_SYSTEM_SPECS, false);
    public static final DebugEntryDef LOOKING_AT_BLOCK = add(text("minecraft:looking_at_block",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_LOOKING_AT_BLOCK, true);

    public static final DebugEntryDef FORGE_BRANDINGS = add(text("forge:brandings",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_FORGE_BRANDINGS, false);

    // Angelica renderer/runtime state.
    public static final DebugEntryDef ANGELICA_RENDERER = add(text("angelica:renderer",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.IN_OVERLAY), KIND_ANGELICA_RENDERER, true);
    /**
     * A gate with NEVER in both presets and no ALWAYS support. It uses kind 0 because it has no
     * factory for create() to dispatch.
     */
    public static final DebugEntryDef ANGELICA_RENDERER_VERBOSE = add(gate("angelica:renderer_verbose",
        DebugScreenEntryStatus.NEVER, DebugScreenEntryStatus.NEVER)
        .supportsAlways(false), 0, false);
    static {
        // The shaders entry only exists when Iris is enabled.
        if (AngelicaConfig.enableIris) {
            // No field holds this entry. Because static blocks run in textual order, it registers
            // after the verbose renderer gate and before the dynamic-lights entry.
            // AngelicaConfig.enableIris is read only once, at class initialization. When the flag
            // is off, KIND_ANGELICA_SHADERS never reaches create().
            add(text("angelica:shaders",
                DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_ANGELICA_SHADERS, true);
        }
    }
    public static final DebugEntryDef ANGELICA_DYNAMIC_LIGHTS = add(text("angelica:dynamic_lights",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_ANGELICA_DYNAMIC_LIGHTS, true);
    /**
     * Fog is the only text entry here that is hidden by default as well as in the performance
     * preset.
     */
    public static final DebugEntryDef ANGELICA_FOG = add(text("angelica:fog",
        DebugScreenEntryStatus.NEVER, DebugScreenEntryStatus.NEVER), KIND_ANGELICA_FOG, true);
    public static final DebugEntryDef ANGELICA_ANIMATIONS = add(text("angelica:animations",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), KIND_ANGELICA_ANIMATIONS, true);

    /** Gate entries: registered without a text factory, so they produce no rows of their own. */
    public static final DebugEntryDef OTHER_LEFT = add(gate("angelica:other_left",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER)
        .supportsAlways(false), 0, false);
    /**
     * Mirrors OTHER_LEFT: a row-less gate shown by default, dropped in the performance preset, and
     * unable to be set to ALWAYS.
     */
    public static final DebugEntryDef OTHER_RIGHT = add(gate("angelica:other_right",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER)
        .supportsAlways(false), 0, false);

    /**
     * Unlike the gates, help is a real text entry built by create() as HeaderEntries.Help. It
     * shares their restriction against the ALWAYS status.
     */
    public static final DebugEntryDef HELP = add(text("angelica:help",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER)
        .supportsAlways(false), KIND_HELP, false);

    /**
     * The crosshair renderer has kind 0 and no toggle handler, so it never reaches onToggle(). It
     * is also the only renderer shown by default.
     */
    public static final DebugEntryDef THREE_DIMENSIONAL_CROSSHAIR = add(renderer("minecraft:3d_crosshair",
        DebugScreenEntryStatus.IN_OVERLAY, DebugScreenEntryStatus.NEVER), 0, false);
    /**
     * The hitbox renderer routes its toggle through onToggle(), which updates a RenderManager
     * static flag to match the new state.
     */
    public static final DebugEntryDef ENTITY_HITBOXES = add(renderer("minecraft:entity_hitboxes",
        DebugScreenEntryStatus.NEVER, DebugScreenEntryStatus.NEVER).toggle(DebugScreenEntries::onToggle),
        KIND_ENTITY_HITBOXES, false);
    /**
     * This renderer and those after it, up to the minimap, have kinds but no toggle handler.
     * Neither create() nor onToggle() matches their kinds.
     */
    public static final DebugEntryDef CHUNK_BORDERS = add(renderer("minecraft:chunk_borders",
        DebugScreenEntryStatus.NEVER, DebugScreenEntryStatus.NEVER), KIND_CHUNK_BORDERS, false);
    public static final DebugEntryDef CHUNK_SECTION_VISIBILITY = add(renderer("minecraft:chunk_section_visibility",
        DebugScreenEntryStatus.NEVER, DebugScreenEntryStatus.NEVER), KIND_CHUNK_SECTION_VISIBILITY, false);
    public static final DebugEntryDef VISUALIZE_BLOCK_LIGHT_LEVELS = add(renderer("minecraft:visualize_block_light_levels",
        DebugScreenEntryStatus.NEVER, DebugScreenEntryStatus.NEVER), KIND_VISUALIZE_BLOCK_LIGHT_LEVELS, false);
    public static final DebugEntryDef VISUALIZE_SKY_LIGHT_LEVELS = add(renderer("minecraft:visualize_sky_light_levels",
        DebugScreenEntryStatus.NEVER, DebugScreenEntryStatus.NEVER), KIND_VISUALIZE_SKY_LIGHT_LEVELS, false);
    public static final DebugEntryDef VISUALIZE_HEIGHTMAP = add(renderer("minecraft:visualize_heightmap",
        DebugScreenEntryStatus.NEVER, DebugScreenEntryStatus.NEVER), KIND_VISUALIZE_HEIGHTMAP, false);
    public static final DebugEntryDef VISUALIZE_COLLISION_BOXES = add(renderer("minecraft:visualize_collision_boxes",
        DebugScreenEntryStatus.NEVER, DebugScreenEntryStatus.NEVER), KIND_VISUALIZE_COLLISION_BOXES, false);
    public static final DebugEntryDef VISUALIZE_SOLID_FACES = add(renderer("minecraft:visualize_solid_faces",
        DebugScreenEntryStatus.NEVER, DebugScreenEntryStatus.NEVER), KIND_VISUALIZE_SOLID_FACES, false);
    public static final DebugEntryDef VISUALIZE_WATER_LEVELS = add(renderer("minecraft:visualize_water_levels",
        DebugScreenEntryStatus.NEVER, DebugScreenEntryStatus.NEVER), KIND_VISUALIZE_WATER_LEVELS, false);
    public static final DebugEntryDef VISUALIZE_ENTITY_SUPPORTING_BLOCK = add(renderer("minecraft:visualize_entity_supporting_block",
        DebugScreenEntryStatus.NEVER, DebugScreenEntryStatus.NEVER), KIND_VISUALIZE_ENTITY_SUPPORTING_BLOCK, false);
    public static final DebugEntryDef ANGELICA_CHUNK_MINIMAP = add(renderer("angelica:chunk_minimap",
        DebugScreenEntryStatus.NEVER, DebugScreenEntryStatus.NEVER).toggle(DebugScreenEntries::onToggle),
        KIND_ANGELICA_CHUNK_MINIMAP, false);

    private DebugScreenEntries() {
    }

    /** Calling this forces class initialization, which registers the entries above. */
    static void bootstrap() {
    }

    /**
     * The registry's factory for text entries. The handle is cast back to DebugEntryDef, which
     * assumes it is the object that registerBuiltin returned. Method-reference cases become
     * stateless DebugScreenEntry lambdas, while the `new` cases give each call its own instance.
     */
    private static DebugScreenEntry create(DebugEntryHandle entry) {
        DebugEntryDef def = (DebugEntryDef) entry;
        return switch (def.kind) {
            case KIND_GAME_VERSION -> HeaderEntries::gameVersion;
            case KIND_FPS -> HeaderEntries::fps;
            case KIND_TPS -> RenderingEntries::tps;
            case KIND_PLAYER_POSITION -> new PositionEntries.PlayerPosition();
            case KIND_PLAYER_SECTION_POSITION -> PositionEntries::sectionPosition;
            case KIND_PLAYER_SPEED -> PositionEntries::speed;
            case KIND_BIOME -> new PositionEntries.Biome();
            case KIND_LIGHT_LEVELS -> PositionEntries::lightLevels;
            case KIND_HEIGHTMAP -> PositionEntries::heightmap;
            // One class covers four kinds. For example, KIND_MEMORY is not here, but
            // KIND_CHUNK_SOURCE_STATS (13) reaches RenderStats with 13.
            case KIND_CHUNK_RENDER_STATS, KIND_ENTITY_RENDER_STATS, KIND_PARTICLE_RENDER_STATS, KIND_CHUNK_SOURCE_STATS ->
                new RenderingEntries.RenderStats(def.kind);
            case KIND_MEMORY -> new MemoryEntry();
            case KIND_SYSTEM_SPECS -> new SystemSpecsEntry();
            case KIND_LOOKING_AT_BLOCK -> new LookingAtBlockEntry();
            case KIND_FORGE_BRANDINGS -> new ForgeBrandingsEntry();
            case KIND_ANGELICA_RENDERER -> new AngelicaRendererEntry();
            case KIND_ANGELICA_SHADERS -> new AngelicaShadersEntry();
            case KIND_ANGELICA_DYNAMIC_LIGHTS -> AngelicaEntries::dynamicLights;
            case KIND_ANGELICA_FOG -> AngelicaEntries::fog;
            case KIND_ANGELICA_ANIMATIONS -> AngelicaEntries::animations;
            case KIND_HELP -> new HeaderEntries.Help();
            case KIND_POST_EFFECT -> new RenderingEntries.PostEffect();
            // Reached only if a text() entry is registered with a kind missing from this switch,
            // such as 0. The exception message carries the entry id so the bad registration is
            // easy to find.
            default -> throw new IllegalArgumentException(def.id);
        };
    }

    /** Applies the side effects of toggling entity hitboxes and the chunk minimap. */
    private static void onToggle(DebugEntryHandle entry, boolean enabled) {
        // Only ENTITY_HITBOXES and ANGELICA_CHUNK_MINIMAP pass onToggle as their handler, so the
        // cast relies on those registrations.
        DebugEntryDef def = (DebugEntryDef) entry;
        // There is no default branch, so a toggle for any other kind is ignored without error.
        switch (def.kind) {
            // The toggle state is copied directly into this RenderManager static field. Disabling
            // writes false, and enabling writes true.
            case KIND_ENTITY_HITBOXES -> RenderManager.field_85095_o = enabled;
            case KIND_ANGELICA_CHUNK_MINIMAP -> {
                // The minimap is started or stopped through ChunkDebugMinimap's enable() and
                // disable() methods rather than through a stored flag.
                if (enabled) ChunkDebugMinimap.enable(); else ChunkDebugMinimap.disable();
            }
        }
    }

    /**
     * Builds a SCREEN_TEXT spec with both default statuses and create as its factory. Callers may
     * chain further settings, such as supportsAlways(false), before add().
     */
    private static DebugEntrySpec text(String id, DebugScreenEntryStatus defaultStatus,
                                       DebugScreenEntryStatus performanceStatus) {
        return new DebugEntrySpec(id, DebugEntryCategory.SCREEN_TEXT)
            .defaults(defaultStatus, performanceStatus)
            .text(DebugScreenEntries::create);
    }

    /**
     * Builds a SCREEN_TEXT spec like text(), but without attaching a factory. An entry built this
     * way has visibility settings but produces no rows.
     */
    private static DebugEntrySpec gate(String id, DebugScreenEntryStatus defaultStatus,
                                       DebugScreenEntryStatus performanceStatus) {
        return new DebugEntrySpec(id, DebugEntryCategory.SCREEN_TEXT)
            .defaults(defaultStatus, performanceStatus);
    }

    /**
     * Builds a RENDERER-category spec with defaults only. Callers attach a toggle handler when
     * switching it needs a side effect.
     */
    private static DebugEntrySpec renderer(String id, DebugScreenEntryStatus defaultStatus,
                                           DebugScreenEntryStatus performanceStatus) {
        return new DebugEntrySpec(id, DebugEntryCategory.RENDERER)
            .defaults(defaultStatus, performanceStatus);
    }

    /**
     * Sets the derived name key on the spec, then registers it as a built-in entry with MAIN. The
     * returned DebugEntryDef carries the kind that create() and onToggle() later read. For
     * example, "angelica:fog" gets the name "angelica.debug.entry.angelica.fog".
     */
    private static DebugEntryDef add(DebugEntrySpec spec, int kind, boolean flat) {
        return DebugRegistry.MAIN.registerBuiltin(spec.name(NAME_KEY_PREFIX + spec.getId().replace(':', '.')),
            kind, flat);
    }
}
