package com.pririto.angelica.debug.render;

import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormatElement;

import org.mibevia.embeddium.impl.gl.shader.GlProgram;
import org.mibevia.embeddium.impl.gl.shader.GlShader;
import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;
import org.mibevia.embeddium.impl.gl.shader.ShaderType;
import org.mibevia.embeddium.impl.render.shader.ShaderLoader;

/**
 * The debug passes' programs, linked lazily on first use.
 */
public final class DebugPrograms {
    /**
     * Linked on first request and kept; no synchronisation, so first use is expected on the render
     * thread.
     */
    private static DebugProgram color, textured, lines;

    private DebugPrograms() {}

    public static DebugProgram color() {
        if (color == null) {
            color = link("angelica:debug_color", "angelica:debug.vert", ShaderConstants.EMPTY, false, false);
        }
        return color;
    }

    public static DebugProgram textured() {
        if (textured == null) {
            // The TEXTURED define is passed to both shaders, along with the extra UV attribute.
            textured = link("angelica:debug_textured", "angelica:debug.vert", ShaderConstants.builder().add("TEXTURED").build(), true, false);
        }
        return textured;
    }

    /** The line program: each vertex also carries the other endpoint of its segment in the NORMAL attribute. */
    public static DebugProgram lines() {
        if (lines == null) {
            lines = link("angelica:debug_lines", "angelica:debug_lines.vert", ShaderConstants.EMPTY, false, true);
        }
        return lines;
    }

    private static DebugProgram link(String name, String vertSource, ShaderConstants constants, boolean texCoord, boolean otherEndBinding) {
        // Position and color always; one more for UV, one more for the other endpoint. Lines: 3,
        // textured: 3, color: 2.
        final int attributeCount = 2 + (texCoord ? 1 : 0) + (otherEndBinding ? 1 : 0);
        final String[] attributeNames = new String[attributeCount];
        final int[] attributeLocations = new int[attributeCount];
        // Attribute locations follow the vertex format's usage locations.
        attributeNames[0] = "a_Position";
        attributeLocations[0] = VertexFormatElement.Usage.POSITION.getAttributeLocation();
        attributeNames[1] = "a_Color";
        attributeLocations[1] = VertexFormatElement.Usage.COLOR.getAttributeLocation();
        int nextAttribute = 2;
        if (texCoord) {
            attributeNames[nextAttribute] = "a_TexCoord0";
            // Post-increment so a following otherEndBinding entry lands in the next slot.
            attributeLocations[nextAttribute++] = VertexFormatElement.Usage.PRIMARY_UV.getAttributeLocation();
        }
        if (otherEndBinding) {
            // The segment's other endpoint is stored in the NORMAL slot.
            attributeNames[nextAttribute] = "a_LineOtherEnd";
            // Shares NORMAL's location, so the line vertex format must put the other endpoint
            // where normals would go.
            attributeLocations[nextAttribute] = VertexFormatElement.Usage.NORMAL.getAttributeLocation();
        }
        return new DebugProgram(link(name, vertSource, "angelica:debug.frag", constants, attributeNames, attributeLocations));
    }

    // Binds each attribute name to its location before linking; the shader objects are deleted afterwards.
    public static int link(String name, String vertSource, String fragSource, ShaderConstants constants, String[] attributeNames, int[] attributeLocations) {
        final GlShader vert = ShaderLoader.loadShader(ShaderType.VERTEX, vertSource, constants);
        final GlShader frag = ShaderLoader.loadShader(ShaderType.FRAGMENT, fragSource, constants);
        try {
            final var builder = GlProgram.<Void>builder(name).attachShader(vert).attachShader(frag);
            for (int i = 0; i < attributeNames.length; i++) {
                builder.bindAttribute(attributeNames[i], attributeLocations[i]);
            }
            // Attribute bindings only take effect at link time, so they must all be set before
            // link().
            return builder.link(ctx -> null).handle();
        } finally {
            // Runs also when link throws, so a failed link does not keep the shader objects.
            vert.delete();
            frag.delete();
        }
    }
}
