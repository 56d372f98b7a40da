package com.pririto.angelica.debug.screen.renderers;

import com.pririto.angelica.debug.screen.DebugEntryDef;
import com.pririto.angelica.debug.screen.DebugRegistry;
import com.pririto.angelica.debug.screen.DebugScreen;

/**
 * The fixed set of debug world renderers and the rebuild policy over them: interval gating,
 * viewer-move and change-driven dirtying, staggered scheduling and lifecycle. Split from
 * {@link DebugWorldRenderHandler} so the policy itself does no GL work.
 *
 * {@link #update} and the trigger queries are pure over the viewer position and a timestamp.
 */
final class DebugRenderSlots {

    /**
     * Converts the per-renderer millisecond intervals into the nanoTime domain; 250 ms becomes
     * 250,000,000 ns.
     */
    private static final long NANOS_PER_MILLI = 1_000_000L;

    /** Number of renderer slots; mirrors {@link DebugRegistry#rendererCount()}. */
    final int count;
    /** Per-slot dirty tracking; registered on the world while any renderer is enabled. */
    final DebugWorldChanges changes;
    /** Scan bridge reused across rebuilds. */
    final ScanState scan;

    /** The world-renderer entries per slot; null for slots that are not world renderers. */
    private final DebugEntryDef[] defs;
    /** Renderer instances, created on first enable. */
    private final DebugWorldRenderer[] renderers;
    /** Enabled flag per slot -- mirrors each def's bound boolean. */
    private final boolean[] enabled;
    /** True after enabling or retiring until the next build, forcing an immediate rebuild. */
    private final boolean[] fresh;
    /** True while the last build is valid: renderable any frame even mid-rebuild. */
    private final boolean[] drawable;
    /** True once a mesh has been built for this slot since it was last retired. */
    private final boolean[] built;
    /** Set when a slot was retired and its GL mesh should be deleted (cleared by the handler). */
    private final boolean[] pendingDiscard;
    /** Set when a mesh needs uploading (cleared by the handler). */
    private final boolean[] uploadPending;

    /** Viewer granularity of the last build, per slot. */
    private final DebugWorldRenderer.Granularity[] granularity;
    /** The viewer key position the last build was taken from, per slot. */
    private final int[] keyX, keyY, keyZ;
    /** Throttle interval and idle fallback (negative = none), pre-converted to nanos. */
    private final long[] minNanos, fallbackNanos;
    /** System.nanoTime() of the last build, per slot. */
    private final long[] lastBuild;
    /** Content hash of the last upload, per slot; an unchanged rebuild is dropped before upload. */
    private final long[] hash;
    /** The one scratch mesh the policy rebuilds into; the handler uploads it after the rebuild. */
    final DebugMeshData build = new DebugMeshData();

    /**
     * Counts slots whose enabled flag is true; it reaching zero is what lets the scratch be
     * released and the tracker detached.
     */
    private int enabledCount;
    private boolean live;

    /**
     * Sizes every per-slot array from the registry's renderer count, so slot indices match
     * registry indices. Slots that are not world renderers keep a null def, and setEnabled ignores
     * them.
     */
    DebugRenderSlots(DebugRegistry registry) {
        final int n = registry.rendererCount();
        this.count = n;
        this.changes = new DebugWorldChanges(n);
        this.scan = new ScanState(this.changes);
        this.defs = new DebugEntryDef[n];
        this.renderers = new DebugWorldRenderer[n];
        this.enabled = new boolean[n];
        this.fresh = new boolean[n];
        this.drawable = new boolean[n];
        this.built = new boolean[n];
        this.pendingDiscard = new boolean[n];
        this.uploadPending = new boolean[n];
        this.granularity = new DebugWorldRenderer.Granularity[n];
        this.keyX = new int[n];
        this.keyY = new int[n];
        this.keyZ = new int[n];
        this.minNanos = new long[n];
        this.fallbackNanos = new long[n];
        this.lastBuild = new long[n];
        this.hash = new long[n];
        for (int i = 0; i < n; i++) {
            final DebugEntryDef def = registry.rendererAt(i);
            if (DebugRenderers.isWorldRenderer(def)) {
                this.defs[i] = def;
            }
        }
    }

    // Interval gating and viewer keys.

    /**
     * Whether a rebuild is due: the throttle interval has elapsed AND (the viewer moved across its
     * granularity, the slot is dirty, or the idle fallback expired). The fallback covers changes the
     * scan can't see; the throttle coalesces a stream of dirty rebuilds into the interval.
     */
    static boolean isDue(long ageNanos, long minNanos, long fallbackNanos, boolean viewerMoved, boolean dirty) {
        // The throttle applies even to dirty or moved slots, so a stream of edits rebuilds at most
        // once per minimum interval.
        if (ageNanos < minNanos) {
            return false;
        }
        // A negative fallback disables the idle rebuild; with fallback 2 s and min 100 ms, an
        // untouched slot still rebuilds once its age reaches 2 s.
        return viewerMoved || dirty || (fallbackNanos >= 0 && ageNanos >= fallbackNanos);
    }

