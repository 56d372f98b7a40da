package com.pririto.angelica.proxy;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import me.jellysquid.mods.sodium.client.gui.SodiumGameOptions;
import net.minecraft.client.Minecraft;
import net.minecraft.server.integrated.IntegratedServer;

/** Creates the mod's client parts and registers them with the game's event buses and hook spots. */
public class ClientProxy {
    /** How animated textures are updated; shown on the F3 screen when animation speedup is on. */
    public enum AnimationMode { NONE, VISIBLE_ONLY, ALL }

    public static AnimationMode animationsMode = AnimationMode.VISIBLE_ONLY;

    private static final SodiumGameOptions OPTIONS = new SodiumGameOptions();

    /** The renderer's video options. */
    public static SodiumGameOptions options() {
        return OPTIONS;
    }

    public void preInit(FMLPreInitializationEvent event) {}

    public void init(FMLInitializationEvent event) {}

    public void postInit(FMLPostInitializationEvent event) {}

    /** Mean length of the integrated server's last 100 ticks, in milliseconds (0 without one). */
    public static double integratedTickTime() {
        final IntegratedServer server = Minecraft.func_71410_x().func_71401_C();
        if (server == null) return 0;
        long sum = 0;
        for (long t : server.field_71311_j) sum += t;
        return sum / (double) server.field_71311_j.length * 1.0E-6;
    }
}
