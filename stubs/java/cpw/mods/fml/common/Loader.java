// Stand-in for FML's Loader: finds the @Mod classes on the class path, builds them, fills their
// @SidedProxy and @Mod.Instance fields and runs their @Mod.EventHandler lifecycle methods.
package cpw.mods.fml.common;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Loader {
    private static final Logger LOGGER = LogManager.getLogger("FML");
    private static final byte[] MOD_DESC = "Lcpw/mods/fml/common/Mod;".getBytes(StandardCharsets.US_ASCII);
    private static final Loader INSTANCE = new Loader();
    private final List<ModContainer> mods = new ArrayList<>();
    private File mcDir = new File(".");

    public static Loader instance() {
        return INSTANCE;
    }

    public File getConfigDir() {
        return new File(mcDir, "config");
    }

    public List<ModContainer> getModList() {
        return Collections.unmodifiableList(mods);
    }

    public List<ModContainer> getActiveModList() {
        return getModList();
    }

    /** Discovers and constructs the mods and runs pre-init (the game calls this once its window is up). */
    public void loadMods(File gameDir) {
        mcDir = gameDir;
        getConfigDir().mkdirs();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String name : discover()) {
            try {
                Class<?> cls = Class.forName(name, true, loader);
                Mod mod = cls.getAnnotation(Mod.class);
                if (mod == null) continue;
                Object instance = cls.getDeclaredConstructor().newInstance();
                for (Field f : cls.getDeclaredFields()) {
                    SidedProxy proxy = f.getAnnotation(SidedProxy.class);
                    f.setAccessible(true);
                    if (proxy != null) {
                        f.set(null, Class.forName(proxy.clientSide(), true, loader).getDeclaredConstructor().newInstance());
                    } else if (f.isAnnotationPresent(Mod.Instance.class)) {
                        f.set(Modifier.isStatic(f.getModifiers()) ? null : instance, instance);
                    }
                }
                // Mods keep discovery order here and dependencies() is never read, unlike FML,
                // which sorts mods by their declared dependencies.
                mods.add(new Container(mod, instance));
                LOGGER.info("Constructed mod {} ({})", mod.modid(), name);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct mod " + name, e);
            }
        }
        post(new FMLPreInitializationEvent());
    }

    /** Runs init and post-init on every mod (the game calls this once its own parts are up). */
    public void initializeMods() {
        post(new FMLInitializationEvent());
        post(new FMLPostInitializationEvent());
        LOGGER.info("Forge Mod Loader has successfully loaded {} mods", mods.size());
    }

    private void post(Object event) {
        for (ModContainer mc : mods) {
            for (Method m : mc.getMod().getClass().getDeclaredMethods()) {
                if (!m.isAnnotationPresent(Mod.EventHandler.class) || m.getParameterCount() != 1
                    || !m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    m.setAccessible(true);
                    m.invoke(mc.getMod(), event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Mod " + mc.getModId() + " failed in " + m.getName(), e);
                }
            }
        }
    }

    /** Class names in the class path's directories whose bytes carry the @Mod annotation. */
    private static List<String> discover() {
        List<String> found = new ArrayList<>();
        // Only class-path directories are scanned here, and a class counts when its bytes merely
        // contain the @Mod descriptor; FML also scans jars and the mods folder and reads
        // annotations with a class parser.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Path.of(entry);
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class")).sorted().forEach(p -> {
                    try {
                        if (contains(Files.readAllBytes(p), MOD_DESC)) {
                            String rel = root.relativize(p).toString();
                            found.add(rel.substring(0, rel.length() - 6).replace(File.separatorChar, '.'));
                        }
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                });
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return found;
    }

    private static boolean contains(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    private record Container(Mod mod, Object instance) implements ModContainer {
        public String getModId() { return mod.modid(); }

        public String getName() { return mod.name().isEmpty() ? mod.modid() : mod.name(); }

        public Object getMod() { return instance; }
    }
}
