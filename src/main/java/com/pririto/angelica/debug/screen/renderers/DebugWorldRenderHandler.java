package com.pririto.angelica.debug.screen.renderers;

import com.pririto.angelica.debug.render.DebugDrawScope;
import com.pririto.angelica.debug.render.DebugProgram;
import com.pririto.angelica.debug.render.NativeScratch;
import com.pririto.angelica.debug.screen.DebugRegistry;
import com.pririto.angelica.glsm.GLContextState;
import com.pririto.angelica.glsm.GLSMBuffers;
import com.pririto.angelica.glsm.GLSMDepthStencilAlpha;
import com.pririto.angelica.glsm.GLSMMatrices;
import com.pririto.angelica.glsm.GLSMVertexInput;
import com.pririto.angelica.glsm.GLStateManager;
import com.pririto.angelica.glsm.profiling.Tracy;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.world.WorldEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL15;

/**
 * Thin event plumbing; registered on the Forge bus once a renderer is first enabled. Every
 * decision -- what to rebuild and when -- lives in {@link DebugRenderSlots}.
 *
 * <p>The per-frame throttle (dirty-box overlap tests plus the interval policy) gates the scan, so
 * at most one slot is rebuilt per frame.
 */
public final class DebugWorldRenderHandler {

    private static final Tracy.ZoneId Z_DEBUG_REBUILD = Tracy.zoneId("debugWorldRebuild", 0x3A6EA5);
    private static final Tracy.ZoneId Z_DEBUG_UPLOAD = Tracy.zoneId("debugWorldUpload", 0x3A6EA5);
    private static final Tracy.ZoneId Z_DEBUG_RENDER = Tracy.zoneId("debugWorldRender", 0x3A6EA5);
    private static final Tracy.ZoneId Z_DEBUG_LABELS = Tracy.zoneId("debugWorldLabels", 0x3A6EA5);

    /** Size of the native staging buffer used for mesh uploads. */
    private static final int SCRATCH_BYTES = 16 * 1024;

    private final DebugRenderSlots slots;
    /** One GL mesh per slot, allocated on first upload and kept from then on. */
    private final DebugMesh[] meshes;
    /** The single batch every slot's labels are collected into and drawn from. */
    private final DebugLabelBatch labels = new DebugLabelBatch();
    private final NativeScratch scratch = new NativeScratch(SCRATCH_BYTES);
    private final DebugDrawScope scope = new DebugDrawScope();
    /** The caller's model-view for the current frame. */
    private final Matrix4f base = new Matrix4f();
    /** Projection x base, shared by every mesh of a pass. */
    private final Matrix4f projBase = new Matrix4f();
    /** Per-slot MV scratch for label placement. */
    private final Matrix4f scratchMatrix = new Matrix4f();

    DebugWorldRenderHandler(DebugRegistry registry) {
        this.slots = new DebugRenderSlots(registry);
        this.meshes = new DebugMesh[slots.count];
    }

    DebugRenderSlots slots() {
        return slots;
    }

    /**
     * Deletes the GL meshes of retired slots, then releases the build and label scratch once
     * nothing remains enabled.
     */
    void processReleases() {
        for (int i = 0; i < slots.count; i++) {
            if (slots.isPendingDiscard(i)) {
                slots.clearPendingDiscard(i);
                final DebugMesh mesh = meshes[i];
                if (mesh != null) {
                    mesh.delete();
                }
            }
        }
        slots.releaseIfIdle();
        if (!slots.isLive()) {
            freeScratch();
        }
    }

    @SubscribeEvent
    public void onWorldLoad(WorldEvent.Load event) {
        // Only client worlds feed the renderers; server worlds in the same process are ignored.
        if (!event.world.field_72995_K) {
            return;
        }
        if (slots.enabledCount() > 0) {
            // A joined-while-enabled world gets registered on the way in.
            event.world.func_72954_a(slots.changes);
        }
    }

    @SubscribeEvent
    public void onWorldUnload(WorldEvent.Unload event) {
        // Ignores unloads of worlds other than the current client world, so the live tracker and
        // meshes are not dropped early.
        if (!event.world.field_72995_K || event.world != Minecraft.func_71410_x().field_71441_e) {
            return;
        }
        event.world.func_72848_b(slots.changes);
        // Retiring every slot sets fresh, so enabled slots rebuild on the first frame in the next
        // world.
        slots.resetWorld();
        processReleases();
    }

