package com.pririto.angelica.rendering;

import com.pririto.angelica.glsm.GLSMMatrices;
import com.pririto.angelica.rendering.tesr.EntityShadowReplay;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import org.joml.Matrix4f;

/** Overlay draws of entities (name tags and the like) kept to be drawn after the entities, under the model-view they were queued with. */
public final class DeferredEntityOverlay {
    private static final ObjectArrayList<DeferredEntry> QUEUED = new ObjectArrayList<>();

    private DeferredEntityOverlay() {}

    public static final class DeferredEntry {
        final Matrix4f modelView = new Matrix4f();
        Runnable draw;

        public void copyFrom(DeferredEntry other) {
            modelView.set(other.modelView);
            draw = other.draw;
        }

        public void clear() {
            draw = null;
        }
    }

    /** Queues {@code draw} under the current model-view; an entity being recorded for replay records it too. */
    public static void queue(Runnable draw) {
        final DeferredEntry entry = new DeferredEntry();
        entry.modelView.set(GLSMMatrices.getModelViewMatrix());
        entry.draw = draw;
        EntityShadowReplay.recordDeferredOverlay(entry);
        QUEUED.add(entry);
    }

    /** Queues a recorded overlay again, its model-view carried by {@code transform}. */
    public static void queueReplay(DeferredEntry recorded, Matrix4f transform) {
        final DeferredEntry entry = new DeferredEntry();
        entry.draw = recorded.draw;
        transform.mul(recorded.modelView, entry.modelView);
        QUEUED.add(entry);
    }

    /** Draws the queued overlays and drops them. */
    public static void drawQueued() {
        for (DeferredEntry entry : QUEUED) {
            GLSMMatrices.glPushMatrix();
            GLSMMatrices.setModelViewMatrix(entry.modelView);
            entry.draw.run();
            GLSMMatrices.glPopMatrix();
        }
        QUEUED.clear();
    }
}
