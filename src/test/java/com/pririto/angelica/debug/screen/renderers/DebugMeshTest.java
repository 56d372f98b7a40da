/*
 * Builds one debug mesh with two filled quads and two lines, then uploads it and draws it into a
 * 64x64 viewport through the plain and wide-line paths. It reads the framebuffer back and counts
 * coloured rows in single pixel columns. It also expects loading a shader with an added constant
 * to throw.
 */
package com.pririto.angelica.debug.screen.renderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pririto.angelica.debug.render.DebugDrawScope;
import com.pririto.angelica.debug.render.NativeScratch;
import com.pririto.angelica.glsm.GLSMRasterizer;
import com.pririto.angelica.testutil.GLTestContext;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;
import org.mibevia.embeddium.impl.gl.shader.ShaderType;
import org.mibevia.embeddium.impl.render.shader.ShaderLoader;

class DebugMeshTest {
    /** Rows of column x whose pixel is mostly the given channel (0 red, 1 green, 2 blue). */
    private static int rows(ByteBuffer pixels, int x, int channel) {
        // Pixels are RGBA bytes row by row, so pixel (x, y) starts at (y * 64 + x) * 4. A row
        // counts when the chosen channel is above 200 and the next channel is below 50: green
        // after red, blue after green, red after blue.
        int n = 0;
        for (int y = 0; y < 64; y++) {
            int p = (y * 64 + x) * 4;
            n += (pixels.get(p + channel) & 0xFF) > 200 && (pixels.get(p + (channel + 1) % 3) & 0xFF) < 50 ? 1 : 0;
        }
        return n;
    }

    /** A capture uploaded and drawn through the debug programs: culled fills, 1 px lines and 4 px screen-space lines. */
    @Test
    void meshDrawsFillsThinLinesAndWideLines() {
        try (GLTestContext gl = GLTestContext.withStateManager()) {
            GLSMRasterizer.glViewport(0, 0, 64, 64);
            DebugMeshData data = new DebugMeshData();
            data.begin(0, 0, 0);
            // Across 64 pixels, x from -1 to -0.5 covers columns 0 to 15, so column 4 is expected
            // green in all 64 rows; the mirrored quad would cover columns 48 to 63, where column
            // 60 stays dark.
            data.quad(-1, -1, 0, -0.5, -1, 0, -0.5, 1, 0, -1, 1, 0, 0xFF00FF00); // counter-clockwise: drawn
            data.quad(0.5, -1, 0, 0.5, 1, 0, 1, 1, 0, 1, -1, 0, 0xFF00FF00); // clockwise: culled
            // y 0.5 maps to row 48 and x 0 to 1 spans columns 32 to 63; at column 40 the thick
            // line is expected to cover 4 rows and the thin line at y -0.5 a single row.
            data.line(DebugMeshData.LineWidth.THICK, 0, 0.5, 0, 1, 0.5, 0, 0xFFFF0000);
            data.line(DebugMeshData.LineWidth.THIN, 0, -0.5, 0, 1, -0.5, 0, 0xFF0000FF);
            DebugMesh mesh = new DebugMesh();
            mesh.upload(data, new NativeScratch(64));
            mesh.prepare(new Matrix4f(), 0, 0, 0);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            DebugDrawScope scope = new DebugDrawScope();
            scope.beginWorld();
            // Fills and thin lines are drawn with the colour program and wide lines with the lines
            // program, both inside the world scope.
            mesh.drawPlain(false, DebugMesh.useColor());
            mesh.drawWide(false, DebugMesh.useLines());
            scope.end();
            ByteBuffer pixels = BufferUtils.createByteBuffer(64 * 64 * 4);
            GL11.glReadPixels(0, 0, 64, 64, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            assertEquals(64, rows(pixels, 4, 1));
            assertEquals(0, rows(pixels, 60, 1));
            assertEquals(4, rows(pixels, 40, 0));
            assertEquals(1, rows(pixels, 40, 2));
            // The mesh's GL objects are released before the try block closes the context.
            mesh.delete();

            // A source that does not compile fails with the driver's log.
            assertThrows(RuntimeException.class, () -> ShaderLoader.loadShader(ShaderType.VERTEX, "angelica:debug.vert",
                ShaderConstants.builder().add("a_Position", "1.0").build()));
        }
    }
}
