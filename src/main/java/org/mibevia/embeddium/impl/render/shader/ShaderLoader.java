package org.mibevia.embeddium.impl.render.shader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.mibevia.embeddium.impl.gl.shader.GlShader;
import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;
import org.mibevia.embeddium.impl.gl.shader.ShaderType;

/**
 * Compiles shaders named {@code namespace:path} from the class path resource
 * {@code /assets/<namespace>/shaders/<path>}, with the constants' defines inserted after the {@code #version} line.
 */
public final class ShaderLoader {
    private ShaderLoader() {}

    public static GlShader loadShader(ShaderType type, String name, ShaderConstants constants) {
        return new GlShader(type, name, withDefines(getShaderSource(name), constants));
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
