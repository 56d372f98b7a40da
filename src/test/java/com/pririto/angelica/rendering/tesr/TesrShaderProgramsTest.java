package com.pririto.angelica.rendering.tesr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pririto.angelica.api.tesr.TesrMaterial;
import com.pririto.angelica.api.tesr.TesrShader;
import com.pririto.angelica.api.tesr.TesrShaderUniforms;
import com.pririto.angelica.glsm.GLSMPrograms;
import com.pririto.angelica.glsm.GLSMTextures;
import com.pririto.angelica.testutil.GLTestContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20;

class TesrShaderProgramsTest {

    private static TesrShader shader(String name, String frag, TesrShaderUniforms uniforms) {
        return new TesrShader(name, new ResourceLocation("angelica", "shaders/tesr_test.vert"),
            new ResourceLocation("angelica", "shaders/" + frag), uniforms);
    }

    /** J21: an addon shader links behind the prelude in both variants and binds with its samplers and the lightmap. */
    @Test
    void addonShaderLinksWithThePreludeAndBinds() {
        try (GLTestContext gl = GLTestContext.withStateManager()) {
            final Minecraft mc = new Minecraft(new File("."), 64, 64);
            mc.field_71460_t = new EntityRenderer(mc);
            final List<String> hooks = new ArrayList<>();
            final TesrShader shader = shader("test", "tesr_test.frag", new TesrShaderUniforms() {
                public void angelica$linked(int program, boolean instanced) {
                    hooks.add("linked " + instanced + " " + (GLSMPrograms.getActiveProgram() == program));
                }

                public void angelica$bound(int program, boolean instanced) {
                    GL20.glUniform4f(GL20.glGetUniformLocation(program, "u_Tint"), 1, 1, 1, 1);
                    hooks.add("bound " + instanced);
                }
            });
            final TesrShaderPrograms.Entry entry = TesrShaderPrograms.entryFor(TesrMaterial.builder().shader(shader).build());

            assertTrue(TesrShaderPrograms.bindBaked(entry, true));
            final int program = GLSMPrograms.getActiveProgram();
            assertEquals(entry.baked.program, program);
            assertTrue(TesrShaderPrograms.instancedAvailable(entry));
            assertEquals(1, GL20.glGetUniformi(program, GL20.glGetUniformLocation(program, "angelica_LightmapTexture")));
            assertEquals(mc.field_71460_t.field_78513_d.func_110552_b(), GLSMTextures.getBoundTextureForServerState(1));
            assertEquals(List.of("linked false true", "linked true true", "bound false"), hooks);

            TesrShaderPrograms.release(entry);
            assertEquals(0, GLSMPrograms.getActiveProgram());
            assertEquals(0, GLSMTextures.getBoundTextureForServerState(1));
            assertTrue(TesrShaderPrograms.bindInstanced(entry));
            TesrShaderPrograms.release(entry);
        }
    }

    /** A body that does not compile disables the shader until the programs are invalidated. */
    @Test
    void brokenBodyFallsBackUntilInvalidated() {
        try (GLTestContext gl = GLTestContext.withStateManager()) {
            new Minecraft(new File("."), 64, 64);
            final TesrShaderPrograms.Entry entry = TesrShaderPrograms.entry(shader("broken", "tesr_broken.frag", null));
            final long failures = TesrShaderPrograms.linkFailures;
            assertFalse(TesrShaderPrograms.bindBaked(entry, false));
            assertFalse(TesrShaderPrograms.bindInstanced(entry));
            assertEquals(failures + 2, TesrShaderPrograms.linkFailures, "each variant fails once, then stays off");
            assertEquals(0, GLSMPrograms.getActiveProgram());
            TesrShaderPrograms.invalidateAll();
            assertFalse(TesrShaderPrograms.bindBaked(entry, false));
            assertEquals(failures + 4, TesrShaderPrograms.linkFailures, "tried again after the reload");
        }
    }

    @Test
    void onlyALeadingVersionLineIsDropped() {
        assertEquals("void main() {}\n", TesrShaderPrelude.stripVersion("a", "/* c */\n// d\n#version 330\nvoid main() {}\n"));
        final String late = "void f();\n#version 330\n";
        assertEquals(late, TesrShaderPrelude.stripVersion("b", late));
    }
}
