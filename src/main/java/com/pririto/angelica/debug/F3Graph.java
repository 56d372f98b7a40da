package com.pririto.angelica.debug;

import com.pririto.angelica.mixins.interfaces.IGameSettingsExt;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

/**
 * The frame-time graph at the bottom left of the HUD, drawn while F3 is open and the FPS graph
 * option is on: one bar per frame of the last 240, 60 px for 50 ms, with the average above it.
 */
public final class F3Graph {

    private static final int FRAMES = 240, HEIGHT = 60;
    private static final long[] frameNanos = new long[FRAMES];
    private static int frames;
    private static long lastFrame;

    private F3Graph() {}

    /** GUI pixels the graph and its label take at the bottom of the screen. */
    public static int reservedHeight(FontRenderer font) {
        return HEIGHT + font.field_78288_b + 2;
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        final long now = System.nanoTime();
        if (lastFrame != 0) frameNanos[frames++ % FRAMES] = now - lastFrame;
        lastFrame = now;
    }

    @SubscribeEvent
    public static void onText(RenderGameOverlayEvent.Text event) {
        final Minecraft mc = Minecraft.func_71410_x();
        if (!mc.field_71474_y.field_74330_P || !((IGameSettingsExt) mc.field_71474_y).angelica$showFpsGraph() || frames == 0) return;
        final int bottom = event.resolution.func_78328_b(), top = bottom - HEIGHT;
        final int n = Math.min(frames, FRAMES);
        Gui.func_73734_a(0, top, FRAMES, bottom, 0x90505050);
        long total = 0;
        for (int i = 0; i < n; i++) {
            final long nanos = frameNanos[(frames - n + i) % FRAMES];
            total += nanos;
            final int h = (int) Math.min(HEIGHT, nanos * HEIGHT / 50_000_000L);
            final int color = nanos < 16_700_000L ? 0xFF40C040 : nanos < 33_400_000L ? 0xFFE0C040 : 0xFFE04040;
            Gui.func_73734_a(i, bottom - h, i + 1, bottom, color);
        }
        mc.field_71466_p.func_78261_a(String.format("%.1f ms/frame", total / 1.0E6 / n), 2, top - mc.field_71466_p.field_78288_b - 1, 0xE0E0E0);
    }
}
