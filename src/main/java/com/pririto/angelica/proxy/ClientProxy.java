package com.pririto.angelica.proxy;

import com.gtnewhorizon.gtnhlib.config.ConfigurationManager;
import com.pririto.angelica.client.font.TextMeshDrawer;
import com.pririto.angelica.common.TileTesrTranslucentTest;
import com.pririto.angelica.config.AngelicaConfig;
import com.pririto.angelica.config.CompatConfig;
import com.pririto.angelica.config.FontConfig;
import com.pririto.angelica.debug.F3Graph;
import com.pririto.angelica.debug.flyby.FlybyDriver;
import com.pririto.angelica.debug.screen.DebugScreen;
import com.pririto.angelica.rendering.TesrTranslucentTestRenderers;
import com.pririto.angelica.rendering.tesr.EntityShadowReplay;
import com.pririto.angelica.rendering.tesr.EntityTextureAtlas;
import com.pririto.angelica.rendering.tesr.TesrLightCache;
import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import me.jellysquid.mods.sodium.client.gui.SodiumGameOptions;
import net.coderbot.iris.Iris;
import net.coderbot.iris.pipeline.DeferredWorldRenderingPipeline;
import net.coderbot.iris.pipeline.FixedFunctionWorldRenderingPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

/** Creates the mod's client parts and registers them with the game's event buses and hook spots. */
public class ClientProxy {
    /** How animated textures are updated; shown on the F3 screen when animation speedup is on. */
    public enum AnimationMode { NONE, VISIBLE_ONLY, ALL }

    public static AnimationMode animationsMode = AnimationMode.VISIBLE_ONLY;

    private static final SodiumGameOptions OPTIONS = new SodiumGameOptions();
    /** Where the row of test tiles starts. */
    private static final int TILES_X = -7, TILES_Z = -7;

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
        MinecraftForge.EVENT_BUS.register(ClientProxy.class);
        FlybyDriver.startIfRequested();
        // The shader-pack pipeline as configured: a pack's pipeline when one is chosen, else the fixed-function one.
        Iris.enabled = AngelicaConfig.enableIris;
        Iris.getPipelineManager().setPipeline(Iris.getCurrentPackName() != null ? new DeferredWorldRenderingPipeline(true)
            : new FixedFunctionWorldRenderingPipeline());
        // The test tile renderers, one tile class each.
        ClientRegistry.bindTileEntitySpecialRenderer(TileTesrTranslucentTest.class, new TesrTranslucentTestRenderers.Provider());
        ClientRegistry.bindTileEntitySpecialRenderer(TileTesrTranslucentTest.Model.class, new TesrTranslucentTestRenderers.Model());
        ClientRegistry.bindTileEntitySpecialRenderer(TileTesrTranslucentTest.Decal.class, new TesrTranslucentTestRenderers.Decal());
        ClientRegistry.bindTileEntitySpecialRenderer(TileTesrTranslucentTest.Glow.class, new TesrTranslucentTestRenderers.Glow());
    }

    /** The debug screen freezes its registry on the first client tick and follows F3 every tick. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            DebugScreen.onClientTickStart();
            TesrLightCache.onClientTick();
        } else {
            DebugScreen.onClientTickEnd();
        }
    }

    /** Puts the test tiles in a row in the view of the spawn; two translucent provider panes stand one behind the other. */
    @SubscribeEvent
    public static void onWorldLoad(WorldEvent.Load event) {
        final World world = event.world;
        final TileTesrTranslucentTest[] tiles = { new TileTesrTranslucentTest(0), new TileTesrTranslucentTest(1),
            new TileTesrTranslucentTest.Model(0), new TileTesrTranslucentTest.Model(1), new TileTesrTranslucentTest.Model(2),
            new TileTesrTranslucentTest.Decal(), new TileTesrTranslucentTest.Glow() };
        for (int i = 0; i < tiles.length; i++) world.func_147455_a(TILES_X + i, world.func_72976_f(TILES_X + i, TILES_Z) + 1, TILES_Z, tiles[i]);
        world.func_147455_a(TILES_X, world.func_72976_f(TILES_X, TILES_Z + 1) + 1, TILES_Z + 1, new TileTesrTranslucentTest(1));
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        TesrLightCache.clear();
        EntityShadowReplay.clear();
        EntityTextureAtlas.INSTANCE.clear();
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
