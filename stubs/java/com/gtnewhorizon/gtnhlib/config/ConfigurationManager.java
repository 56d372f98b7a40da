// Stand-in for GTNHLib's ConfigurationManager: keeps the public static fields of a @Config class in
// <config dir>/<modid>.cfg, one "category.field=json value" line each.
package com.gtnewhorizon.gtnhlib.config;

import com.google.gson.Gson;

import cpw.mods.fml.common.Loader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each public static non-final field of the class as a "category.name=JSON" line in the
 * mod's .cfg file, reading stored values on registration and then rewriting the file; GTNHLib
 * itself reads and writes these files through Forge's Configuration format with category blocks
 * and comments, so the two file layouts differ.
 */
public final class ConfigurationManager {

    private static final Gson GSON = new Gson();
    private ConfigurationManager() {}

    /** Reads the class's stored values, then writes the file back with every field. */
    public static void registerConfig(Class<?> configClass) {
        final File file = file(configClass);
        try {
            if (file.isFile()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    final int eq = line.indexOf('=');
                    final Field field = eq < 0 ? null : field(configClass, line.substring(0, eq));
                    if (field != null) field.set(null, GSON.fromJson(line.substring(eq + 1), field.getGenericType()));
                }
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("Bad config file " + file, e);
        }
        save(configClass);
    }

    public static void save(Class<?> configClass) {
        final File file = file(configClass);
        final List<String> lines = new ArrayList<>();
        try {
            for (Field field : configClass.getFields()) {
                if (stored(field)) lines.add(key(configClass, field) + "=" + GSON.toJson(field.get(null)));
            }
            file.getParentFile().mkdirs();
            // Other classes of the same mod share the file, so their lines are kept.
            if (file.isFile()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    final int eq = line.indexOf('=');
                    if (eq > 0 && field(configClass, line.substring(0, eq)) == null) lines.add(line);
                }
            }
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot save config " + file, e);
        }
    }

    private static File file(Class<?> configClass) {
        return new File(Loader.instance().getConfigDir(), configClass.getAnnotation(Config.class).modid() + ".cfg");
    }

    private static String key(Class<?> configClass, Field field) {
        return configClass.getAnnotation(Config.class).category() + "." + field.getName();
    }

    private static boolean stored(Field field) {
        final int mods = field.getModifiers();
        return Modifier.isStatic(mods) && !Modifier.isFinal(mods);
    }

    private static Field field(Class<?> configClass, String key) {
        for (Field field : configClass.getFields()) {
            if (stored(field) && key(configClass, field).equals(key)) return field;
        }
        return null;
    }
}
