/*
 * Saves class bytes from before and after a transformer step for inspection. With the system
 * property unset, dumpClass returns at once. Otherwise it writes each non-null array under a
 * folder named after the transformer's class.
 */
package com.pririto.angelica.loading.shared;

import com.pririto.angelica.loading.AngelicaClientTweaker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes a transformed class before and after the transformer ran, when the JVM is started with
 * -Dangelica.dumpClassesDir=DIR: DIR/TransformerName/class/Name.before.class and .after.class.
 */
public final class AngelicaClassDump {
    /**
     * Read once at class initialisation, so setting the property later has no effect.
     */
    private static final String DIR = System.getProperty("angelica.dumpClassesDir");

    private AngelicaClassDump() {}

    public static void dumpClass(String name, byte[] before, byte[] after, Object transformer) {
        if (DIR == null) return;
        // Dots become folders: class a.b.C with transformer T gives DIR/T/a/b/C, and the suffixes
        // are appended to that path text.
        final Path base = Path.of(DIR, transformer.getClass().getSimpleName(), name.replace('.', '/'));
        try {
            Files.createDirectories(base.getParent());
            if (before != null) Files.write(Path.of(base + ".before.class"), before);
            if (after != null) Files.write(Path.of(base + ".after.class"), after);
        } catch (IOException e) {
            AngelicaClientTweaker.LOGGER.warn("Could not dump class {}", name, e);
        }
    }
}
