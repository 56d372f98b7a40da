// Stand-in for LaunchWrapper's Launch: reads --tweakClass arguments, lets each tweaker set up the
// class loader, then starts the launch target (the game's main class) through that loader.
package net.minecraft.launchwrapper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

public class Launch {
    public static LaunchClassLoader classLoader;
    public static File minecraftHome;
    public static Map<String, Object> blackboard = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // The game's log4j2 setup logs INFO and above to the console.
        org.apache.logging.log4j.core.config.Configurator.setRootLevel(org.apache.logging.log4j.Level.INFO);
        List<String> tweakNames = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        minecraftHome = new File(".");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--tweakClass") && i + 1 < args.length) tweakNames.add(args[++i]);
            else {
                if (args[i].equals("--gameDir") && i + 1 < args.length) minecraftHome = new File(args[i + 1]);
                rest.add(args[i]);
            }
        }
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(entry, e);
            }
        }
        classLoader = new LaunchClassLoader(urls.toArray(new URL[0]));
        Thread.currentThread().setContextClassLoader(classLoader);
        String target = "net.minecraft.client.main.Main";
        List<String> launchArgs = new ArrayList<>(rest);
        // Tweakers come only from the command line; LaunchWrapper also runs tweak classes that
        // tweakers add to the blackboard's TweakClasses list.
        for (int i = 0; i < tweakNames.size(); i++) {
            String name = tweakNames.get(i);
            classLoader.addClassLoaderExclusion(name.substring(0, name.lastIndexOf('.')));
            ITweaker tweaker = (ITweaker) Class.forName(name, true, classLoader).getDeclaredConstructor().newInstance();
            // The assets folder is always gameDir/assets and the profile null; LaunchWrapper takes
            // them from --assetsDir and --version.
            tweaker.acceptOptions(rest, minecraftHome, new File(minecraftHome, "assets"), null);
            tweaker.injectIntoClassLoader(classLoader);
            if (i == 0) target = tweaker.getLaunchTarget();
            launchArgs.addAll(List.of(tweaker.getLaunchArguments()));
        }
        Class.forName(target, false, classLoader).getMethod("main", String[].class)
            .invoke(null, (Object) launchArgs.toArray(new String[0]));
    }
}