    @SubscribeEvent
    public void onRenderWorldLast(RenderWorldLastEvent event) {
        if (!slots.isLive()) {
            return;
        }
        // Discards run first, and if that made the slots idle the frame ends before any scan or
        // draw.
        processReleases();
        if (!slots.isLive()) {
            return;
        }
        final Minecraft mc = Minecraft.func_71410_x();
        final EntityLivingBase viewer = mc.field_71451_h;
        final World world = mc.field_71441_e;
        if (viewer == null || world == null) {
            return; // no viewer or world: nothing to rebuild or draw
        }
        final float partialTicks = event.partialTicks;
        // Interpolates between the last and current tick positions with partialTicks, so meshes
        // track the camera smoothly between ticks.
        final double camX = viewer.field_70142_S
            + (viewer.field_70165_t - viewer.field_70142_S) * partialTicks;
        final double camY = viewer.field_70137_T
            + (viewer.field_70163_u - viewer.field_70137_T) * partialTicks;
        final double camZ = viewer.field_70136_U
            + (viewer.field_70161_v - viewer.field_70136_U) * partialTicks;
        final long now = System.nanoTime();
        final GLContextState glCtx = GLStateManager.ctx();

        // Scan and at most one rebuild.
        final ScanState scan = slots.scan;
        scan.begin(world, viewer);
        final int slot;
        if (Tracy.ENABLED) {
            Tracy.beginZone(Z_DEBUG_REBUILD);
        }
        try {
            slot = slots.update(now, scan.viewerX(), scan.viewerY(), scan.viewerZ());
        } finally {
            if (Tracy.ENABLED) {
                Tracy.endZone();
            }
            // Ends the scan in finally so scan state is released even when the update throws past
            // a renderer's own isolation.
            scan.end();
        }

        // Upload phase: at most one mesh per frame, only when the last build actually differed.
        if (slot >= 0 && slots.takeUpload(slot)) {
            if (Tracy.ENABLED) {
                Tracy.beginZone(Z_DEBUG_UPLOAD);
            }
            try {
                upload(glCtx, slot);
            } finally {
                if (Tracy.ENABLED) {
                    Tracy.endZone();
                }
            }
        }

        // Render phase: meshes plus label text.
        if (Tracy.ENABLED) {
            Tracy.beginZone(Z_DEBUG_RENDER);
        }
        try {
            render(mc, glCtx, camX, camY, camZ);
        } finally {
            if (Tracy.ENABLED) {
                Tracy.endZone();
            }
        }
    }

    private void upload(GLContextState glCtx, int slot) {
        // Restore the caller's VAO and array buffer bindings after the upload.
        final int vao = glCtx.boundVAO;
        final int vbo = glCtx.boundVBO;
        try {
            DebugMesh mesh = meshes[slot];
            if (mesh == null) {
                mesh = new DebugMesh();
                meshes[slot] = mesh;
            }
            mesh.upload(slots.build, scratch);
        } catch (RuntimeException | LinkageError t) {
            // A failed upload disables only this slot; other meshes keep drawing.
            slots.fail(slot, t);
        } finally {
            GLSMVertexInput.glBindVertexArray(vao);
            GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        }
    }

    /** First slot at or after {@code from} that is drawable, or the count when none is. */
    private int nextDrawable(int from) {
        final int n = slots.count;
        for (int i = from; i < n; i++) {
            // A slot may be drawable before its mesh exists, when an upload failed, so both
            // conditions are required.
            if (slots.isDrawable(i) && meshes[i] != null) {
                return i;
            }
        }
        return n;
    }

