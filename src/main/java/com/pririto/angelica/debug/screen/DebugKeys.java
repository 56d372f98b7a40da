package com.pririto.angelica.debug.screen;

import com.pririto.angelica.api.debug.DebugScreenEntryStatus;
import com.pririto.angelica.mixins.interfaces.IGameSettingsExt;

import net.minecraft.client.Minecraft;

import org.lwjgl.input.Keyboard;

/**
 * The F3 key combinations the help rows name: F6 opens the options, B and G switch hitboxes and
 * chunk borders between off and always, V the verbose renderer rows, 2 the FPS graph.
 */
public final class DebugKeys {

    private DebugKeys() {}

    /** Called for a key pressed while F3 is held; returns whether it was a combination. */
    public static boolean onF3Combo(Minecraft mc, int key) {
        switch (key) {
            case Keyboard.KEY_F6 -> DebugOptionsScreen.open(mc);
            case Keyboard.KEY_B -> toggle(DebugScreenEntries.ENTITY_HITBOXES, DebugScreenEntryStatus.ALWAYS_ON);
            case Keyboard.KEY_G -> toggle(DebugScreenEntries.CHUNK_BORDERS, DebugScreenEntryStatus.ALWAYS_ON);
            case Keyboard.KEY_V -> toggle(DebugScreenEntries.ANGELICA_RENDERER_VERBOSE, DebugScreenEntryStatus.IN_OVERLAY);
            case Keyboard.KEY_2 -> {
                final IGameSettingsExt settings = (IGameSettingsExt) mc.field_71474_y;
                settings.angelica$setShowFpsGraph(!settings.angelica$showFpsGraph());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void toggle(DebugEntryDef def, DebugScreenEntryStatus on) {
        final DebugScreenEntryList entries = DebugScreen.ENTRIES;
        if (entries == null) return;
        entries.setStatus(def, entries.effectiveStatus(def) == DebugScreenEntryStatus.NEVER ? on : DebugScreenEntryStatus.NEVER);
    }
}
