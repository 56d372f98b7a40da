package org.mibevia.embeddium.impl.render.shader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mibevia.embeddium.impl.gl.shader.GlShader;
import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;
import org.mibevia.embeddium.impl.gl.shader.ShaderType;

/**
 * Compiles shaders named {@code namespace:path} from the class path resource
 * {@code /assets/<namespace>/shaders/<path>}, with the constants' defines inserted after the {@code #version} line
 * and each {@code #import <namespace:path>} line replaced by the source it names.
 */
public final class ShaderLoader {
    private static final Pattern IMPORT = Pattern.compile("^#import <([^>]+)>.*$", Pattern.MULTILINE);

    private ShaderLoader() {}

    public static GlShader loadShader(ShaderType type, String name, ShaderConstants constants) {
        return loadShader(type, name, constants, Map.of());
    }

    /** As above; an import named in {@code sources} (generated code) is taken from there, any other from the class path. */
    public static GlShader loadShader(ShaderType type, String name, ShaderConstants constants, Map<String, String> sources) {
        return new GlShader(type, name, withDefines(resolveImports(getShaderSource(name), sources), constants));
    }

    private static String resolveImports(String source, Map<String, String> sources) {
        final Matcher m = IMPORT.matcher(source);
        final StringBuilder out = new StringBuilder();
        while (m.find()) {
            final String name = m.group(1);
            final String imported = sources.containsKey(name) ? sources.get(name) : getShaderSource(name);
            m.appendReplacement(out, Matcher.quoteReplacement(resolveImports(imported, sources)));
        }
        return m.appendTail(out).toString();
    }

    private static String getShaderSource(String name) {
        final int colon = name.indexOf(':');
        final String path = "/assets/" + name.substring(0, colon) + "/shaders/" + name.substring(colon + 1);
        try (InputStream in = ShaderLoader.class.getResourceAsStream(path)) {
            if (in == null) throw new RuntimeException("Shader not found: " + path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Could not read shader " + path, e);
        }
    }

    /** The source with one line per define after its {@code #version} line (or at the top when it has none). */
    private static String withDefines(String source, ShaderConstants constants) {
        final String defines = String.join("\n", constants.getDefineStrings());
        final int version = source.indexOf("#version");
        if (defines.isEmpty()) return source;
        if (version < 0) return defines + "\n" + source;
        final int eol = source.indexOf('\n', version);
        return eol < 0 ? source + "\n" + defines : source.substring(0, eol + 1) + defines + "\n" + source.substring(eol + 1);
    }
}
