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
    private static final String[] TRANSFORMERS = {
        "com.pririto.angelica.glsm.redirect.GLSMRedirectTransformer",
        "com.pririto.angelica.loading.fml.compat.transformers.specific.KaizPatchXTransformer"};

    @Override
    public void acceptOptions(List<String> args, File gameDir, File assetsDir, String profile) {}

    @Override
    public void injectIntoClassLoader(LaunchClassLoader classLoader) {
        // The redirect transformer and its tables come from the parent loader, like this tweaker's package.
        classLoader.addClassLoaderExclusion("com.pririto.angelica.glsm.redirect.");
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
