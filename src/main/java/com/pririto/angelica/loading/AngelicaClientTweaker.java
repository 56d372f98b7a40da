package com.pririto.angelica.loading;

import java.io.File;
import java.util.List;
import net.minecraft.launchwrapper.ITweaker;
import net.minecraft.launchwrapper.LaunchClassLoader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** LaunchWrapper tweaker: registers the mod's class transformers, then hands over to the game. */
public class AngelicaClientTweaker implements ITweaker {
    public static final Logger LOGGER = LogManager.getLogger("Angelica");

    /** The mod's class transformers, in the order they run. */
    private static final String[] TRANSFORMERS = {};

    @Override
    public void acceptOptions(List<String> args, File gameDir, File assetsDir, String profile) {}

    @Override
    public void injectIntoClassLoader(LaunchClassLoader classLoader) {
        for (String transformer : TRANSFORMERS) {
            LOGGER.info("Registering transformer {}", transformer);
            classLoader.registerTransformer(transformer);
        }
    }

    @Override
    public String getLaunchTarget() {
        return "net.minecraft.client.main.Main";
    }

    @Override
    public String[] getLaunchArguments() {
        return new String[0];
    }
}
