package com.pririto.angelica.debug.flyby;

import com.pririto.angelica.config.SystemProperties;
import com.pririto.angelica.debug.screen.DebugScreenOverlay;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The flyby run, started when {@code -Dangelica.flyby.visits=N} is set: with the flyby overrides
 * applied, the player circles the spawn for each of N world visits, the debug overlay is logged
 * halfway through each, and after each visit the world is unloaded for a leak check before a new
 * one loads. After the last visit the overrides are restored and the leak check gives its verdict.
 */
public final class FlybyDriver {

    private static final Logger LOGGER = LogManager.getLogger("Angelica/Flyby");
    private static final int TICKS_PER_VISIT = 60;

    private final FlybyDebugOverrides overrides = new FlybyDebugOverrides();
    private final FlybyHeapCheck heap = new FlybyHeapCheck();
    private final int visits;
    private int visit;
    private int tick;

    private FlybyDriver(int visits) {
        this.visits = visits;
    }

    public static void startIfRequested() {
        if (SystemProperties.FLYBY_VISITS > 0) FMLCommonHandler.instance().bus().register(new FlybyDriver(SystemProperties.FLYBY_VISITS));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        final Minecraft mc = Minecraft.func_71410_x();
        if (event.phase != TickEvent.Phase.END || visit >= visits || mc.field_71441_e == null) return;
        if (visit == 0 && tick == 0) {
            LOGGER.info("Flyby: {} visits", visits);
            overrides.apply(mc);
        }
        tick++;
        final double angle = (visit * TICKS_PER_VISIT + tick) * 0.05, x = Math.cos(angle) * 24, z = Math.sin(angle) * 24;
        mc.field_71439_g.func_70012_b(x, mc.field_71441_e.func_72976_f((int) Math.floor(x), (int) Math.floor(z)) + 4.0,
            z, (float) Math.toDegrees(angle) + 180.0F, 20.0F);
        if (tick == TICKS_PER_VISIT / 2) DebugScreenOverlay.INSTANCE.describe(LOGGER, visit + 1);
        if (tick < TICKS_PER_VISIT) return;
        tick = 0;
        visit++;
        mc.loadWorld(null);
        heap.report("visit " + visit);
        if (visit == visits) {
            overrides.restore(mc);
            LOGGER.info("Flyby: overrides restored, debug HUD {}", mc.field_71474_y.field_74330_P);
            heap.finish();
        }
        mc.loadWorld(new WorldClient());
    }
}
