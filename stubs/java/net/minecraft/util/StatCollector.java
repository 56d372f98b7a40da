// Stand-in for the game's StatCollector: translations from the lang files (assets/*/lang/en_US.lang)
// on the class path.
package net.minecraft.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public class StatCollector {
    private static Map<String, String> table;
    private static long lastUpdate;

    private static synchronized Map<String, String> table() {
        if (table == null) reload();
        return table;
    }

    /** Re-reads every lang file (the game does this when the language or resource packs change). */
    public static synchronized void reload() {
        Map<String, String> map = new HashMap<>();
        try {
            ClassLoader loader = StatCollector.class.getClassLoader();
            for (String domain : new String[] { "minecraft", "angelica", "debugexample" }) {
                Enumeration<URL> urls = loader.getResources("assets/" + domain + "/lang/en_US.lang");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                            int eq = line.indexOf('=');
                            // Values stay as written; the game's StringTranslate turns %d and %f
                            // placeholders into %s, so here a number placeholder given a text
                            // argument yields the format error.
                            if (eq > 0 && !line.startsWith("#")) map.put(line.substring(0, eq), line.substring(eq + 1));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the lang files", e);
        }
        table = map;
        lastUpdate = System.currentTimeMillis();
    }

    /** translateToLocal */
    public static String func_74838_a(String key) {
        return table().getOrDefault(key, key);
    }

    /** translateToLocalFormatted */
    public static String func_74837_a(String key, Object... args) {
        String format = func_74838_a(key);
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    /** canTranslate */
    public static boolean func_94522_b(String key) {
        return table().containsKey(key);
    }

    /** getLastTranslationUpdateTimeInMilliseconds */
    public static long func_150827_a() {
        table();
        return lastUpdate;
    }
}