    /**
     * The bucketed key for this granularity: the block coordinate itself for BLOCK, the chunk
     * coordinate otherwise.
     */
    static int key(DebugWorldRenderer.Granularity granularity, int coordinate) {
        // Arithmetic shift floors toward negative infinity, so x = -1 keys to chunk -1, not 0, and
        // both sides of the origin bucket consistently.
        return granularity == DebugWorldRenderer.Granularity.BLOCK ? coordinate : coordinate >> 4;
    }

    /**
     * Y component of the key. CHUNK ignores y entirely and keys it to 0, so a vertical move is not
     * a trigger.
     */
    static int keyY(DebugWorldRenderer.Granularity granularity, int y) {
        // Only CHUNK zeroes y; BLOCK keys y by block and any other granularity by its chunk row.
        return granularity == DebugWorldRenderer.Granularity.CHUNK ? 0 : key(granularity, y);
    }

    /** Rounds a coordinate down to the 16-block (chunk) boundary the local mesh is built against. */
    static int anchor(int coordinate) {
        // Clears the low four bits with flooring semantics: 37 anchors to 32 and -1 anchors to
        // -16.
        return (coordinate >> 4) << 4;
    }

    /** Same 16-block anchoring but for Y; CHUNK anchors at 0. */
    static int anchorY(DebugWorldRenderer.Granularity granularity, int y) {
        return granularity == DebugWorldRenderer.Granularity.CHUNK ? 0 : anchor(y);
    }

    // Lifecycle.

    /** True from the first enable until the build scratch is released while idle. */
    boolean isLive() {
        return live;
    }

    int enabledCount() {
        return enabledCount;
    }

    /** Whether this slot has a mesh built and currently renderable. */
    boolean isDrawable(int slot) {
        return drawable[slot];
    }

    /**
     * Syncs one slot's binding. Enabling creates the renderer on first use and forces an immediate
     * build. Disabling retires the slot and queues its mesh for deletion.
     */
    void setEnabled(int slot, boolean on) {
        final DebugEntryDef def = defs[slot];
        // Non-world-renderer slots and repeated calls with an unchanged state are no-ops, so
        // enabledCount counts each slot only once.
        if (def == null || enabled[slot] == on) {
            return;
        }
        if (!on) {
            disable(slot);
            return;
        }
        DebugWorldRenderer r = renderers[slot];
        if (r == null) {
            r = DebugRenderers.create(def);
            renderers[slot] = r;
        }
        // Intervals are re-read on every enable rather than cached at creation, so the renderer
        // may report different values after a re-enable.
        final int fallback = r.fallbackIntervalMillis();
        granularity[slot] = r.viewerGranularity();
        minNanos[slot] = r.minIntervalMillis() * NANOS_PER_MILLI;
        // Keeps the negative sentinel instead of scaling it, so isDue still sees "no fallback".
        fallbackNanos[slot] = fallback < 0 ? -1 : fallback * NANOS_PER_MILLI;
        // A slot re-enabled before the handler processed its discard keeps its GL mesh instead of
        // having it deleted.
        pendingDiscard[slot] = false;
        enabled[slot] = true;
        fresh[slot] = true;
        enabledCount++;
        live = true;
    }

    private void disable(int slot) {
        enabled[slot] = false;
        // Only called when the slot is enabled, which keeps enabledCount from going negative.
        enabledCount--;
        retire(slot);
    }

    /** Drops a slot's built state and dirty box and queues its GL mesh for deletion. */
    private void retire(int slot) {
        drawable[slot] = false;
        built[slot] = false;
        // Setting fresh on retire means a later re-enable, or the next frame after a world reset,
        // rebuilds immediately.
        fresh[slot] = true;
        changes.clearBox(slot);
        uploadPending[slot] = false;
        pendingDiscard[slot] = true;
    }

    /** Failure isolation: disables a throwing renderer so a bad implementation can't stall the pass. */
    void fail(int slot, Throwable cause) {
        DebugScreen.fail(defs[slot], cause);
        // The enabled check keeps a second failure of an already disabled slot from decrementing
        // enabledCount again.
        if (enabled[slot]) {
            disable(slot);
        }
    }

    /** The world was swapped: drop every built mesh and queue a rebuild against the new world. */
    void resetWorld() {
        for (int i = 0; i < count; i++) {
            // Slots never created have nothing to drop; disabled slots that still hold a built
            // mesh are also retired so their mesh gets discarded.
            if (renderers[i] != null && (enabled[i] || built[i])) {
                retire(i);
            }
        }
    }

