/*
 * Keeps text meshes resident in one shared GPU vertex buffer so repeated strings can be drawn
 * without re-uploading. ensure leases a quad region for a mesh and uploads its vertices, while
 * release and the per-frame endFrame return regions to the allocator. create and retireBuffer
 * replace the buffer when it fills or empties. A generation counter ties each mesh's lease to the
 * buffer it was written into, so replacing the buffer invalidates every lease at once. endFrame
 * must run once per frame, since it advances the frame counter that dates evictions and retired
 * buffers.
 */
package com.pririto.angelica.client.font;

import com.pririto.angelica.glsm.FeedbackManager;
import com.pririto.angelica.glsm.GLSMBuffers;
import com.pririto.angelica.glsm.GLStateManager;
import com.pririto.angelica.glsm.backend.BackendManager;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One shared device vertex buffer holding every retained mesh. Meshes are allocated into the store
 * on first use; a mesh not drawn for {@link #EVICT_AFTER_NANOS} returns its region. When a mesh does
 * not fit, the buffer doubles and meshes rewrite on next use. Retired buffers are deleted a few
 * frames after they were retired.
 */
final class RetainedTextStore {

    /**
     * Starting capacity in quads; capacityQuads keeps the last size, so a recreated buffer starts
     * at least as large as the previous one.
     */
    private static final int INITIAL_QUADS = 4096;
    private static final long EVICT_AFTER_NANOS = 5_000_000_000L;
    /**
     * Used by upload on the SDL GPU path: invalidates only the mapped range and skips
     * synchronization with earlier draws.
     */
    private static final int UNORDERED_WRITE = GL30.GL_MAP_WRITE_BIT | GL30.GL_MAP_INVALIDATE_RANGE_BIT | GL30.GL_MAP_UNSYNCHRONIZED_BIT;

    private static final QuadRegionAllocator allocator = new QuadRegionAllocator(0);
    /**
     * Meshes holding a lease in the current buffer; order is not kept, since evict swap-removes.
     */
    private static final ObjectArrayList<TextMesh> resident = new ObjectArrayList<>();

    private static int buffer;
    private static int capacityQuads = INITIAL_QUADS;
    /**
     * Incremented whenever the buffer is created or retired; a mesh's lease counts only while its
     * regionGeneration equals this.
     */
    private static int generation;

    private static long frame;
    /**
     * Time of the last endFrame; every mesh used in the same frame gets this stamp rather than a
     * fresh clock read.
     */
    private static long frameNanos = System.nanoTime();

    /**
     * Buffers waiting for deletion, paired with the frame they were retired in, as parallel arrays
     * that double when full.
     */
    private static int[] retiredBuffers = new int[4];
    private static long[] retiredBufferFrames = new long[4];
    private static int retiredBufferCount;

    private RetainedTextStore() {}

    static int buffer() {
        return buffer;
    }

    /** Leases a region, returning false when the mesh cannot be retained and must render inline. */
    static boolean ensure(TextMesh mesh) {
        // Meshes are not retained off the main thread, above 16384 quads, or while a display list
        // or feedback pass is being captured; the caller draws them inline instead.
        if (!GLStateManager.isMainThread() || mesh.quadCount > 16384
                || GLStateManager.isRecordingDisplayList() || FeedbackManager.isFeedbackMode()) {
            return false;
        }
        // Fast path: a lease from the current generation only needs its use time refreshed.
        if (mesh.regionStart >= 0 && mesh.regionGeneration == generation) {
            mesh.lastUsedNanos = frameNanos;
            return true;
        }

        int quads = mesh.quadCount;
        if (buffer == 0) {
            create(Math.max(capacityQuads, quads));
        }
        int start = allocator.allocate(quads);
        if (start < 0) {
            // Grow by doubling until the mesh fits; for example, a full 4096-quad buffer and a
            // 100-quad mesh give 8192. The old buffer is retired rather than copied, so other
            // meshes re-upload when next ensured.
            int capacity = capacityQuads * 2;
            while (capacity < quads) {
                capacity *= 2;
            }
            retireBuffer();
            create(capacity);
            start = allocator.allocate(quads);
        }

        upload(mesh, start);
        mesh.regionStart = start;
        mesh.regionQuads = quads;
        mesh.regionGeneration = generation;
        mesh.lastUsedNanos = frameNanos;
        resident.add(mesh);
        return true;
    }

    static void release(TextMesh mesh) {
        // TextMesh.free nulls the vertex buffer; the store must release its region first.
        if (mesh.regionStart >= 0 && mesh.regionGeneration == generation) {
            int i = resident.indexOf(mesh);
            if (i >= 0) {
                evict(i);
                return;
            }
        }
        // A lease from an older generation belongs to a retired buffer, so there is nothing to
        // return to the allocator; the fields are just cleared.
        mesh.regionStart = -1;
        mesh.regionQuads = 0;
    }

    static void endFrame() {
        frame++;
        long now = System.nanoTime();
        frameNanos = now;
        // Passes the new frame number to the allocator, the same counter evict tags retired
        // regions with.
        allocator.advance(frame);
        if (retiredBufferCount > 0) {
            deleteExpiredBuffers();
        }
        if (resident.isEmpty()) {
            retireBuffer();
            return;
        }
        // Walks backward because evict moves the last entry into the freed slot, and that entry
        // has already been checked.
        for (int i = resident.size() - 1; i >= 0; i--) {
            if (now - resident.get(i).lastUsedNanos > EVICT_AFTER_NANOS) {
                evict(i);
            }
        }
        // Dropping the buffer once nothing is resident releases device memory; the next ensure
        // recreates it at capacityQuads.
        if (resident.isEmpty()) {
            retireBuffer();
        }
    }

    private static void evict(int index) {
        TextMesh mesh = resident.get(index);
        // The region is retired with the current frame number rather than freed outright.
        allocator.retire(mesh.regionStart, mesh.regionQuads, frame);

        // Swap-remove: the last mesh fills the evicted slot, unless the evicted mesh was itself
        // last.
        TextMesh last = resident.pop();
        if (index < resident.size()) {
            resident.set(index, last);
        }
        mesh.regionStart = -1;
        mesh.regionQuads = 0;
    }

    private static void create(int capacity) {
        // Saves the caller's array-buffer binding and restores it afterward, so creating the store
        // leaves the caller's binding in place.
        int previous = GLStateManager.ctx().boundVBO;
        buffer = GLSMBuffers.glGenBuffers();
        GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        GLSMBuffers.glBufferData(GL15.GL_ARRAY_BUFFER, (long) capacity * BatchingFontRenderer.QUAD_BYTES,
                GL15.GL_DYNAMIC_DRAW);
        GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
        capacityQuads = capacity;
        allocator.reset(capacity);
        // A new buffer holds nothing, so all leases are dropped and the generation bump marks them
        // stale.
        resident.clear();
        generation++;
    }

    private static void upload(TextMesh mesh, int start) {
        int previous = GLStateManager.ctx().boundVBO;
        ByteBuffer vertices = mesh.vertices;
        vertices.position(0);
        // Limits the upload to the mesh's own quads, since the vertex buffer's capacity can exceed
        // them after reserveVertexBytes doubling.
        vertices.limit(mesh.quadCount * BatchingFontRenderer.QUAD_BYTES);
        GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        long offset = (long) start * BatchingFontRenderer.QUAD_BYTES;

        if (BackendManager.RENDER_BACKEND.isSDLGPU()) {
            GLSMBuffers.glMapBufferRange(GL15.GL_ARRAY_BUFFER, offset, vertices.remaining(), UNORDERED_WRITE)
                    .put(vertices);
            GLSMBuffers.glUnmapBuffer(GL15.GL_ARRAY_BUFFER);
        } else {
            GLSMBuffers.glBufferSubData(GL15.GL_ARRAY_BUFFER, offset, vertices);
        }

        GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
        // Resets position and limit to the full capacity for the next capture.
        vertices.clear();
    }

    private static void retireBuffer() {
        if (buffer == 0) {
            return;
        }
        if (retiredBufferCount == retiredBuffers.length) {
            retiredBuffers = Arrays.copyOf(retiredBuffers, retiredBufferCount * 2);
            retiredBufferFrames = Arrays.copyOf(retiredBufferFrames, retiredBufferCount * 2);
        }
        retiredBuffers[retiredBufferCount] = buffer;
        // Stamped with the current frame so deleteExpiredBuffers can wait before deleting.
        retiredBufferFrames[retiredBufferCount] = frame;
        retiredBufferCount++;
        buffer = 0;
        // Bumping the generation makes meshes that lived in the retired buffer upload again.
        resident.clear();
        generation++;
    }

    private static void deleteExpiredBuffers() {
        // Retired buffers are kept for three frames before deletion.
        long deletableUpTo = frame - 3;
        int kept = 0;
        for (int i = 0; i < retiredBufferCount; i++) {
            int id = retiredBuffers[i];
            if (retiredBufferFrames[i] <= deletableUpTo) {
                // BatchingFontRenderer is notified of the id before the buffer is deleted.
                BatchingFontRenderer.forgetVertexSource(id);
                GLSMBuffers.glDeleteBuffers(id);
            } else {
                // Surviving entries are compacted toward the front in their original order.
                retiredBuffers[kept] = id;
                retiredBufferFrames[kept] = retiredBufferFrames[i];
                kept++;
            }
        }
        retiredBufferCount = kept;
    }
}