    private void render(Minecraft mc, GLContextState glCtx, double camX, double camY, double camZ) {
        final int n = slots.count;
        // Skips matrix snapshots and draw scope setup entirely when nothing can draw.
        if (nextDrawable(0) == n) {
            return;
        }
        // Snapshot the caller's matrices once for every mesh this frame.
        base.set(GLSMMatrices.getModelViewMatrix());
        // Projection times model-view is computed once per frame and shared by every mesh's
        // prepare.
        projBase.set(GLSMMatrices.getProjectionMatrix()).mul(base);
        scope.beginWorld();
        try {
            // Prepare every mesh before anything draws.
            for (int i = nextDrawable(0); i < n; i = nextDrawable(i + 1)) {
                meshes[i].prepare(projBase, camX, camY, camZ);
            }
            drawPass(false);
            boolean anyLabels = false;
            for (int i = nextDrawable(0); i < n; i = nextDrawable(i + 1)) {
                anyLabels |= meshes[i].labels.count > 0;
            }
            if (anyLabels) {
                if (Tracy.ENABLED) {
                    Tracy.beginZone(Z_DEBUG_LABELS);
                }
                try {
                    drawLabels(mc, glCtx, camX, camY, camZ);
                } finally {
                    if (Tracy.ENABLED) {
                        Tracy.endZone();
                    }
                }
            }
            // The onTop pass comes last with depth test off, so its geometry draws over both the
            // world and the labels.
            GLSMDepthStencilAlpha.disableDepthTest();
            drawPass(true);
        } finally {
            scope.end();
        }
    }

    /**
     * One pass of all slots: plain geometry under the color program, then wide lines under the
     * line program. A slot whose draw throws is failed and the others still draw.
     */
    private void drawPass(boolean onTop) {
        final int n = slots.count;
        final DebugProgram color = useProgram(false, onTop);
        if (color != null) {
            for (int i = nextDrawable(0); i < n; i = nextDrawable(i + 1)) {
                try {
                    meshes[i].drawPlain(onTop, color);
                } catch (RuntimeException | LinkageError t) {
                    slots.fail(i, t);
                }
            }
        }
        final DebugProgram lines = useProgram(true, onTop);
        if (lines != null) {
            for (int i = nextDrawable(0); i < n; i = nextDrawable(i + 1)) {
                try {
                    meshes[i].drawWide(onTop, lines);
                } catch (RuntimeException | LinkageError t) {
                    slots.fail(i, t);
                }
            }
        }
    }

    /** Binds the stage's program if any slot has that stage, or null; a program failure is isolated. */
    private DebugProgram useProgram(boolean wide, boolean onTop) {
        final int n = slots.count;
        int first = nextDrawable(0);
        // Walks only drawable slots to find the first that uses this stage; if none does, the
        // program is never bound.
        while (first < n && !meshes[first].has(wide, onTop)) {
            first = nextDrawable(first + 1);
        }
        if (first == n) {
            return null;
        }
        try {
            return wide ? DebugMesh.useLines() : DebugMesh.useColor();
        } catch (RuntimeException | LinkageError t) {
            // Only slots rendered by this program are implicated.
            for (int i = first; i < n; i = nextDrawable(i + 1)) {
                if (meshes[i].has(wide, onTop)) {
                    slots.fail(i, t);
                }
            }
            return null;
        }
    }

    /**
     * Gathers every slot's labels and submits them as one batch, each placed through that slot's
     * model-view. A failure of the batch itself fails every slot that has labels.
     */
    private void drawLabels(Minecraft mc, GLContextState glCtx, double camX, double camY, double camZ) {
        final int n = slots.count;
        try {
            labels.begin(
                mc.field_71466_p, GLSMMatrices.getProjectionMatrix(), glCtx.viewportState.height);
            for (int i = nextDrawable(0); i < n; i = nextDrawable(i + 1)) {
                final DebugMesh mesh = meshes[i];
                if (mesh.labels.count == 0) {
                    continue;
                }
                try {
                    // The mesh's model-view relative to the frame's base and camera.
                    mesh.modelView(base, camX, camY, camZ, scratchMatrix);
                    labels.add(mesh.labels, scratchMatrix);
                } catch (RuntimeException | LinkageError t) {
                    // A failure for one slot's labels fails only that slot; the batch still ends
                    // for the rest.
                    slots.fail(i, t);
                }
            }
            labels.end();
        } catch (RuntimeException | LinkageError t) {
            // Reached only when begin or end throws; every slot with labels is failed, since the
            // shared batch cannot say which caused it.
            failLabelled(t);
        }
    }

    private void failLabelled(Throwable cause) {
        final int n = slots.count;
        for (int i = nextDrawable(0); i < n; i = nextDrawable(i + 1)) {
            if (meshes[i].labels.count > 0) {
                slots.fail(i, cause);
            }
        }
    }

    private void freeScratch() {
        labels.free();
        scratch.free();
    }
}
