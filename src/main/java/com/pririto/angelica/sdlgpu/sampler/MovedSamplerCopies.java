package com.pririto.angelica.sdlgpu.sampler;

import static org.lwjgl.sdl.SDLGPU.SDL_GPU_TEXTUREFORMAT_R16G16B16A16_FLOAT;
import static org.lwjgl.sdl.SDLGPU.SDL_GPU_TEXTUREFORMAT_R32_FLOAT;
import static org.lwjgl.sdl.SDLGPU.SDL_GPU_TEXTUREUSAGE_COLOR_TARGET;
import static org.lwjgl.sdl.SDLGPU.SDL_GPU_TEXTUREUSAGE_SAMPLER;

import com.pririto.angelica.sdlgpu.device.Device;
import com.pririto.angelica.sdlgpu.frame.ContextState;
import com.pririto.angelica.sdlgpu.frame.FrameManager;
import com.pririto.angelica.sdlgpu.pipeline.MovedSamplerConversion;
import com.pririto.angelica.sdlgpu.resource.PixelOps;
import com.pririto.angelica.sdlgpu.resource.ResourceManager;
import com.pririto.angelica.sdlgpu.shader.ShaderManager;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import me.eigenraven.lwjgl3ify.api.Lwjgl3Aware;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

/**
 * On Vulkan, textures read by samplers moved off the regular sampler slots are sampled through
 * read-only storage copies. Each copy is refreshed from its source only when the source's write
 * version has changed since the copy was last filled; formats that cannot be copied directly are
 * converted instead, and sources that get no copy at all read as 0.
 */
@Lwjgl3Aware
public final class MovedSamplerCopies {

    private static final Logger LOG = LogManager.getLogger("Angelica-SDLGPU");

    /** How many frames a copy may sit unread before its storage texture is released. */
    private static final int UNUSED_FRAMES_BEFORE_RELEASE = 8;

    private final Device device;
    private final FrameManager frameManager;
    private final ResourceManager resourceManager;
    private final MovedSamplerConversion conversion;

    @Lwjgl3Aware
    static final class Copy {
        final long texture;
        final ResourceManager.TextureMeta meta;
        /** 0 = the original sampled format; otherwise the format the source is converted into. */
        final int convertedFormat;
        /** Frame and render-pass generation that last sampled this copy; null = none. */
        FrameManager.FrameState readFrame;
        /**
         * -1 never equals a real pass generation, so a new copy never counts as read by the open
         * pass.
         */
        long readPass = -1L;
        /** Source-content version reflected in {@link #texture}; -1 = empty. */
        long writeVersion = -1L;
        /** Version observed when the copy was marked stale, committed once the refresh succeeds. */
        long pendingWriteVersion;
        long lastUsedFrame;

        Copy(long texture, ResourceManager.TextureMeta meta, int convertedFormat) {
            this.texture = texture;
            this.meta = meta;
            this.convertedFormat = convertedFormat;
        }

    }

    private final Long2ObjectOpenHashMap<Copy> bySource = new Long2ObjectOpenHashMap<>();
    /** Reused per refresh. */
    private final LongArrayList stale = new LongArrayList();
    private final IntOpenHashSet unsupportedWarned = new IntOpenHashSet();
    // Advanced only by releaseUnused, once per call; it ages copies and is not the frame manager's
    // frame index.
    private long frameNumber;

    public MovedSamplerCopies(Device device, FrameManager frameManager, ResourceManager resourceManager, MovedSamplerConversion conversion) {
        this.device = device;
        this.frameManager = frameManager;
        this.resourceManager = resourceManager;
        this.conversion = conversion;
    }

