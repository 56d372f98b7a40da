/*
 * Tests how TesrShaderPrograms turns a material's TesrShader into GL programs. entryFor resolves a
 * material to an entry. Binding an entry links its variants, calling the uniforms hook's linked
 * method for each, and release unbinds the program and texture unit 1. The static counters
 * bakedBinds and linkFailures record what the tile-entity batch did during a flush. Most checks
 * snapshot a counter, draw through TesrProviderDispatch.tryRender and TesrBatchRenderer.flush,
 * then compare the counter's change and the middle pixel. A last test checks that
 * TesrShaderPrelude.stripVersion removes only a leading version directive.
 */
package com.pririto.angelica.rendering.tesr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pririto.angelica.api.tesr.TesrMaterial;
import com.pririto.angelica.api.tesr.TesrShader;
import com.pririto.angelica.api.tesr.TesrShaderUniforms;
import com.pririto.angelica.glsm.GLSMFramebuffer;
import com.pririto.angelica.glsm.GLSMPrograms;
import com.pririto.angelica.glsm.GLSMTextures;
import com.pririto.angelica.testutil.GLReads;
import com.pririto.angelica.testutil.GLTestContext;
import com.pririto.angelica.testutil.TestGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

class TesrShaderProgramsTest {

    /**
     * Every shader here shares the vertex source tesr_test.vert in the angelica domain. Only the
     * fragment file and the uniforms hook differ, and the hook may be null, as in the broken-body
     * test.
     */
    private static TesrShader shader(String name, String frag, TesrShaderUniforms uniforms) {
        return new TesrShader(name, new ResourceLocation("angelica", "shaders/tesr_test.vert"),
            new ResourceLocation("angelica", "shaders/" + frag), uniforms);
    }

