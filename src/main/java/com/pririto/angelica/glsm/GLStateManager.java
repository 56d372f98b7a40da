package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.hooks.BatchStateGuard;
import com.pririto.angelica.glsm.stacks.CowStateStack;
import com.pririto.angelica.glsm.stacks.FogStateStack;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL41;

/** Static core of the GL state manager: the context state, its init, and shared guards. */
public final class GLStateManager {
    public static final Logger LOGGER = LogManager.getLogger("GLStateManager");

    /** Texture units tracked per context. */
    public static final int MAX_TEXTURE_UNITS = 32;
    /** Fixed-function texture units (GL_MAX_TEXTURE_UNITS). */
    public static final int MAX_LEGACY_TEXTURE_UNITS = 8;
    public static final int MAX_TEXTURE_COORDS = 8;

    /** Query names that answer more than one value. */
    public static final IntSet HAS_MULTIPLE_SET = new IntOpenHashSet(new int[] {
            GL11.GL_CURRENT_COLOR, GL11.GL_CURRENT_NORMAL, GL11.GL_CURRENT_TEXTURE_COORDS,
            GL11.GL_CURRENT_RASTER_COLOR, GL11.GL_CURRENT_RASTER_TEXTURE_COORDS, GL11.GL_CURRENT_RASTER_POSITION,
            GL11.GL_POINT_SIZE_RANGE, GL11.GL_LINE_WIDTH_RANGE, GL11.GL_POLYGON_MODE, GL11.GL_LIGHT_MODEL_AMBIENT,
            GL11.GL_FOG_COLOR, GL11.GL_DEPTH_RANGE, GL11.GL_ACCUM_CLEAR_VALUE, GL11.GL_VIEWPORT,
            GL11.GL_MODELVIEW_MATRIX, GL11.GL_PROJECTION_MATRIX, GL11.GL_TEXTURE_MATRIX, GL11.GL_SCISSOR_BOX,
            GL11.GL_COLOR_CLEAR_VALUE, GL11.GL_COLOR_WRITEMASK, GL11.GL_MAX_VIEWPORT_DIMS, GL11.GL_MAP1_GRID_DOMAIN,
            GL11.GL_MAP2_GRID_DOMAIN, GL11.GL_MAP2_GRID_SEGMENTS, GL14.GL_BLEND_COLOR,
            GL14.GL_POINT_DISTANCE_ATTENUATION, GL14.GL_CURRENT_SECONDARY_COLOR,
            GL21.GL_CURRENT_RASTER_SECONDARY_COLOR, GL12.GL_ALIASED_POINT_SIZE_RANGE,
            GL12.GL_ALIASED_LINE_WIDTH_RANGE, GL13.GL_TRANSPOSE_MODELVIEW_MATRIX,
            GL13.GL_TRANSPOSE_PROJECTION_MATRIX, GL13.GL_TRANSPOSE_TEXTURE_MATRIX, GL13.GL_TRANSPOSE_COLOR_MATRIX,
            GL13.GL_COMPRESSED_TEXTURE_FORMATS, GL41.GL_VIEWPORT_BOUNDS_RANGE});

    public static final InitConfig initConfig = new InitConfig();

    public static Thread MainThread;
    /** True once the loading screen is gone. */
    public static boolean splashComplete;
    /** States of the other contexts that draw (none unless a second context is made). */
    public static GLContextState[] drawableContextStates = new GLContextState[0];

    private static GLContextState primary = new GLContextState();
    private static final ReentrantLock DRAW_LOCK = new ReentrantLock();
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private GLStateManager() {}

    /**
     * Runs once the GL context is current: chooses the backend if none is yet, then a fresh shadow of
     * the context's state, the capability and range probes, and the first-clear gate.
     */
    public static void init() {
        BackendManager.init();
        MainThread = Thread.currentThread();
        primary = new GLContextState();
        RenderSystem.init();
        GLSMRasterizer.probeLineWidthRange();
        GLSMRasterizer.probePointSizeRange(primary);
        GLSMFramebuffer.queryDefaultDrawBuffer();
        primary.drawBuffer.setValue(GLSMFramebuffer.DEFAULT_DRAW_BUFFER);
        final int[] box = new int[4];
        BackendManager.RENDER_BACKEND.getInteger(GL11.GL_VIEWPORT, box);
        primary.viewportState.setViewPort(box[0], box[1], box[2], box[3]);
        BackendManager.RENDER_BACKEND.getInteger(GL11.GL_SCISSOR_BOX, box);
        primary.scissorState.setScissor(box[0], box[1], box[2], box[3]);
        GLSMFramebuffer.armFirstClear();
    }

    /** The state of the context current on this thread. */
    public static GLContextState ctx() {
        return primary;
    }

    public static GLContextState primaryContext() {
        return primary;
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == MainThread;
    }

    public static boolean isCachingEnabled() {
        return initConfig.caching;
    }

    public static boolean isRecordingDisplayList() {
        return DisplayListManager.isRecording();
    }

    /** Copy-on-write hook: saves the stack's value for an open attrib frame before a change. */
    public static <T extends CowStateStack<?>> T mod(T stack) {
        stack.beforeModify();
        return stack;
    }

