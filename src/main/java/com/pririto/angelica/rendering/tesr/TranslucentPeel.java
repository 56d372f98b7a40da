package com.pririto.angelica.rendering.tesr;

import com.pririto.angelica.compat.mojang.RenderLayer;
import com.pririto.angelica.glsm.DepthPeel;
import com.pririto.angelica.glsm.GLSMAttribStack;
import com.pririto.angelica.glsm.GLSMDepthStencilAlpha;
import com.pririto.angelica.glsm.GLSMFramebuffer;
import com.pririto.angelica.glsm.GLSMQueries;
import com.pririto.angelica.glsm.GLSMRasterizer;
import com.pririto.angelica.glsm.GLSMTextures;
import com.pririto.angelica.glsm.RenderSystem;
import com.pririto.angelica.glsm.StateSet;
import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.hooks.BatchStateGuard;
import com.pririto.angelica.glsm.texture.DepthBufferFormat;
import com.pririto.angelica.glsm.texture.TextureInfoCache;
import com.pririto.angelica.proxy.ClientProxy;
import com.pririto.angelica.rendering.translucency.TranslucencyLayers;

import me.jellysquid.mods.sodium.client.gui.options.named.TranslucencyMode;

import net.coderbot.batchedentityrendering.impl.TransparencyType;
import net.coderbot.iris.Iris;
import net.coderbot.iris.gl.framebuffer.GlFramebuffer;
import net.coderbot.iris.rendertarget.IRenderTargetExt;
import net.minecraft.client.Minecraft;
import net.minecraft.client.shader.Framebuffer;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Depth peeling for batched block entity geometry. When the translucent batches of a flush come from more
 * than one source, batch or block entity, their draw order no longer gives a correct blend, so the
 * translucent geometry is peeled into layers by depth and each layer is composited onto the target.
 * Flushes whose translucent geometry comes from a single batch are drawn as usual.
 */
public final class TranslucentPeel {

    /**
     * Upper bound on peels per flush; the rest pass covers whatever lies in front of the last peel (peels run back to front).
     */
    private static final int MAX_PEELS = 4;
    // Occlusion-query slots per render pass, one per flush.
    private static final int SLOTS_PER_PASS = 32;

    // Two peel depth targets used in turn, since a depth texture cannot be read while it is written, plus a
    // copy of the scene depth in the main target's depth format.
    private static int width;
    private static int height;
    private static int depthVersion = -1;
    private static DepthBufferFormat depthFormat;
    private static Target[] peels;
    private static Target sceneDepth;
    private static StateSet clearState;

    // Per-flush occlusion feedback deciding how many peels the next use of the slot runs.
    private static final Slot[] slots = new Slot[SLOTS_PER_PASS * 2];
    private static int passFlushes;

    // False for the first draw of a peel, true for every redraw of the same batches.
    private static boolean replay;

    // The first translucent batch of the flush; any other one marks the flush as mixed.
    private static Object firstSource;
    private static Object firstBatch;
    private static int firstBlockEntity;
    private static int blockEntity;
    private static boolean mixed;

    private TranslucentPeel() {}

    static boolean enabled() {
        return ClientProxy.options().performance.translucencyMode == TranslucencyMode.FANCY && Iris.enabled
            && TesrBatchRenderer.deferredPipeline() == null;
    }

    /** Starts a render pass: resets the flush counter and the batch tracking. */
    public static void beginPass() {
        passFlushes = 0;
        resetBatches();
    }

    /** Counts block entities so that batches queued by different ones are told apart. */
    public static void beforeBlockEntity() {
        blockEntity++;
    }

    /**
     * Records a queued batch. A translucent batch from another source, batch or block entity than the first
     * one marks the flush as mixed.
     */
    public static void queued(RenderLayer layer, Object source, Object batch) {
        // Once the flush is mixed no further checks are needed; opaque layers never count.
        if (mixed || layer.getTransparencyType() == TransparencyType.OPAQUE) return;
        if (firstBatch == null) {
            firstSource = source;
            firstBatch = batch;
            firstBlockEntity = blockEntity;
        } else if (batch != firstBatch || source != firstSource || blockEntity != firstBlockEntity) {
            mixed = true;
        }
    }

    /** A translucent layer queued without ordering information always marks the flush as mixed. */
    public static void queuedUnordered(RenderLayer layer) {
        // Opaque layers are ignored here as well.
        if (layer.getTransparencyType() != TransparencyType.OPAQUE) mixed = true;
    }

    private static void resetBatches() {
        firstSource = null;
        firstBatch = null;
        mixed = false;
    }

