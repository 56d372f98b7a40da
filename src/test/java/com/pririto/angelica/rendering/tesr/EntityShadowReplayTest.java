package com.pririto.angelica.rendering.tesr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pririto.angelica.api.tesr.TesrMaterial;
import com.pririto.angelica.glsm.GLSMBlend;
import com.pririto.angelica.glsm.GLSMFramebuffer;
import com.pririto.angelica.glsm.GLSMMatrices;
import com.pririto.angelica.testutil.GLReads;
import com.pririto.angelica.testutil.GLTestContext;
import com.pririto.angelica.testutil.TestGame;
import com.pririto.angelica.utils.WorkaroundUtils;

import net.coderbot.iris.pipeline.ShadowRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.Render;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.world.World;
import net.minecraftforge.client.MinecraftForgeClient;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

class EntityShadowReplayTest {
    private static final TesrMaterial GREEN = TesrMaterial.builder().color(0, 1, 0, 1).build();

    /** Draws the entity as a quad at its position through the model batcher. */
    static final class QuadRender extends Render {
        int calls;

        @Override
        public void func_76986_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
            calls++;
            final int[] quad = new int[4 * VertexTransform.INTS_PER_VERTEX];
            final float[][] corners = { { -0.5F, -0.5F }, { 0.5F, -0.5F }, { 0.5F, 0.5F }, { -0.5F, 0.5F } };
            for (int i = 0; i < 4; i++) {
                quad[i * VertexTransform.INTS_PER_VERTEX] = Float.floatToIntBits(corners[i][0]);
                quad[i * VertexTransform.INTS_PER_VERTEX + 1] = Float.floatToIntBits(corners[i][1]);
                quad[i * VertexTransform.INTS_PER_VERTEX + 5] = -1;
            }
            GLSMMatrices.glPushMatrix();
            GLSMMatrices.glTranslated(x, y, z);
            Minecraft.func_71410_x().func_110434_K().func_110577_a(WorkaroundUtils.GL_TEXTURE_2D_WORKAROUND);
            ModelPartBatcher.INSTANCE.drawStream(this, quad, 4, WorkaroundUtils.GL_TEXTURE_2D_WORKAROUND, GREEN);
            GLSMMatrices.glPopMatrix();
        }
    }

    /** Renders the entity at the game's entity spot in one pass, flushes, and reads the centre. */
    private static int[] pass(Minecraft mc, Entity entity, boolean shadow, Matrix4f view) {
        final int fb = mc.func_147110_a().field_147616_f;
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fb);
        GLSMBlend.glClearColor(0, 0, 0, 1);
        GLSMFramebuffer.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        ShadowRenderer.ACTIVE = shadow;
        GLSMMatrices.setModelViewMatrix(view);
        ModelPartBatcher.INSTANCE.beginPass(shadow, 0);
        RenderManager.field_78727_a.func_147937_a(entity, 0);
        TesrBatchRenderer.flush();
        ShadowRenderer.ACTIVE = false;
        return GLReads.rgb(fb, 32, 32);
    }

    /**
     * An entity recorded in the shadow pass (drawn from another view) replays in the main pass without its
     * renderer running again, landing where rendering it directly puts it.
     */
    @Test
    void shadowRecordingReplaysInTheMainView() {
        try (GLTestContext gl = GLTestContext.withStateManager()) {
            final Minecraft mc = TestGame.start(64, 64);
            MinecraftForgeClient.setRenderPass(0);
            final QuadRender render = new QuadRender();
            RenderManager.field_78727_a.field_78729_o.put(EntityPig.class, render);
            ModelPartBatcher.INSTANCE.markBatchSafe(QuadRender.class);
            final EntityPig pig = new EntityPig(new World());
            pig.func_70012_b(0.25, 0, 0, 0, 0);
            final Matrix4f shadowView = new Matrix4f().rotateY((float) Math.PI / 2), mainView = new Matrix4f().translate(-0.25F, 0.1F, 0);

            // Loaded before: an upload inside the entity's rendering could not be replayed.
            mc.func_110434_K().func_110577_a(WorkaroundUtils.GL_TEXTURE_2D_WORKAROUND);
            EntityShadowReplay.beginFrame();
            GLReads.assertRgb(new int[] { 0, 0, 0 }, pass(mc, pig, true, shadowView));
            GLReads.assertRgb(new int[] { 0, 255, 0 }, pass(mc, pig, false, mainView));
            assertEquals(1, render.calls, "replayed, not rendered again");
            final int[] replayed = GLReads.rgb(mc.func_147110_a().field_147616_f, 32, 60);

            EntityShadowReplay.beginFrame();
            GLReads.assertRgb(new int[] { 0, 255, 0 }, pass(mc, pig, false, mainView));
            assertEquals(2, render.calls, "no shadow record this frame: rendered");
            GLReads.assertRgb(replayed, GLReads.rgb(mc.func_147110_a().field_147616_f, 32, 60));
        }
    }
}