    /** A call the exit capture cannot replay invalidates an open capture. */
    public static void rejectExitCapture() {
        ctx().exitCapture.reject();
    }

    /** Flushes batched draws before a state change the batch does not record. */
    public static void beforeUncapturedStateChange() {
        BatchStateGuard.beforeChange();
    }

    /** Takes the draw lock; true only when this call took it (false when the thread holds it). */
    public static boolean acquireDrawLock() {
        if (DRAW_LOCK.isHeldByCurrentThread()) return false;
        DRAW_LOCK.lock();
        return true;
    }

    public static void releaseDrawLock() {
        DRAW_LOCK.unlock();
    }

    public static void requireContext(String function) {
        if (BackendManager.RENDER_BACKEND == null || !BackendManager.RENDER_BACKEND.hasContext()) {
            throw new IllegalStateException(function + " called without a current GL context");
        }
    }

    public static void warnOnce(String key, String message) {
        if (WARNED.add(key)) LOGGER.warn(message);
    }

    /** Warns once per key, with a stack trace; {@code format} takes log4j {@code {}} arguments. */
    public static void warnOnceTrace(String key, String format, Object... args) {
        if (!WARNED.add(key)) return;
        final Object[] withTrace = Arrays.copyOf(args, args.length + 1);
        withTrace[args.length] = new Throwable("first call");
        LOGGER.warn(format, withTrace);
    }

    /** A fixed-function call with no emulation: warned once, no state changes. */
    public static void guardUnsupportedFFP(String function, String message) {
        warnOnce(function, function + ": " + message);
    }

    /**
     * Before a fixed-function draw: the compatibility context's own matrices (those whose generation
     * moved), current attributes, alpha function, colour material and shade model take the shadow's values.
     */
    public static void syncFixedFunction() {
        final GLContextState ctx = ctx();
        final int[] synced = ctx.ffp.syncedGenerations;
        if (synced[0] != ctx.mvGeneration || synced[1] != ctx.projGeneration || synced[2] != ctx.texMatrixGeneration) {
            final FloatBuffer m = ctx.queryScratch.clear();
            if (synced[2] != ctx.texMatrixGeneration) {
                GL11.glMatrixMode(GL11.GL_TEXTURE);
                for (int unit = 0; unit < MAX_LEGACY_TEXTURE_UNITS; unit++) {
                    GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                    GL11.glLoadMatrixf(ctx.textures.getTextureUnitMatrix(unit).get(0, m));
                }
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + ctx.activeTextureUnit.getValue());
            }
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadMatrixf(ctx.projectionMatrix.get(0, m));
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glLoadMatrixf(ctx.modelViewMatrix.get(0, m));
            synced[0] = ctx.mvGeneration;
            synced[1] = ctx.projGeneration;
            synced[2] = ctx.texMatrixGeneration;
        }
        final Vector3f n = ctx.ffp.currentNormal;
        final Vector4f tc = ctx.ffp.currentTexCoords[0];
        GL11.glColor4f(ctx.color.getRed(), ctx.color.getGreen(), ctx.color.getBlue(), ctx.color.getAlpha());
        GL11.glNormal3f(n.x, n.y, n.z);
        GL11.glTexCoord4f(tc.x, tc.y, tc.z, tc.w);
        GL13.glMultiTexCoord2f(GL13.GL_TEXTURE1, ctx.lastBrightnessX, ctx.lastBrightnessY);
        GL11.glAlphaFunc(ctx.alphaState.getFunction(), ctx.alphaState.getReference());
        GL11.glColorMaterial(ctx.colorMaterialFace.getValue(), ctx.colorMaterialParameter.getValue());
        GL11.glShadeModel(ctx.shadeModelState.getValue());
        final FogStateStack fog = ctx.fogState;
        GL11.glFogi(GL11.GL_FOG_MODE, fog.getFogMode());
        GL11.glFogf(GL11.GL_FOG_DENSITY, fog.getDensity());
        GL11.glFogf(GL11.GL_FOG_START, fog.getStart());
        GL11.glFogf(GL11.GL_FOG_END, fog.getEnd());
        GL11.glFogfv(GL11.GL_FOG_COLOR, fog.getFogColorBuffer());
    }

    // Exit-state capture of the current context.

    public static void beginExitCapture(ExitState out) {
        ctx().exitCapture.begin(out);
    }

    public static boolean finishExitCapture(ExitState out) {
        return ctx().exitCapture.finish(out);
    }

    public static void cancelExitCapture() {
        ctx().exitCapture.cancel();
    }

    public static boolean canApplyExitState(ExitState state) {
        return ctx().exitCapture.canApply(state);
    }

    public static void applyExitState(ExitState state) {
        ctx().exitCapture.apply(state);
    }

    public static boolean isExitLightingWritten() {
        return ctx().exitCapture.lightingWritten();
    }

    public static int getExitPolygonOffsetWrites() {
        return ctx().exitCapture.polygonOffsetWrites();
    }

    /** Start-up switches. */
    public static final class InitConfig {
        /** Off: every call goes to the backend and queries are not answered from the shadow. */
        public boolean caching = true;
        /** On: glGetError always answers GL_NO_ERROR without asking the backend. */
        public boolean noErrorChecks;

        public boolean isNoErrorChecks() {
            return noErrorChecks;
        }
    }
}