    /**
     * Draws the opaque batches, then peels the translucent ones if the flush was mixed.
     */
    public static void flush() {
        final ModelPartBatcher models = ModelPartBatcher.INSTANCE;
        final TesrBatchRenderer tesrs = TesrBatchRenderer.INSTANCE;

        BatchStateGuard.suspend();
        try {
            models.drawOpaque();
            tesrs.drawOpaque();
        } finally {
            BatchStateGuard.resume();
        }
        if (!enabled()) {
            // Release the targets while peeling is off.
            if (peels != null) destroy();
            return;
        }

        // Runs even when the flush is not mixed, after the opaque draws.
        models.queueShadows();

        // Read before resetBatches clears it.
        final boolean peeling = mixed;
        resetBatches();
        if (!peeling) return;

        BatchStateGuard.suspend();
        try {
            final boolean modelsQueued = models.beginPeel();
            final boolean tesrsQueued = tesrs.beginPeel();
            if (modelsQueued || tesrsQueued) peel(modelsQueued, tesrsQueued);
        } finally {
            // The nested finally blocks make each endPeel and the guard resume run even if an
            // earlier one throws.
            try {
                tesrs.endPeel();
            } finally {
                try {
                    models.endPeel();
                } finally {
                    BatchStateGuard.resume();
                }
            }
        }
    }

    private static void draw(boolean models, boolean tesrs) {
        if (models) ModelPartBatcher.INSTANCE.drawPeeled(replay);
        if (tesrs) TesrBatchRenderer.INSTANCE.drawPeeled(replay);
        // Every draw after the first one of a peel redraws the same batches.
        replay = true;
    }

    private static void peel(boolean models, boolean tesrs) {
        // Reset per peel, so the first draw after it queues the batches afresh.
        replay = false;
        final int target = GLSMFramebuffer.getDrawFramebuffer();
        final int read = GLSMFramebuffer.getReadFramebuffer();
        // Only the main framebuffer and the open translucency layer are peeled; anything else draws as usual.
        if (!syncSize() || (target != Minecraft.func_71410_x().func_147110_a().field_147616_f
            && target != TranslucencyLayers.INSTANCE.openFramebuffer())) {
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target);
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            draw(models, tesrs);
            return;
        }
        final int unit = GLSMTextures.getActiveTextureUnit();
        // Bindings of the two texture units used here, restored afterwards.
        final int savedPeelTexture = GLSMTextures.getTextures().getTextureUnitBindings(DepthPeel.TEXTURE_UNIT).getBinding();
        final int savedSceneTexture = GLSMTextures.getTextures().getTextureUnitBindings(DepthPeel.SCENE_TEXTURE_UNIT).getBinding();

        final Slot slot = slot(passFlushes++);
        // A flush without a slot has no feedback and always runs the full MAX_PEELS.
        final int n = slot != null ? slot.update() : MAX_PEELS;
        // Queries are skipped while the slot still has unread results, so only one set per slot is
        // ever in flight.
        final boolean inQuery = slot != null && slot.beginQueries(n);
        boolean completed = false;
        try {
            blitDepth(target, sceneDepth.framebuffer.getId());
            bindTexture(DepthPeel.SCENE_TEXTURE_UNIT, sceneDepth.depth);
            // The first depth pass compares against the scene depth copy; every later pass
            // compares against the previous peel.
            Target previous = sceneDepth;
            // The peel targets alternate (pass 0 uses peels[0], pass 1 uses peels[1], pass 2 uses
            // peels[0] again), so the depth written last pass can be sampled while the other
            // target is written.
            for (int pass = 0; pass < n; pass++) {
                final Target peel = peels[pass % 2];
                // depth: find the next layer behind the previous peel's depth
                clearDepth(peel);
                peel.framebuffer.bind();
                // Unit 15 must hold the previous layer's depth before the depth draw, and then the
                // fresh peel before the color draw.
                bindTexture(DepthPeel.TEXTURE_UNIT, previous.depth);
                GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                // The flag is true only for the first pass, whose texture on unit 15 is the scene
                // depth rather than a peel.
                DepthPeel.setPass(DepthPeel.Pass.DEPTH, pass == 0);
                if (inQuery) slot.begin(pass);
                draw(models, tesrs);
                if (inQuery) slot.end();

                // color: composite this layer onto the target where it matches the peeled depth
                GLSMFramebuffer.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target);
                bindTexture(DepthPeel.TEXTURE_UNIT, peel.depth);
                GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                DepthPeel.setPass(DepthPeel.Pass.COLOR, false);
                draw(models, tesrs);
                previous = peel;
            }

