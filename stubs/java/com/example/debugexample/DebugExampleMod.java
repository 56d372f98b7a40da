// Example of another mod loaded beside the mod by the stand-in FML: it registers a panel and an
// entry through the debug screen API, and adds one line of its own to the F3 text through Forge's
// text event (which line rules can place); binds a tile renderer drawn by a shader of its own and places its
// tile in view of the spawn.
package com.example.debugexample;

import com.pririto.angelica.api.debug.DebugEntryCategory;
import com.pririto.angelica.api.debug.DebugEntrySpec;
import com.pririto.angelica.api.debug.DebugGroupHandle;
import com.pririto.angelica.api.debug.DebugGroupSpec;
import com.pririto.angelica.api.debug.DebugScreenApi;
import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.EntityPig;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

@Mod(modid = "debugexample", name = "Debug Example", version = "1.0")
public class DebugExampleMod {
    private int ticks;

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        DebugGroupHandle group = DebugScreenApi.registerGroup(new DebugGroupSpec("debugexample:stats").title("Debug Example")
            .accent(0x55FFFF).side(DebugGroupHandle.RIGHT).order(450));
        DebugScreenApi.registerEntry(new DebugEntrySpec("debugexample:pigs", DebugEntryCategory.SCREEN_TEXT).name("Pigs nearby")
            .text(handle -> (displayer, context) -> {
                int pigs = 0;
                for (Entity e : context.world().field_72996_f) {
                    double dx = e.field_70165_t - context.player().field_70165_t, dz = e.field_70161_v - context.player().field_70161_v;
                    if (e instanceof EntityPig && dx * dx + dz * dz < 16 * 16) pigs++;
                }
                displayer.fact(group, "Pigs within 16").value(pigs);
            }));
        ClientRegistry.bindTileEntitySpecialRenderer(ExampleTileRenderer.Tile.class, new ExampleTileRenderer());
        MinecraftForge.EVENT_BUS.register(this);
        FMLCommonHandler.instance().bus().register(this);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) ticks++;
    }

    @SubscribeEvent
    public void onWorldLoad(WorldEvent.Load event) {
        event.world.func_147455_a(-4, event.world.func_72976_f(-4, -10) + 1, -10, new ExampleTileRenderer.Tile());
    }

    @SubscribeEvent
    public void onDebugText(RenderGameOverlayEvent.Text event) {
        if (Minecraft.func_71410_x().field_71474_y.field_74330_P) event.left.add("Debug Example: " + ticks + " ticks");
    }
}
