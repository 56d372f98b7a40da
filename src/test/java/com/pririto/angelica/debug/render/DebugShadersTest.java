package com.pririto.angelica.debug.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

import com.gtnewhorizon.gtnhlib.client.renderer.vertex.DefaultVertexFormat;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormat;
import com.pririto.angelica.glsm.streaming.LineQuads;
import com.pririto.angelica.testutil.GLTestContext;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.system.MemoryUtil;
import org.mibevia.embeddium.impl.gl.shader.GlProgram;
import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;
import org.mibevia.embeddium.impl.gl.shader.ShaderType;
import org.mibevia.embeddium.impl.render.shader.ShaderLoader;

class DebugShadersTest {
    private static int link(String vert, ShaderConstants constants, String extra, int location) {
        return GlProgram.builder("test")
            .attachShader(ShaderLoader.loadShader(ShaderType.VERTEX, vert, constants))
            .attachShader(ShaderLoader.loadShader(ShaderType.FRAGMENT, "angelica:debug.frag", constants))
            .bindAttribute("a_Position", 0).bindAttribute("a_Color", 1).bindAttribute(extra, location)
            .link(ctx -> null).handle();
    }

    /** The defines reach both stages, the bindings hold, and a 4 px wide line covers 4 pixel rows. */
    @Test
    void debugShadersLinkAndWideLinesAreExpandedInScreenSpace() {
        try (GLTestContext gl = new GLTestContext()) {
            int textured = link("angelica:debug.vert", ShaderConstants.builder().add("TEXTURED").build(), "a_TexCoord0", 2);
            assertTrue(glGetUniformLocation(textured, "u_Texture") >= 0);
            int lines = link("angelica:debug_lines.vert", ShaderConstants.EMPTY, "a_LineOtherEnd", 4);
            assertEquals(4, glGetAttribLocation(lines, "a_LineOtherEnd"));

            // One red segment across the middle of the 64x64 window, through an identity MVP.
            VertexFormat plain = DefaultVertexFormat.ALL_FORMATS[2], wide = LineQuads.quadFormat(plain);
            ByteBuffer src = BufferUtils.createByteBuffer(2 * plain.getVertexSize());
            src.putFloat(-0.75f).putFloat(0).putFloat(0).putInt(0xFF0000FF).putFloat(0.75f).putFloat(0).putFloat(0).putInt(0xFF0000FF).flip();
            ByteBuffer dst = BufferUtils.createByteBuffer(6 * wide.getVertexSize());
            LineQuads.expandWithOtherEnd(MemoryUtil.memAddress(src), plain, GL_LINES, 2, MemoryUtil.memAddress(dst));
            glBindVertexArray(glGenVertexArrays());
            glBindBuffer(GL_ARRAY_BUFFER, glGenBuffers());
            glBufferData(GL_ARRAY_BUFFER, dst, GL_STATIC_DRAW);
            int stride = wide.getVertexSize();
            glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0);
            glVertexAttribPointer(1, 4, GL_UNSIGNED_BYTE, true, stride, 12);
            glVertexAttribPointer(4, 3, GL_FLOAT, false, stride, 16);
            for (int i : new int[] {0, 1, 4}) glEnableVertexAttribArray(i);
            glUseProgram(lines);
            glUniformMatrix4fv(glGetUniformLocation(lines, "u_MVP"), false, new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
            glUniform1f(glGetUniformLocation(lines, "u_LineWidth"), 4);
            glUniform2f(glGetUniformLocation(lines, "u_ViewportSize"), 64, 64);
            glViewport(0, 0, 64, 64);
            glClear(GL_COLOR_BUFFER_BIT);
            glDrawArrays(GL_TRIANGLES, 0, 6);
            ByteBuffer column = BufferUtils.createByteBuffer(64 * 4);
            glReadPixels(32, 0, 1, 64, GL_RGBA, GL_UNSIGNED_BYTE, column);
            int red = 0;
            for (int y = 0; y < 64; y++) red += (column.get(y * 4) & 0xFF) > 200 ? 1 : 0;
            assertEquals(4, red);

            // A source that does not compile fails with the driver's log.
            assertThrows(RuntimeException.class, () -> ShaderLoader.loadShader(ShaderType.VERTEX, "angelica:debug.vert",
                ShaderConstants.builder().add("a_Position", "1.0").build()));
        }
    }
}