    /**
     * Bring copies up to date for the bound program's moved samplers before the draw samples them.
     * No-op unless the device is Vulkan and the bound, linked program reads moved samplers.
     *
     * @param keepsOpenPass whether the draw keeps the currently open render pass; copies already
     *                      sampled by that pass are then not refreshed, and the result may be
     *                      reused for later draws in the same pass
     */
    public void prepare(ContextState st, FrameManager.FrameState f, boolean keepsOpenPass) {
        if (!device.isVulkan()) return;
        ShaderManager.ProgramObject prog = st.boundProgramObj;
        if (prog == null || !prog.linked || !prog.hasReadMovedSamplers) return;
        int[] vertexUnits = SamplerLookup.movedSamplerUnits(prog, false);
        int[] fragmentUnits = SamplerLookup.movedSamplerUnits(prog, true);
        // Skip the walk when pass, program, sampler units, texture write generation and bindings
        // are all unchanged since the last successful refresh.
        long writeGen = resourceManager.textureWriteGeneration();
        // The shortcut applies only when the draw keeps the open pass, because a copy's freshness
        // is judged against that pass; a new pass always walks the units.
        if (keepsOpenPass
                && st.lastPreparedMovedSamplerPass == f.renderPassGeneration
                && st.lastPreparedMovedSamplerProgram == prog
                && st.lastPreparedMovedSamplerUnitsGen == prog.samplerUnitsGeneration
                && st.lastPreparedMovedSamplerWriteGen == writeGen
                && bindingsMatch(st, vertexUnits, st.lastPreparedVertexMovedSamplerTextures)
                && bindingsMatch(st, fragmentUnits, st.lastPreparedFragmentMovedSamplerTextures)) {
            return;
        }
        // The map and copies are shared with textureFor and the release methods, which lock on
        // this same object.
        synchronized (this) {
            // On failure the previous snapshot is left untouched, so the skip check in the next
            // prepare cannot match and the refresh is retried.
            if (!refresh(st, f, vertexUnits, fragmentUnits, keepsOpenPass)) return;
        }
        st.lastPreparedMovedSamplerProgram = prog;
        snapshotBindings(st, vertexUnits, st.lastPreparedVertexMovedSamplerTextures);
        snapshotBindings(st, fragmentUnits, st.lastPreparedFragmentMovedSamplerTextures);
        st.lastPreparedMovedSamplerUnitsGen = prog.samplerUnitsGeneration;
        // Recorded only after a successful refresh.
        st.lastPreparedMovedSamplerWriteGen = writeGen;
        st.lastPreparedMovedSamplerPass = f.renderPassGeneration;
    }

    private static boolean bindingsMatch(ContextState st, int[] units, int[] textures) {
        // The snapshot array is assumed to be at least as long as the unit list; a unit list grown
        // without a new snapshot array would index out of bounds.
        for (int i = 0; i < units.length; i++) {
            if (textures[i] != st.boundTexture(units[i])) return false;
        }
        return true;
    }

    private static void snapshotBindings(ContextState st, int[] units, int[] textures) {
        for (int i = 0; i < units.length; i++) {
            textures[i] = st.boundTexture(units[i]);
        }
    }

    private boolean refresh(ContextState st, FrameManager.FrameState f, int[] vertexUnits, int[] fragmentUnits, boolean keepsOpenPass) {
        stale.clear();
        collectStale(st, f, vertexUnits, keepsOpenPass);
        collectStale(st, f, fragmentUnits, keepsOpenPass);
        for (int i = 0; i < stale.size(); i++) {
            long source = stale.getLong(i);
            Copy copy = bySource.get(source);
            // The copy may be gone by this point; such a source is skipped rather than treated as
            // a failure.
            if (copy == null) continue;
            ResourceManager.TextureMeta m = copy.meta;
            boolean done = copy.convertedFormat == 0
                ? resourceManager.copyAllMips(source, copy.texture, m.glTarget(), m.width(), m.height(), m.depth(), m.levels())
                : conversion.convert(st, source, copy.texture, copy.convertedFormat, m.width(), m.height(), m.levels());
            // A failed copy or conversion aborts the whole refresh; copies later in the list keep
            // their old version and stay stale, and prepare records no snapshot, so the next draw
            // retries.
            if (!done) return false;
            // The version is committed only after the fill succeeds, so a failed fill leaves the
            // copy stale instead of marking unfilled content as current.
            copy.writeVersion = copy.pendingWriteVersion;
        }
        return true;
    }

    private void collectStale(ContextState st, FrameManager.FrameState f, int[] units, boolean keepsOpenPass) {
        for (int unit : units) {
            int glTexId = st.boundTexture(unit);
            if (glTexId == 0) continue;
            ResourceManager.TextureMeta meta = resourceManager.getTextureMeta(glTexId);
            if (!readThroughCopy(meta)) continue;
            long source = resourceManager.getTextureHandle(glTexId);
            // A source already queued by an earlier unit (or the other stage) is skipped, so each
            // source is copied at most once per refresh even when bound to several units.
            if (source == 0L || stale.contains(source)) continue;
            Copy copy = copyFor(source, meta);
            if (copy == null) continue;
            // The copy counts as used whenever a bound unit reaches it, even when the refresh is
            // skipped below, so releaseUnused keeps it alive.
            copy.lastUsedFrame = frameNumber;
            // A copy already sampled by the still-open pass is not refreshed while that pass
            // is kept open.
            boolean readByOpenPass = keepsOpenPass && f.renderPass != 0L
                && copy.readFrame == f && copy.readPass == f.renderPassGeneration;
            if (readByOpenPass) continue;
            long writeVersion = resourceManager.textureWriteVersion(source);
            if (copy.writeVersion != writeVersion) {
                copy.pendingWriteVersion = writeVersion;
                stale.add(source);
            }
        }
    }

    private static boolean readThroughCopy(ResourceManager.TextureMeta meta) {
        // Only textures with sampler usage are read through copies; null meta means the
        // texture is not read through a copy.
        return meta != null && (meta.usage() & SDL_GPU_TEXTUREUSAGE_SAMPLER) != 0;
    }

