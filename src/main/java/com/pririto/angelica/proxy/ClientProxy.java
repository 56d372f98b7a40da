package com.pririto.angelica.proxy;

import com.gtnewhorizon.gtnhlib.config.ConfigurationManager;
import com.pririto.angelica.client.font.TextMeshDrawer;
import com.pririto.angelica.config.AngelicaConfig;
import com.pririto.angelica.config.CompatConfig;
import com.pririto.angelica.config.FontConfig;
import com.pririto.angelica.debug.F3Graph;
import com.pririto.angelica.debug.flyby.FlybyDriver;
import com.pririto.angelica.debug.screen.DebugScreen;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import me.jellysquid.mods.sodium.client.gui.SodiumGameOptions;
import net.minecraft.client.Minecraft;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraftforge.common.MinecraftForge;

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

    public void preInit(FMLPreInitializationEvent event) {
        ConfigurationManager.registerConfig(AngelicaConfig.class);
        ConfigurationManager.registerConfig(FontConfig.class);
        ConfigurationManager.registerConfig(CompatConfig.class);
    }

    public void init(FMLInitializationEvent event) {
        FMLCommonHandler.instance().bus().register(ClientProxy.class);
        FMLCommonHandler.instance().bus().register(TextMeshDrawer.class);
        FMLCommonHandler.instance().bus().register(F3Graph.class);
        MinecraftForge.EVENT_BUS.register(F3Graph.class);
        FlybyDriver.startIfRequested();
    }

    /** The debug screen freezes its registry on the first client tick and follows F3 every tick. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            DebugScreen.onClientTickStart();
        } else {
            DebugScreen.onClientTickEnd();
        }
    }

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
