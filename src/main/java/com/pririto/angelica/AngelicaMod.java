/*
 * Forwards the three FML loading phases (pre-init, init, post-init) to the proxy, logging a line
 * before each hand-off.
 */
package com.pririto.angelica;

import com.pririto.angelica.proxy.ClientProxy;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The mod's FML entry point: each lifecycle step is handed to the client proxy. */
@Mod(modid = "angelica", name = "Angelica", version = "1.0")
public class AngelicaMod {
    /**
     * Shared logger under the name "Angelica", public so other classes can log through it.
     */
    public static final Logger LOGGER = LogManager.getLogger("Angelica");

    /**
     * FML fills this field before the event handlers below run, and each of them dereferences it.
     */
    @SidedProxy(clientSide = "com.pririto.angelica.proxy.ClientProxy")
    public static ClientProxy proxy;

    /**
     * FML calls these handlers in order: preInit, then init, then postInit.
     */
    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        LOGGER.info("Pre-initialization");
        proxy.preInit(event);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        LOGGER.info("Initialization");
        proxy.init(event);
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        LOGGER.info("Post-initialization");
        proxy.postInit(event);
    }
}