    /** Draws a screen-wide pane in {@code material} through the tile-entity batch and reads the middle pixel. */
    private static int[] drawPane(Minecraft mc, TesrMaterial material) {
        // The pane covers the whole 64x64 target at NDC depth 0, so the pixel read at (32, 32)
        // always lies inside it.
        final int fb = mc.func_147110_a().field_147616_f;
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fb);
        GLSMFramebuffer.glClear(GL11.GL_COLOR_BUFFER_BIT);
        // Pane.func_147500_a throws if it is called, so the pane can only arrive as a queued mesh.
        // The pixel is read only after flush has drawn the batch.
        TesrProviderDispatch.tryRender(new TranslucentPeelTest.Pane(0, material), null, 0, 0, 0);
        TesrBatchRenderer.flush();
        return GLReads.rgb(fb, 32, 32);
    }

    /**
     * An addon shader links behind the prelude in both variants and binds with its samplers and the lightmap;
     * the tile-entity batch draws a material carrying it with its program.
     */
    @Test
    void addonShaderLinksWithThePreludeAndBinds() {
        try (GLTestContext gl = GLTestContext.withStateManager()) {
            final Minecraft mc = TestGame.start(64, 64);
            mc.field_71460_t = new EntityRenderer(mc);
            final List<String> hooks = new ArrayList<>();
            // The hooks record each call in order. The linked entry also records whether the
            // hooked program is already active, so the list checked below shows the order of calls
            // and that the program is bound when linked runs.
            final TesrShader shader = shader("test", "tesr_test.frag", new TesrShaderUniforms() {
                public void angelica$linked(int program, boolean instanced) {
                    hooks.add("linked " + instanced + " " + (GLSMPrograms.getActiveProgram() == program));
                }

                public void angelica$bound(int program, boolean instanced) {
                    // u_Tint is set on every bind. With the white pane, this green is the colour
                    // the draw below must show.
                    GL20.glUniform4f(GL20.glGetUniformLocation(program, "u_Tint"), 0, 1, 0, 1);
                    hooks.add("bound " + instanced);
                }
            });
            final TesrShaderPrograms.Entry entry = TesrShaderPrograms.entryFor(TesrMaterial.builder().shader(shader).build());

            // Binding the baked variant links both variants first. The hook list ends with two
            // linked calls, non-instanced then instanced, followed by a single bound call.
            assertTrue(TesrShaderPrograms.bindBaked(entry, true));
            final int program = GLSMPrograms.getActiveProgram();
            assertEquals(entry.baked.program, program);
            assertTrue(TesrShaderPrograms.instancedAvailable(entry));
            // The prelude's lightmap sampler is set to unit 1. That unit must hold the texture id
            // of mc.field_71460_t.field_78513_d, the DynamicTexture used as the lightmap further
            // down.
            assertEquals(1, GL20.glGetUniformi(program, GL20.glGetUniformLocation(program, "angelica_LightmapTexture")));
            assertEquals(mc.field_71460_t.field_78513_d.func_110552_b(), GLSMTextures.getBoundTextureForServerState(1));
            assertEquals(List.of("linked false true", "linked true true", "bound false"), hooks);

            // release restores program 0 and unbinds unit 1, which the next two asserts check
            // before the instanced variant is bound on its own.
            TesrShaderPrograms.release(entry);
            assertEquals(0, GLSMPrograms.getActiveProgram());
            assertEquals(0, GLSMTextures.getBoundTextureForServerState(1));
            assertTrue(TesrShaderPrograms.bindInstanced(entry));
            TesrShaderPrograms.release(entry);

            final DynamicTexture lightmap = mc.field_71460_t.field_78513_d;
            // Filling the int array with -1 sets every channel of every texel to 255, and
            // func_110564_a is called after the fill. The expected pure green below then comes
            // from the tint alone.
            Arrays.fill(lightmap.func_110565_c(), -1);
            lightmap.func_110564_a();
            final long binds = TesrShaderPrograms.bakedBinds;
            // White pane, green tint: the shader's colour, not the plain draw's.
            GLReads.assertRgb(new int[] { 0, 255, 0 }, drawPane(mc, TesrMaterial.builder().shader(shader).build()));
            // Exactly one baked bind happens during the flush, and the batch leaves program 0
            // active afterwards.
            assertEquals(binds + 1, TesrShaderPrograms.bakedBinds);
            assertEquals(0, GLSMPrograms.getActiveProgram());
        }
    }

    /** A body that does not compile leaves the batch's plain draw, logged once, until the programs are invalidated. */
    @Test
    void brokenBodyFallsBackUntilInvalidated() {
        try (GLTestContext gl = GLTestContext.withStateManager()) {
            final Minecraft mc = TestGame.start(64, 64);
            // The red material colour makes the fallback visible: a red pixel means the plain draw
            // ran instead of the shader.
            final TesrMaterial broken = TesrMaterial.builder().color(1, 0, 0, 1).shader(shader("broken", "tesr_broken.frag", null)).build();
            // The counters are static and keep growing across tests, so only differences from
            // these snapshots are compared.
            final long failures = TesrShaderPrograms.linkFailures, binds = TesrShaderPrograms.bakedBinds;
            GLReads.assertRgb(new int[] { 255, 0, 0 }, drawPane(mc, broken));
            GLReads.assertRgb(new int[] { 255, 0, 0 }, drawPane(mc, broken));
            assertEquals(failures + 2, TesrShaderPrograms.linkFailures, "each variant fails once, then stays off");
            assertEquals(binds, TesrShaderPrograms.bakedBinds);
            assertEquals(0, GLSMPrograms.getActiveProgram());
            // invalidateAll clears the remembered failures. The next draw therefore tries both
            // variants again, adding two more failures for a total of four.
            TesrShaderPrograms.invalidateAll();
            drawPane(mc, broken);
            assertEquals(failures + 4, TesrShaderPrograms.linkFailures, "tried again after the reload");
        }
    }

    @Test
    void onlyALeadingVersionLineIsDropped() {
        // Comment lines before the directive are dropped along with it, and only the code after it
        // remains.
        assertEquals("void main() {}\n", TesrShaderPrelude.stripVersion("a", "/* c */\n// d\n#version 330\nvoid main() {}\n"));
        // A directive that follows other code is left alone, and the source comes back unchanged.
        final String late = "void f();\n#version 330\n";
        assertEquals(late, TesrShaderPrelude.stripVersion("b", late));
    }
}