            // Whatever lies in front of the last peel.
            DepthPeel.setPass(DepthPeel.Pass.REST, false);
            // The rest pass uses query index n; queries holds MAX_PEELS + 1 entries, so n up to
            // MAX_PEELS fits.
            if (inQuery) slot.begin(n);
            draw(models, tesrs);
            if (inQuery) slot.end();

            // Draws that DepthPeel skipped during the peels get a pass of their own.
            if (DepthPeel.skippedApplicationDraws()) {
                DepthPeel.setPass(DepthPeel.Pass.APPLICATION, false);
                draw(models, tesrs);
            }
            completed = true;
        } finally {
            // An interrupted peel may leave a query open or only part of the set issued;
            // abandoning keeps update() from reading them.
            if (!completed && slot != null) slot.abandon();
            DepthPeel.setPass(DepthPeel.Pass.OFF, false);
            bindTexture(DepthPeel.TEXTURE_UNIT, savedPeelTexture);
            bindTexture(DepthPeel.SCENE_TEXTURE_UNIT, savedSceneTexture);
            GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            // Both bindings are put back even when a draw throws, since blitDepth and the peel
            // loop rebind them.
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target);
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        }
    }

    // One slot per flush of each render pass; flushes past SLOTS_PER_PASS run without feedback.
    private static Slot slot(int flush) {
        // Flushes past the limit get no slot and run with the full peel count.
        if (flush >= SLOTS_PER_PASS) return null;
        // Render pass 1 uses the upper half of the slots, so the two passes keep separate feedback
        // for the same flush index.
        final int base = MinecraftForgeClient.getRenderPass() == 1 ? SLOTS_PER_PASS : 0;
        final int i = base + flush;
        if (slots[i] == null) slots[i] = new Slot();
        return slots[i];
    }

    /** Clears the target's depth to 0 with the scissor test off. */
    private static void clearDepth(Target target) {
        // Built once; the state saved covers the depth mask, the clear depth and the scissor test
        // changed below.
        if (clearState == null) clearState = StateSet.forMask(GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_SCISSOR_BIT);
        final int token = GLSMAttribStack.pushState(clearState);
        try {
            // The scissor test would otherwise limit the clear to part of the target.
            GLSMRasterizer.disableScissorTest();
            GLSMDepthStencilAlpha.glDepthMask(true);
            GLSMDepthStencilAlpha.glClearDepth(0.0);
            target.framebuffer.bind();
            GLSMFramebuffer.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        } finally {
            // Restores the depth mask, the clear depth and the scissor state that the caller had.
            GLSMAttribStack.popStateTo(token);
        }
    }

    /** Copies the depth of one framebuffer into another; leaves both bound. */
    private static void blitDepth(int from, int to) {
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from);
        GLSMFramebuffer.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to);
        // The same rectangle on both sides with NEAREST filtering; depth blits do not allow linear
        // filtering.
        GLSMFramebuffer.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
            GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
    }

    private static void bindTexture(int unit, int texture) {
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    private static boolean syncSize() {
        final Framebuffer main = Minecraft.func_71410_x().func_147110_a();
        final IRenderTargetExt ext = (IRenderTargetExt) main;
        // The depth buffer version changes when the main depth texture is recreated, which forces
        // new targets even at the same size.
        if (peels != null && main.field_147621_c == width && main.field_147618_d == height
            && ext.iris$getDepthBufferVersion() == depthVersion) return true;

        destroyTargets();
        width = main.field_147621_c;
        height = main.field_147618_d;
        depthVersion = ext.iris$getDepthBufferVersion();
        final int mainDepth = ext.iris$getDepthTextureId();
        // The targets stay destroyed with peels null, so the next call tries again instead of
        // using stale sizes.
        if (width <= 0 || height <= 0 || mainDepth <= 0) return false;

        // The scene copy matches the main depth format so the depth blit between them is allowed.
        depthFormat = DepthBufferFormat.fromGlEnumOrDefault(
            TextureInfoCache.INSTANCE.getInfo(mainDepth).getInternalFormat());
        sceneDepth = new Target(
            depthFormat.getGlInternalFormat(), depthFormat.getGlFormat(), depthFormat.getGlType());
        // The peel targets always use 32-bit float depth, whatever the main format is.
        peels = new Target[] { Target.float32(), Target.float32() };
        return true;
    }

    public static void destroy() {
        destroyTargets();
        for (int i = 0; i < slots.length; i++) {
            // Set to null so slot() creates a new one with fresh queries.
            if (slots[i] != null) slots[i].delete();
            slots[i] = null;
        }
    }

    private static void destroyTargets() {
        if (peels != null) {
            for (Target target : peels) target.destroy();
        }
        if (sceneDepth != null) sceneDepth.destroy();
        peels = null;
        sceneDepth = null;
    }

    /**
     * Occlusion queries over the depth passes of one flush, read back on a later use of the slot so the GPU is
     * never stalled. The number of peels goes down by one when a peel drew nothing and back to the maximum
     * when every pass drew something.
     */
    private static final class Slot {

        private int count = MAX_PEELS;
        // One query per peel plus one for the rest pass.
        private final int[] queries = new int[MAX_PEELS + 1];
        private int issued = -1;
        private boolean querying;

        /** Reads the results of the last issued queries, if available, and returns the peel count to use. */
        int update() {
            if (issued < 0) return count;
            // All results must be available before any is read; reading GL_QUERY_RESULT early
            // would block the CPU.
            for (int i = 0; i <= issued; i++) {
                if (GLSMQueries.glGetQueryObjecti(queries[i], GL15.GL_QUERY_RESULT_AVAILABLE) == GL11.GL_FALSE) {
                    return count; // results not ready yet; keep the count rather than stall
                }
            }
            // The first peel that drew nothing.
            int used = issued;
            for (int i = 0; i < issued; i++) {
                if (GLSMQueries.glGetQueryObjecti(queries[i], GL15.GL_QUERY_RESULT) == GL11.GL_FALSE) {
                    used = i;
                    break;
                }
            }
            if (used == issued && GLSMQueries.glGetQueryObjecti(queries[issued], GL15.GL_QUERY_RESULT) != GL11.GL_FALSE) {
                // Even the rest pass drew something: go back to the full count.
                count = MAX_PEELS;
            } else if (used < count) {
                // Never below one peel, so a flush that comes back into use still gets at least
                // one layer.
                count = Math.max(1, count - 1);
            }
            // Marks the results as consumed, which lets beginQueries issue a new set.
            issued = -1;
            return count;
        }

        /** Returns whether queries are issued for this flush. */
        boolean beginQueries(int n) {
            // issued >= 0 means an earlier set is still unread.
            if (issued >= 0 || BackendManager.RENDER_BACKEND.isSDLGPU()) return false;
            // A zero first id means the queries were never generated; they are created once, on
            // first use.
            if (queries[0] == 0) {
                try {
                    for (int i = 0; i < queries.length; i++) queries[i] = GLSMQueries.glGenQueries();
                } catch (UnsupportedOperationException e) {
                    return false;
                }
            }
            issued = n;
            return true;
        }

        void begin(int peel) {
            GLSMQueries.glBeginQuery(GL33.GL_ANY_SAMPLES_PASSED, queries[peel]);
            querying = true;
        }

        void end() {
            querying = false;
            GLSMQueries.glEndQuery(GL33.GL_ANY_SAMPLES_PASSED);
        }

        /** Ends an open query and discards the issued ones after an interrupted peel. */
        void abandon() {
            // Closes a query left open by an exception so the next glBeginQuery does not fail.
            if (querying) end();
            issued = -1;
        }

        void delete() {
            // Queries were never generated for this slot, so there is nothing to delete.
            if (queries[0] == 0) return;
            for (final int q : queries) GLSMQueries.glDeleteQueries(q);
        }
    }

    private static final class Target {

        final int depth;
        final GlFramebuffer framebuffer = new GlFramebuffer();

        Target(int internalFormat, int format, int type) {
            depth = texture(internalFormat, format, type);
            framebuffer.addDepthAttachment(depth);
            framebuffer.noDrawBuffers();
            // Depth-only framebuffer: no color buffer to read from.
            RenderSystem.readBuffer(framebuffer.getId(), GL11.GL_NONE);
        }

        static Target float32() {
            return new Target(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
        }

        private static int texture(int internalFormat, int format, int type) {
            // Nearest filtering, clamped edges and no compare mode, so the depth can be sampled directly.
            final int previous = GLSMQueries.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            final int texture = GLSMTextures.glGenTextures();
            GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // Compare mode off, so sampling returns the stored depth value rather than a
            // comparison result.
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
            GLSMTextures.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height,
                0, format, type, null);
            GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            return texture;
        }

        void destroy() {
            framebuffer.destroy();
            GLSMTextures.glDeleteTextures(depth);
        }
    }
}
