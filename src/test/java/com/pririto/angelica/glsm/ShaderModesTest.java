/*
 * Compiles shader snippets from the state manager's GLSL helpers into real programs and checks
 * what they draw, along with the mode values that follow GLSM state. drawRed clears, uploads the
 * current coverage mode and a colour as uniforms, draws a full-window quad and reads one pixel
 * back. One test checks coverage discard, eye-plane fog and depth-peel pass modes; the other
 * checks that depth echo redirects draws to its framebuffer only when blending is on and depth
 * writes are off.
 */
package com.pririto.angelica.glsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pririto.angelica.glsm.ffp.ClipDistanceGlsl;
import com.pririto.angelica.glsm.ffp.FfpGlsl;
import com.pririto.angelica.glsm.hooks.GLSMConfig;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

class ShaderModesTest {

    private static int shader(int type, String source) {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, source);
        GL20.glCompileShader(id);
        // On a compile failure the shader info log becomes the assertion message.
        assertEquals(GL11.GL_TRUE, GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS), GL20.glGetShaderInfoLog(id));
        return id;
    }

    /** Links the two shaders into a program, checked, and uses it. */
    private static int useProgram(String vertex, String fragment) {
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, shader(GL20.GL_VERTEX_SHADER, vertex));
        GL20.glAttachShader(program, shader(GL20.GL_FRAGMENT_SHADER, fragment));
        GL20.glLinkProgram(program);
        assertEquals(GL11.GL_TRUE, GL20.glGetProgrami(program, GL20.GL_LINK_STATUS), GL20.glGetProgramInfoLog(program));
        GL20.glUseProgram(program);
        return program;
    }

    /** Draws a full-window quad of colour (1, 0, 0, alpha) and returns the red byte read back. */
    private static int drawRed(int program, float alpha) {
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        // Uploads the mode derived from the current GLSM blend state, so the shader's discard
        // follows glEnable and glBlendFunc.
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "u_CoverMode"), CoverageDiscard.mode());
        GL20.glUniform4f(GL20.glGetUniformLocation(program, "u_Color"), 1, 0, 0, alpha);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(-1, -1);
        GL11.glVertex2f(1, -1);
        GL11.glVertex2f(1, 1);
        GL11.glVertex2f(-1, 1);
        GL11.glEnd();
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        // Reads one pixel inside the full-window quad; masking the byte gives 0 to 255.
        GL11.glReadPixels(32, 32, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
        return pixel.get(0) & 0xFF;
    }

    @Test
    void coverageModeDiscardsInTheCompiledSnippetsAndPeelModesFollowThePass() {
        try (var t = new GLSMTestSupport()) {
            StringBuilder vs = new StringBuilder("#version 330 compatibility\n")
                    .append(ClipDistanceGlsl.VS_OUT_DIST0).append('\n').append(ClipDistanceGlsl.VS_OUT_DIST1)
                    .append("\nvoid main() {\n  gl_Position = gl_Vertex;\n");
            ClipDistanceGlsl.appendVsAssign(vs, new String[] {"1.0", "1.0", "1.0", "1.0", "0.0", "0.0", "0.0", "0.0"});
            StringBuilder fs = new StringBuilder("#version 330 compatibility\n").append(DepthPeel.GLSL)
                    .append(CoverageDiscard.GLSL).append(ClipDistanceGlsl.FS_IN_DIST0).append('\n')
                    .append(ClipDistanceGlsl.FS_IN_DIST1).append("\nuniform vec4 u_Color;\nconst vec4 fogParams = vec4(0.0, 1.0, 0.0, 0.0);\n")
                    .append("void main() {\n  ").append(ClipDistanceGlsl.FS_DISCARD).append("  coverageTest(u_Color);\n")
                    .append("  if (u_PeelMode == 99) peelTest();\n  float f;\n");
            FfpGlsl.appendFogFactor(fs, "  ", 1, FfpGlsl.fogDistance(0, "gl_FragCoord"), "fogParams");
            fs.append("  gl_FragColor = vec4(u_Color.rgb * f, " + FfpGlsl.quantizeAlpha("u_Color.a") + " / 255.0 + 1.0);\n}\n");
            int program = useProgram(vs.append("}\n").toString(), fs.toString());

            // With blending off the mode is 0 and a nearly transparent quad still draws full red.
            assertEquals(0, CoverageDiscard.mode());
            assertEquals(255, drawRed(program, 0.001F), "blending off: nothing is discarded");
            GLSMEnable.glEnable(GL11.GL_BLEND);
            GLSMBlend.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Standard alpha blending gives mode 1, where alpha 0.001 is discarded and 0.5 is
            // kept.
            assertEquals(1, CoverageDiscard.mode());
            assertEquals(0, drawRed(program, 0.001F), "alpha coverage below the minimum is discarded");
            assertEquals(255, drawRed(program, 0.5F));
            GLSMBlend.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            assertEquals(3, CoverageDiscard.mode());
            GLSMBlend.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
            assertEquals(2, CoverageDiscard.mode());

            // Eye-plane fog distance is positive in front of the camera: linear fog 1 - d at z = -0.5.
            StringBuilder fog = new StringBuilder("#version 330 compatibility\nconst vec4 fogParams = vec4(-1.0, 1.0, 0.0, 0.0);\n")
                    .append("void main() {\n  vec4 eye = vec4(0.0, 0.0, -0.5, 1.0);\n  float f;\n");
            FfpGlsl.appendFogFactor(fog, "  ", 1, FfpGlsl.fogDistance(1, "eye"), "fogParams");
            int fogProgram = useProgram("#version 330 compatibility\nvoid main() { gl_Position = gl_Vertex; }\n",
                    fog.append("  gl_FragColor = vec4(f, 0.0, 0.0, 1.0);\n}\n").toString());
            // The eye point is at z = -0.5, so the distance is 0.5 and linear fog gives 1 - 0.5 =
            // 0.5, about 128 of 255, within a tolerance of 1.
            assertEquals(128, drawRed(fogProgram, 1), 1);
            GL20.glUseProgram(0);

            // A depth pass selects shader mode 4 and turns coverage discard on, the colour pass
            // selects mode 1, and switching the pass off turns coverage discard off again.
            DepthPeel.setPass(DepthPeel.Pass.DEPTH, true);
            assertEquals(4, DepthPeel.shaderMode());
            assertTrue(GLSMConfig.depthPeel && CoverageDiscard.active());
            DepthPeel.setPass(DepthPeel.Pass.COLOR, false);
            assertEquals(1, DepthPeel.shaderMode());
            DepthPeel.setPass(DepthPeel.Pass.OFF, false);
            assertFalse(CoverageDiscard.active());
        }
    }

    @Test
    void depthEchoRedirectsVisiblyBlendingDrawsWithoutDepthWrites() {
        try (var t = new GLSMTestSupport()) {
            final int echo = GL30.glGenFramebuffers();
            GLSMEnable.glEnable(GL11.GL_DEPTH_TEST);
            GLSMEnable.glEnable(GL11.GL_BLEND);
            DepthEcho.arm(echo, 0);
            // begin refuses while depth writes are on.
            assertFalse(DepthEcho.begin(), "depth writes are on");
            GLSMDepthStencilAlpha.glDepthMask(false);
            assertTrue(DepthEcho.discardsCoverage());
            // begin binds the echo framebuffer and turns depth writes on in the driver; end
            // restores framebuffer 0 and the shadow's depth mask of false.
            assertTrue(DepthEcho.begin());
            assertEquals(echo, GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING));
            assertTrue(GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
            DepthEcho.end();
            assertEquals(0, GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING));
            assertFalse(GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
            // takeEchoed reports that a draw was echoed since arming.
            assertTrue(DepthEcho.takeEchoed());
            GLSMBlend.glColorMask(false, false, false, false);
            assertFalse(DepthEcho.discardsCoverage(), "invisible draws are not echoed");
            DepthEcho.disarm();
        }
    }
}
