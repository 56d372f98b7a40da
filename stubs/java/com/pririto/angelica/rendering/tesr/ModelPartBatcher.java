// Stand-in for the mod's entity model batcher: entity renderers hand it their streamed vertices; in the
// shadow pass they are recorded for EntityShadowReplay, in the main pass recorded commands are replayed under
// the shadow-to-main transform; small entity textures are sampled from the entity texture atlas; all draws are
// queued and drawn at the batch flush.
package com.pririto.angelica.rendering.tesr;

import com.pririto.angelica.api.tesr.TesrMaterial;
import com.pririto.angelica.glsm.GLSMMatrices;
import com.pririto.angelica.glsm.GLSMTextures;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.entity.Render;
import net.minecraft.util.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;

public final class ModelPartBatcher extends BatchQueue {
    public static final ModelPartBatcher INSTANCE = new ModelPartBatcher();
    /** Main view from shadow view, set for each replay. */
    public final Matrix4f replayTransform = new Matrix4f();
    /** Whether entity batching is on. */
    public boolean active = true;
    private final EntityRenderCommands.DrawInputs inputs = new EntityRenderCommands.DrawInputs();
    private final Matrix4f scratch = new Matrix4f();
    private long replayed;

    private final Set<Class<?>> batchSafe = new HashSet<>();

    private ModelPartBatcher() {}

    /** Starts an entity/tile render pass: shadow recording or main-pass replay setup, and the peel's flush count. */
    public void beginPass(boolean shadow, int pass) {
        EntityTextureAtlas.INSTANCE.recycleReleasedRegions();
        EntityShadowReplay.beginPass(shadow, pass);
        TranslucentPeel.beginPass();
    }

    /** Marks a renderer class as drawing only through the batcher. */
    public void markBatchSafe(Class<? extends Render> type) {
        batchSafe.add(type);
    }

    /** 1 when the renderer draws only through the batcher, else 0. */
    public static byte batchState(Render renderer) {
        return (byte) (INSTANCE.batchSafe.contains(renderer.getClass()) ? 1 : 0);
    }

    /** An entity renderer's draw: canonical vertices with the current model-view, texture and material. */
    public void drawStream(Object source, int[] vertices, int vertexCount, ResourceLocation texture, TesrMaterial material) {
        final int textureId = GLSMTextures.getBoundTextureForServerState();
        if (EntityShadowReplay.isRecording()) {
            EntityShadowReplay.recordStream(GLSMMatrices.getModelViewMatrix(), vertices, vertexCount, 0,
                inputs.set(texture, textureId, material, null, false, 0, 0, 0, 0, false, false, false));
        }
        queueEntity(source, GLSMMatrices.getModelViewMatrix(), vertices, vertexCount, textureId, material);
    }

    /** Queues an entity draw, sampling the texture's copy on an atlas page when it has one. */
    private void queueEntity(Object source, Matrix4fc modelView, int[] vertices, int vertexCount, int texture, TesrMaterial material) {
        final int[] copy = Arrays.copyOf(vertices, vertexCount * VertexTransform.INTS_PER_VERTEX);
        final EntityTextureAtlas.Slot slot = EntityTextureAtlas.INSTANCE.slotFor(texture, false);
        if (slot != null) {
            for (int o = 3; o < copy.length; o += VertexTransform.INTS_PER_VERTEX) {
                copy[o] = Float.floatToIntBits(slot.u + Float.intBitsToFloat(copy[o]) * slot.w);
                copy[o + 1] = Float.floatToIntBits(slot.v + Float.intBitsToFloat(copy[o + 1]) * slot.h);
            }
        }
        queue(source, modelView, copy, vertexCount, GL11.GL_QUADS, slot != null ? slot.page.texture : texture, material);
    }

    boolean entitiesActive() {
        return active;
    }

    boolean canReplayEntity() {
        return active;
    }

    void beginReplay(Matrix4f mainFromShadow) {
        replayTransform.set(mainFromShadow);
    }

    void replay(EntityRenderCommands.Stream stream) {
        replayed++;
        queueEntity(this, replayTransform.mul(stream.modelView, scratch), stream.vertices, stream.vertexCount, stream.inputs.textureId,
            stream.inputs.material);
    }

    void replay(EntityRenderCommands.Model model) {
        replayed++;
        final TemplateBuffer t = model.instance.template;
        if (t != null) queue(this, replayTransform.mul(model.modelView, scratch), t.data, t.vertexCount, t.drawMode,
            model.inputs.textureId, model.inputs.material);
    }

    void replay(EntityRenderCommands.ModelGlint glint) {
        replayed++;
    }

    void replay(EntityRenderCommands.ItemGlint glint) {
        replayed++;
    }

    boolean canInstanceBaseAndGlint(EntityRenderCommands.Model model, boolean lightmap) {
        return model.instance.template != null;
    }

    boolean canReplayGlint(TesrMaterial material) {
        return material != null && material.isStream();
    }

    /** Shadow casters are drawn by the shadow pass itself here. */
    void queueShadows() {
    }

    public String getDebugString() {
        return "Entity batches: " + drawn + " draws, " + replayed + " replayed";
    }

    /** The texture bound when an entity's recording ends, bound again after its replay. */
    static final class BoundTexture {
        ResourceLocation location;
        int texture;

        void capture() {
            texture = GLSMTextures.getBoundTextureForServerState();
        }

        void apply() {
            GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        }
    }
}