    boolean isPendingDiscard(int slot) {
        return pendingDiscard[slot];
    }

    void clearPendingDiscard(int slot) {
        pendingDiscard[slot] = false;
    }

    /** Frees the build scratch and goes idle once no renderer is enabled. */
    void releaseIfIdle() {
        if (enabledCount == 0) {
            // Runs only with zero enabled slots, so no rebuild can be using the shared scratch.
            build.free();
            live = false;
        }
    }

    /** Consumes a pending mesh upload for a slot; false when it has nothing new to upload this frame. */
    boolean takeUpload(int slot) {
        // Read-and-clear: each upload is handed out once, even if the caller skips it.
        final boolean pending = uploadPending[slot];
        uploadPending[slot] = false;
        return pending;
    }

    // Per-frame pipeline entry points for the handler.

    /**
     * Which enabled slot the policy wants rebuilt this frame, or {@code -1} if none is due. The
     * staggering pick: among due slots take the most overdue (age past its interval); a brand-new or
     * retired slot ({@code fresh}) outranks any age, so enabling several renderers doesn't pay
     * them all in one frame.
     */
    int pickDue(long now, int viewerX, int viewerY, int viewerZ) {
        int best = -1;
        long bestOverdue = Long.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            if (!enabled[i]) {
                continue;
            }
            if (fresh[i]) {
                // Returns the first fresh slot at once, so with several newly enabled renderers
                // one is built per frame in slot order.
                return i;
            }
            final DebugWorldRenderer.Granularity g = granularity[i];
            // The first build has lastBuild 0, but a fresh slot never reaches here, so the age is
            // always measured from a real build.
            final long age = now - lastBuild[i];
            final boolean moved = keyX[i] != key(g, viewerX) || keyY[i] != keyY(g, viewerY)
                    || keyZ[i] != key(g, viewerZ);
            if (isDue(age, minNanos[i], fallbackNanos[i], moved, changes.isDirty(i))) {
                // Ranks by time past the throttle: with a 100 ms min, a slot aged 400 ms (300
                // over) beats one aged 250 ms with a 50 ms min (200 over).
                final long overdue = age - minNanos[i];
                if (overdue > bestOverdue) {
                    bestOverdue = overdue;
                    best = i;
                }
            }
        }
        return best;
    }

    /**
     * Picks and, if due, rebuilds one slot synchronously (no GL here -- pure CPU plus the shared
     * scratch). Returns the rebuilt slot or {@code -1}. The GL upload back-end is separated and
     * driven by the handler.
     */
    int update(long now, int viewerX, int viewerY, int viewerZ) {
        final int slot = pickDue(now, viewerX, viewerY, viewerZ);
        if (slot >= 0) {
            rebuild(slot, now, viewerX, viewerY, viewerZ);
        }
        return slot;
    }

    /**
     * Rebuilds one slot synchronously into the shared scratch (pure CPU, no GL) and resets its dirty
     * box; the handler uploads the mesh afterwards. Resets the bookkeeping (key/time/dirty/fresh) so
     * the next pick measures from this build. The dirty box is cleared before the rebuild, so
     * edits landing during the scan survive for the next gate. The scratch is begun against the
     * chunk-anchored viewer position the mesh is built relative to.
     */
    private void rebuild(int slot, long now, int viewerX, int viewerY, int viewerZ) {
        final DebugWorldRenderer.Granularity g = granularity[slot];
        // Keys and timestamp are stored before the build, so a failing renderer is still measured
        // from this attempt.
        keyX[slot] = key(g, viewerX);
        keyY[slot] = keyY(g, viewerY);
        keyZ[slot] = key(g, viewerZ);
        lastBuild[slot] = now;
        fresh[slot] = false;
        // Clearing before the scan lets the renderer re-watch its region during rebuild, and
        // changes arriving mid-scan set the flag again for the next gate.
        changes.clearBox(slot);
        scan.slot = slot;
        final DebugMeshData data = build;
        data.begin(anchor(viewerX), anchorY(g, viewerY), anchor(viewerZ));
        try {
            renderers[slot].rebuild(scan, data);
        } catch (RuntimeException | LinkageError t) {
            // On failure the slot is disabled and retired, leaving drawable false and no upload
            // pending.
            fail(slot, t);
            return;
        }
        final long h = data.hash();
        // The first build always uploads; later builds upload only when the content hash changed,
        // so identical rebuilds skip GL work.
        if (!built[slot] || hash[slot] != h) {
            uploadPending[slot] = true;
            hash[slot] = h;
            built[slot] = true;
        }
        drawable[slot] = true;
    }
}