    /**
     * The storage-read copy of {@code source}, created on first use and re-created when the
     * source's meta changed. If the source format cannot be used directly, 2D textures fall back
     * to a converted format; when that fails too, null is returned and the format is logged once.
     */
    private Copy copyFor(long source, ResourceManager.TextureMeta meta) {
        Copy copy = bySource.get(source);
        // Any meta change (size, levels, format, usage) invalidates the copy, since its storage
        // was created from the old meta.
        if (copy != null && copy.meta.equals(meta)) return copy;
        // The old storage is released deferred, as in-flight frames may still sample it.
        if (copy != null) resourceManager.releaseTextureDeferred(copy.texture);
        int convertedFormat = 0;
        long texture = resourceManager.createStorageReadTexture(meta, meta.sdlFormat(), 0);
        // The converted-format fallback is tried only for 2D textures; other targets go straight
        // to the failure path.
        if (texture == 0L && meta.glTarget() == GL11.GL_TEXTURE_2D) {
            // Fall back to a converted format, chosen by whether the source is a depth format.
            convertedFormat = PixelOps.isDepthFormat(meta.sdlFormat())
                ? SDL_GPU_TEXTUREFORMAT_R32_FLOAT
                : SDL_GPU_TEXTUREFORMAT_R16G16B16A16_FLOAT;
            texture = resourceManager.createStorageReadTexture(meta, convertedFormat, SDL_GPU_TEXTUREUSAGE_COLOR_TARGET);
        }
        if (texture == 0L) {
            // On failure the map entry and write tracking are dropped, so nothing keeps a stale
            // copy or tracking for a source that has no copy.
            bySource.remove(source);
            resourceManager.stopTrackingTextureWrites(source);
            // The set is keyed by format, so each unsupported format is logged once no matter how
            // many textures use it.
            if (unsupportedWarned.add(meta.sdlFormat())) {
                LOG.error("SDL_GPU cannot make a read-only texture-slot copy of format 0x{} (GL target 0x{});"
                    + " samplers moved off the 16 sampler slots read black from it",
                    Integer.toHexString(meta.sdlFormat()), Integer.toHexString(meta.glTarget()));
            }
            return null;
        }
        copy = new Copy(texture, meta, convertedFormat);
        bySource.put(source, copy);
        // Track the source's writes so its write version tells when the copy is stale.
        resourceManager.trackTextureWrites(source);
        return copy;
    }

    /**
     * Handle to sample for {@code source}: the copy if one exists, 0 while that copy has never
     * been filled or when a read-through texture has no copy, and {@code source} otherwise.
     * Marks the copy as sampled by the current frame's render pass.
     */
    public long textureFor(long source, int glTexId) {
        if (!device.isVulkan()) return source;
        synchronized (this) {
            Copy copy = bySource.get(source);
            // With no copy, a read-through texture reads as 0, because the source itself cannot be
            // sampled in the moved slots; any other texture is sampled directly.
            if (copy == null) return readThroughCopy(resourceManager.getTextureMeta(glTexId)) ? 0L : source;
            // A copy that has never been filled reads as 0 rather than returning undefined storage
            // contents.
            if (copy.writeVersion == -1L) return 0L;
            FrameManager.FrameState f = frameManager.frame();
            copy.readFrame = f;
            copy.readPass = f.renderPassGeneration;
            return copy.texture;
        }
    }

    public synchronized void releaseCopyOf(long source) {
        Copy copy = bySource.remove(source);
        if (copy != null) resourceManager.releaseTextureDeferred(copy.texture);
        // A reused handle must not inherit the deleted texture's write tracking.
        resourceManager.stopTrackingTextureWrites(source);
    }

    /**
     * Advance the frame number that ages copies and release copies unused for more than
     * {@link #UNUSED_FRAMES_BEFORE_RELEASE} frames.
     */
    public synchronized void releaseUnused() {
        // The counter advances even with no copies, so lastUsedFrame values stay comparable with
        // later frames.
        frameNumber++;
        if (bySource.isEmpty()) return;
        var it = bySource.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            var e = it.next();
            // For example, a copy last used at frame 10 is released when the counter reaches 19,
            // its ninth frame without use.
            if (frameNumber - e.getValue().lastUsedFrame > UNUSED_FRAMES_BEFORE_RELEASE) {
                // Tracking stops along with the release, so a later copy for the same handle
                // starts from a fresh version.
                resourceManager.stopTrackingTextureWrites(e.getLongKey());
                resourceManager.releaseTextureDeferred(e.getValue().texture);
                it.remove();
            }
        }
    }

    public synchronized void releaseAll() {
        var it = bySource.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            var e = it.next();
            // Released immediately rather than deferred.
            resourceManager.stopTrackingTextureWrites(e.getLongKey());
            resourceManager.releaseTextureHandle(e.getValue().texture);
        }
        bySource.clear();
    }
}
