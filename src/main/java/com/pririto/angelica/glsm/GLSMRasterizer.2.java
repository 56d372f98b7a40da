package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.stacks.BooleanStateStack;
import com.pririto.angelica.glsm.stacks.IntegerStateStack;
import com.pririto.angelica.glsm.stacks.LineStateStack;
import com.pririto.angelica.glsm.stacks.PointStateStack;
import com.pririto.angelica.glsm.stacks.PolygonStateStack;
import com.pririto.angelica.glsm.stacks.ScissorStateStack;
import com.pririto.angelica.glsm.stacks.ViewPortStateStack;
import com.pririto.angelica.glsm.states.ClipPlaneState;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Rasterizer/visual state category of the GL State Manager, split out of
 * {@link GLStateManager}. Covers cull, polygon mode/offset, line + point rendering, shade model,
 * multisample/sample coverage, stipple/smooth and the miscellaneous scalar rasterizer queries.
 * The one-time startup probes ({@link #probeLineWidthRange} / {@link #probePointSizeRange}) live
 * here too. Plain static methods; callers reach them via the {@link GLStateManager} facade.
 */
public final class GLSMRasterizer {

    private GLSMRasterizer() {}

    public static void glGetClipPlane(int plane, DoubleBuffer equation) {
        GLStateManager.rejectExitCapture();
        // Plane enums run in sequence from 0x3000. Indices 0 to 7 are valid, and anything else is
        // ignored without writing to the buffer.
        int index = plane - 0x3000;
        if (index < 0 || index >= 8) return;
        ClipPlaneState c = GLStateManager.ctx().clipPlaneState;
        c.getEyePlane(index, equation);
    }

    /**
     * Line-width range probed once from the live context ({@link #probeLineWidthRange}):
     * {@code lineWidthMin/Max} are the range a caller's width is clamped to before hitting the
     * backend. When no width above 1 is accepted, {@link #wideLineEmulationEnabled} is set.
     */
    static float lineWidthMin = 1.0f;
    static float lineWidthMax = 1.0f;
    public static boolean wideLineEmulationEnabled = false;

    /** Largest point size the backend accepts, probed by {@link #probePointSizeRange}. */
    static float maxPointSize;

    /**
     * Probes the aliased line-width range from the live context. If the backend rejects the
     * queried maximum, a bounded binary search narrows the accepted ceiling to within 0.01.
     * When no width above 1.0 is accepted, wide-line emulation is enabled.
     */
    static void probeLineWidthRange() {
        // Sixteen floats is more room than the two-value range query needs.
        FloatBuffer lw = BufferUtils.createFloatBuffer(16);
        BackendManager.RENDER_BACKEND.getFloat(GL12.GL_ALIASED_LINE_WIDTH_RANGE, lw);
        lineWidthMin = lw.get(0);
        lineWidthMax = lw.get(1);
        // Kept apart from lineWidthMax because the search overwrites that field. The search and
        // both log messages still need the queried value.
        final float queriedMax = lineWidthMax;
        if (lineWidthMax > 1.0f) {
            // Clears errors left by earlier calls, so the getError check after the probe sees only
            // the probe's own result.
            while (BackendManager.RENDER_BACKEND.getError() != GL11.GL_NO_ERROR) {/* drain */}
            BackendManager.RENDER_BACKEND.lineWidth(lineWidthMax);
            if (BackendManager.RENDER_BACKEND.getError() != GL11.GL_NO_ERROR) {
                // The queried maximum was rejected: binary-search the true ceiling.
                float lo = 1.0f;
                float hi = queriedMax;
                // Stops once the bracket is 0.01 wide or narrower. Each pass halves it, so a
                // queried maximum of 10 needs about ten probes: 9 becomes 4.5, then 2.25 and so
                // on, until it drops below 0.01.
                while (hi - lo > 0.01f) {
                    float mid = 0.5f * (lo + hi);
                    // Cleared again on every step, so an error from one probe cannot make the next
                    // probe look rejected.
                    while (BackendManager.RENDER_BACKEND.getError() != GL11.GL_NO_ERROR) {/* drain */}
                    BackendManager.RENDER_BACKEND.lineWidth(mid);
                    if (BackendManager.RENDER_BACKEND.getError() == GL11.GL_NO_ERROR) {
                        lo = mid; // accepted
                    } else {
                        hi = mid; // rejected -> ceiling is below mid
                    }
                }
                // lo only ever holds a width the backend accepted, or the starting 1.0. So the
                // stored maximum never exceeds a value the probe saw succeed.
                lineWidthMax = lo;
            }
            // The probes left the last width tested on the live context. Resetting to 1.0 and
            // draining errors leaves the context as it was before the probe ran.
            BackendManager.RENDER_BACKEND.lineWidth(1.0f); // restore thin-line default
            while (BackendManager.RENDER_BACKEND.getError() != GL11.GL_NO_ERROR) {/* drain */}
        }
        // Also true when the queried range tops out at 1.0, which skips probing entirely. Any
        // maximum at or below 1.0 turns emulation on.
        wideLineEmulationEnabled = lineWidthMax <= 1.0f;
        if (wideLineEmulationEnabled) {
            // With emulation on, the log gives the native range and the (native max, queried max]
            // span that line quads cover.
            GLStateManager.LOGGER.info(
                "GL line width: aliased range [{}, {}], probe at {} rejected, native [{}, {}], "
                    + "line quads widen ({}, {}]",
                lineWidthMin,
                queriedMax,
                queriedMax,
                lineWidthMin,
                lineWidthMax,
                lineWidthMax,
                queriedMax);
        } else {
            GLStateManager.LOGGER.info(
                "GL line width: aliased range [{}, {}], probe at {} accepted, native [{}, {}]",
                lineWidthMin,
                queriedMax,
                queriedMax,
                lineWidthMin,
                lineWidthMax);
        }
    }

    /** Probes the largest point size from the smooth (desktop only) and aliased ranges. */
    static void probePointSizeRange(GLContextState c) {
        // Uses the context's shared scratch buffer. Each query writes its range there, so read
        // index 1 before the next query overwrites it.
        FloatBuffer range = c.queryScratch;
        range.clear();
        float smooth = 0.0f;
        // The smooth range is only queried off GLES. On GLES, smooth stays 0 and the aliased
        // maximum decides.
        if (!RenderSystem.isGLES()) {
            BackendManager.RENDER_BACKEND.getFloat(GL11.GL_POINT_SIZE_RANGE, range);
            smooth = range.get(1);
        }
        BackendManager.RENDER_BACKEND.getFloat(GL12.GL_ALIASED_POINT_SIZE_RANGE, range);
        // Takes the larger of the two maxima, so the stored value is at least the aliased maximum.
        maxPointSize = Math.max(smooth, range.get(1));
    }

    public static void enableScissorTest() {
        DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        // In a compile-only mode the enable is only recorded. In a compile-and-execute mode it is
        // recorded and then also applied to the live state.
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordEnable(GL11.GL_SCISSOR_TEST);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        enableScissorTest(GLStateManager.ctx());
    }

    static void enableScissorTest(GLContextState c) {
        c.scissorTest.enable();
    }

    public static void disableScissorTest() {
        DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordDisable(GL11.GL_SCISSOR_TEST);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        disableScissorTest(GLStateManager.ctx());
    }

    static void disableScissorTest(GLContextState c) {
        c.scissorTest.disable();
    }

    public static void glPointParameterf(int pname, float param) {
        pointParameter(pname, param, 0f, 0f);
    }

    public static void glPointParameteri(int pname, int param) {
        pointParameter(pname, param, 0f, 0f);
    }

    public static void glPointParameter(int pname, FloatBuffer params) {
        int p = params.position();
        // For attenuation, this reads three values starting at the buffer's position without
        // moving it. The buffer must hold at least three remaining elements.
        boolean attenuation = pname == 33065; // GL_POINT_DISTANCE_ATTENUATION
        pointParameter(pname, params.get(p), attenuation ? params.get(p + 1) : 0f, attenuation ? params.get(p + 2) : 0f);
    }

    public static void glPointParameter(int pname, IntBuffer params) {
        int p = params.position();
        boolean attenuation = pname == 33065; // GL_POINT_DISTANCE_ATTENUATION
        pointParameter(pname, params.get(p), attenuation ? params.get(p + 1) : 0f, attenuation ? params.get(p + 2) : 0f);
    }

    /**
     * Routes {@code glPointParameter*} into {@link PointStateStack}. Only the size, fade,
     * attenuation and sprite-origin parameters are tracked; any other pname falls through to the
     * backend directly. {@code attX}/{@code attY} are read only for
     * {@code GL_POINT_DISTANCE_ATTENUATION}.
     */
    private static void pointParameter(int pname, float param, float attX, float attY) {
        GLStateManager.rejectExitCapture();
        GLContextState c = GLStateManager.ctx();
        PointStateStack p = c.pointState;
        switch (pname) {
            case 33062 -> { // GL_POINT_SIZE_MIN
                // Negative sizes are ignored. For min and max size, only the stack changes here,
                // with no backend call; applyPointState does not re-send them either.
                if (param < 0f || p.getMinSize() == param) return;
                GLStateManager.mod(p).setMinSize(param);
            }
            case 33063 -> { // GL_POINT_SIZE_MAX
                if (param < 0f || p.getMaxSize() == param) return;
                GLStateManager.mod(p).setMaxSize(param);
            }
            case 33064 -> { // GL_POINT_FADE_THRESHOLD_SIZE
                if (param < 0f || p.getFadeThreshold() == param) return;
                GLStateManager.mod(p).setFadeThreshold(param);
                BackendManager.RENDER_BACKEND.pointParameterf(pname, param);
            }
            case 33065 -> { // GL_POINT_DISTANCE_ATTENUATION
                // Already the desired triple -> skip the dirty write entirely.
                if (p.getAttenuationConstant() == param
                    && p.getAttenuationLinear() == attX
                    && p.getAttenuationQuadratic() == attY) return;
                GLStateManager.mod(p);
                p.setAttenuationConstant(param);
                p.setAttenuationLinear(attX);
                p.setAttenuationQuadratic(attY);
            }
            case 36000 -> { // GL_POINT_SPRITE_COORD_ORIGIN
                // Enum-valued (GL_LOWER_LEFT/GL_UPPER_LEFT): apply only valid values, cast back to int.
                int origin = (int) param;
                if ((origin != 36001 && origin != 36002)
                    || p.getSpriteCoordOrigin() == origin) return;
                GLStateManager.mod(p).setSpriteCoordOrigin(origin);
                BackendManager.RENDER_BACKEND.pointParameteri(pname, origin);
            }
            // Parameters not listed above are not tracked. They are sent straight through as a
            // float.
            default -> BackendManager.RENDER_BACKEND.pointParameterf(pname, param);
        }
    }

    /** Re-applies the point-size + fade + sprite-coord-origin families into the live context (save/pop). */
    static void applyPointState(GLContextState c) {
        PointStateStack p = c.pointState;
        // Sends size, fade threshold and sprite origin again without comparing them to the live
        // values. Min size, max size and attenuation are not re-sent.
        BackendManager.RENDER_BACKEND.pointSize(p.getSize());
        BackendManager.RENDER_BACKEND.pointParameterf(33064, p.getFadeThreshold()); // GL_POINT_FADE_THRESHOLD_SIZE
        BackendManager.RENDER_BACKEND.pointParameteri(36000, p.getSpriteCoordOrigin()); // GL_POINT_SPRITE_COORD_ORIGIN
    }

    // ==================== Hint queries ====================
    //
    // glHint records a requested-quality mode in the hint state: per-target 2-bit slots in one int.

    private static boolean isLegacyHint(int target) {
        return switch (target) {
            // Packed (so queries round-trip) but recorded only, never forwarded to the driver.
            case GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_POINT_SMOOTH_HINT,
                 GL11.GL_FOG_HINT, 33170 /* GL_GENERATE_MIPMAP_HINT */ -> true;
            default -> false;
        };
    }

    /** Bit offset of a fixed {@code glHint} target, or {@code -1} when the target is unknown. */
    static int hintShift(int target) {
        // Each target owns bits shift and shift+1 of one int. The slots end at bit 15, so eight
        // targets fit without overlap.
        return switch (target) {
            case GL11.GL_PERSPECTIVE_CORRECTION_HINT -> 0;
            case GL11.GL_POINT_SMOOTH_HINT -> 2;
            case GL11.GL_LINE_SMOOTH_HINT -> 4;
            case GL11.GL_POLYGON_SMOOTH_HINT -> 6;
            case GL11.GL_FOG_HINT -> 8;
            case 34031 -> 10; // GL_TEXTURE_COMPRESSION_HINT
            case 33170 -> 12; // GL_GENERATE_MIPMAP_HINT
            case 35723 -> 14; // GL_FRAGMENT_SHADER_DERIVATIVE_HINT
            default -> -1;
        };
    }

    /** Decodes one 2-bit slot (0 don't-care, 1 fastest, 2 nicest) back to a GL hint mode. */
    static int hintMode(int packed, int shift) {
        // Only 1 and 2 carry meaning. 0 and the unused value 3 both decode to DONT_CARE.
        return switch ((packed >>> shift) & 3) {
            case 1 -> GL11.GL_FASTEST;
            case 2 -> GL11.GL_NICEST;
            default -> GL11.GL_DONT_CARE;
        };
    }

    /** Hint targets whose recorded mode is re-applied to the driver. */
    private static final int[] DRIVER_HINTS = {
        GL11.GL_LINE_SMOOTH_HINT,
        GL11.GL_POLYGON_SMOOTH_HINT,
        34031, // GL_TEXTURE_COMPRESSION_HINT
        35723, // GL_FRAGMENT_SHADER_DERIVATIVE_HINT
    };

    /** Re-applies the recorded driver-forwarded hint targets (save/pop). */
    static void applyHintState(GLContextState c) {
        // Reads the packed value once, then decodes each target's slot from that copy.
        final int packed = c.hintState.getValue();
        for (int target : DRIVER_HINTS) {
            // Only the targets in DRIVER_HINTS are re-sent. Legacy targets live only in the packed
            // record, so there is nothing to restore for them in the driver.
            BackendManager.RENDER_BACKEND.hint(target, hintMode(packed, hintShift(target)));
        }
    }

    public static void enableCull() {
        DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordEnable(GL11.GL_CULL_FACE);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        enableCull(GLStateManager.ctx());
    }

    static void enableCull(GLContextState c) {
        c.cullState.enable();
    }

    public static void disableCull() {
        DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordDisable(GL11.GL_CULL_FACE);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        disableCull(GLStateManager.ctx());
    }

    static void disableCull(GLContextState c) {
        c.cullState.disable();
    }

    public static void glShadeModel(int mode) {
        GLContextState c = GLStateManager.ctx();
        // Writes the exit-capture slot before the record-mode check, so this happens even when the
        // call is only compiled into a list.
        c.exitCapture.write(25);
        DisplayListManager.RecordMode rm = DisplayListManager.getRecordMode();
        if (rm != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordShadeModel(mode);
            if (rm == DisplayListManager.RecordMode.COMPILE) return;
        }

        final boolean usingCache = GLStateManager.isCachingEnabled();
        final int oldValue = c.shadeModelState.getValue();
        // With caching off, the state is always written even when unchanged. This path only
        // updates the stack and makes no backend call here.
        final boolean needsUpdate = !usingCache
                || oldValue != mode;

        if (needsUpdate) {
            GLStateManager.mod(c.shadeModelState).setValue(mode);
        }
    }

    public static void glViewport(int x, int y, int width, int height) {
        DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordViewport(x, y, width, height);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        // Runs before the backend call, which is always dispatched. The cached viewport is updated
        // only when caching is on.
        GLStateManager.beforeUncapturedStateChange();
        BackendManager.RENDER_BACKEND.viewport(x, y, width, height);
        if (GLStateManager.isCachingEnabled()) {
            GLStateManager.mod(GLStateManager.ctx().viewportState).setViewPort(x, y, width, height);
        }
    }

    public static void glLineWidth(float width) {
        GLStateManager.rejectExitCapture();
        GLContextState c = GLStateManager.ctx();
        DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordLineWidth(width);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        final boolean usingCache = GLStateManager.isCachingEnabled();
        // Keep the requested width as state; clamp only the dispatched call to the probed range.
        if (!usingCache || c.lineState.getWidth() != width) {
            GLStateManager.mod(c.lineState).setWidth(width);
            // The stack keeps the unclamped request, so a later get returns what the caller asked
            // for. Only the backend call is limited to [lineWidthMin, lineWidthMax]. For example,
            // a request of 8 with a probed maximum of 3 stores 8 and sends 3.
            BackendManager.RENDER_BACKEND.lineWidth(Math.clamp(width, lineWidthMin, lineWidthMax));
        }
    }

    public static void glCullFace(int mode) {
        GLContextState c = GLStateManager.ctx();
        c.exitCapture.write(23);
        DisplayListManager.RecordMode rm = DisplayListManager.getRecordMode();
        if (rm != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordCullFace(mode);
            if (rm == DisplayListManager.RecordMode.COMPILE) return;
        }
        final boolean usingCache = GLStateManager.isCachingEnabled();
        if (!usingCache || c.polygonState.getCullFaceMode() != mode) {
            GLStateManager.mod(c.polygonState).setCullFaceMode(mode);
            BackendManager.RENDER_BACKEND.cullFace(mode);
        }
    }

    public static void glFrontFace(int mode) {
        GLContextState c = GLStateManager.ctx();
        c.exitCapture.write(24);
        DisplayListManager.RecordMode rm = DisplayListManager.getRecordMode();
        if (rm != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordFrontFace(mode);
            if (rm == DisplayListManager.RecordMode.COMPILE) return;
        }
        final boolean usingCache = GLStateManager.isCachingEnabled();
        if (!usingCache || c.polygonState.getFrontFace() != mode) {
            GLStateManager.mod(c.polygonState).setFrontFace(mode);
            BackendManager.RENDER_BACKEND.frontFace(mode);
        }
    }

    // ==================== glHint ====================

    public static void glHint(int target, int hint) {
        GLStateManager.rejectExitCapture();
        // An invalid mode is dropped before recording. It never reaches a display list, the stored
        // state or the driver.
        if (hint != GL11.GL_NICEST && hint != GL11.GL_FASTEST && hint != GL11.GL_DONT_CARE) {
            return;
        }

        DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordHint(target, hint);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }

        // Targets with no slot are not stored, but unless they are legacy targets they are still
        // forwarded below.
        final int shift = hintShift(target);
        if (shift >= 0) {
            final IntegerStateStack hs = GLStateManager.ctx().hintState;
            // Codes 0, 1 and 2 match the decoding in hintMode. Any other value was already
            // rejected above, so DONT_CARE is the only case left for 0.
            final int code = hint == GL11.GL_FASTEST ? 1 : hint == GL11.GL_NICEST ? 2 : 0;
            // Recorded for get-queries and for re-applying on save/pop.
            final int packed = (hs.getValue() & ~(3 << shift)) | (code << shift);
            if (packed != hs.getValue()) {
                GLStateManager.mod(hs).setValue(packed);
            }
        }

        // Legacy targets are answered from the record only; everything else goes to the driver.
        if (!isLegacyHint(target)) {
            BackendManager.RENDER_BACKEND.hint(target, hint);
        }
    }

    public static void glLineStipple(int factor, short pattern) {
        GLStateManager.rejectExitCapture();
        GLContextState c = GLStateManager.ctx();
        DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordLineStipple(factor, pattern);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        // State only: factor and pattern stay on the stack, nothing is dispatched to the backend.
        GLStateManager.mod(c.lineState);
        c.lineState.setStippleFactor(factor);
        c.lineState.setStipplePattern(pattern);
    }

    public static void glPointSize(float size) {
        GLStateManager.rejectExitCapture();
        GLContextState c = GLStateManager.ctx();

        DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordPointSize(size);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }

        final boolean usingCache = GLStateManager.isCachingEnabled();
        // With caching on, an unchanged size is skipped. The size is sent unclamped, unlike line
        // width.
        if (!usingCache || c.pointState.getSize() != size) {
            GLStateManager.mod(c.pointState).setSize(size);
            BackendManager.RENDER_BACKEND.pointSize(size);
        }
    }

    public static void glPolygonMode(int face, int polygonMode) {
        GLStateManager.rejectExitCapture();
        GLContextState c = GLStateManager.ctx();

        DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordPolygonMode(face, polygonMode);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }

        final boolean usingCache = GLStateManager.isCachingEnabled();
        // GL_FRONT_AND_BACK, like any value other than GL_FRONT or GL_BACK, sets both front and
        // back.
        final boolean front = face != GL11.GL_BACK;
        final boolean back = face != GL11.GL_FRONT;

        // Without caching, this always updates and the cached modes are left alone.
        final boolean needsUpdate = !usingCache
            || (front && c.polygonState.getFrontMode() != polygonMode)
            || (back && c.polygonState.getBackMode() != polygonMode);

        if (!needsUpdate) return;

        GLStateManager.beforeUncapturedStateChange();

        if (usingCache) {
            GLStateManager.mod(c.polygonState);
            if (front) c.polygonState.setFrontMode(polygonMode);
            if (back) c.polygonState.setBackMode(polygonMode);
        }

        // Always dispatched for both faces, whatever face was requested. Only the cached per-face
        // modes follow the face argument.
        BackendManager.RENDER_BACKEND.polygonMode(GL11.GL_FRONT_AND_BACK, polygonMode);
    }

    public static void glPolygonOffset(float factor, float units) {
        GLContextState c = GLStateManager.ctx();
        c.exitCapture.write(30);

        DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordPolygonOffset(factor, units);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }

        final boolean usingCache = GLStateManager.isCachingEnabled();
        // A plain offset also resets the clamp to 0. So a change in clamp alone, with the same
        // factor and units, still causes a write.
        if (!usingCache || c.polygonState.getOffsetFactor() != factor || c.polygonState.getOffsetUnits() != units
            || c.polygonState.getOffsetClamp() != 0.0f) {
            GLStateManager.mod(c.polygonState);
            c.polygonState.setOffsetFactor(factor);
            c.polygonState.setOffsetUnits(units);
            c.polygonState.setOffsetClamp(0.0f);
            BackendManager.RENDER_BACKEND.polygonOffset(factor, units);
        }
    }

    /**
     * {@code glPolygonOffsetClamp} (EXT_polygon_offset_clamp). A zero {@code clamp} is the plain
     * polygon offset and is forwarded as such; a non-zero clamp cannot be recorded into a
     * display list.
     */
    public static void glPolygonOffsetClamp(float factor, float units, float clamp) {
        // A zero clamp is handled entirely by the plain path, including display-list recording.
        if (clamp == 0.0f) {
            glPolygonOffset(factor, units);
            return;
        }
        // This check runs only for a non-zero clamp, after the zero case has returned.
        if (DisplayListManager.isRecording()) {
            throw DisplayListManager.unsupportedInList("glPolygonOffsetClamp");
        }
        GLContextState c = GLStateManager.ctx();
        c.exitCapture.write(30);

        final boolean usingCache = GLStateManager.isCachingEnabled();
        if (!usingCache || c.polygonState.getOffsetFactor() != factor || c.polygonState.getOffsetUnits() != units
            || c.polygonState.getOffsetClamp() != clamp) {
            GLStateManager.mod(c.polygonState);
            c.polygonState.setOffsetFactor(factor);
            c.polygonState.setOffsetUnits(units);
            c.polygonState.setOffsetClamp(clamp);
            BackendManager.RENDER_BACKEND.polygonOffsetClamp(factor, units, clamp);
        }
    }

    public static void glScissor(int x, int y, int width, int height) {
        DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordScissor(x, y, width, height);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        GLStateManager.beforeUncapturedStateChange();
        BackendManager.RENDER_BACKEND.scissor(x, y, width, height);
        if (GLStateManager.isCachingEnabled()) {
            GLStateManager.mod(GLStateManager.ctx().scissorState).setScissor(x, y, width, height);
        }
    }

    public static void glClipPlane(int plane, DoubleBuffer equation) {
        GLStateManager.rejectExitCapture();
        GLContextState c = GLStateManager.ctx();
        // While recording, the plane is only stored in the list. The live state is not changed
        // here, even in a compile-and-execute mode, and the plane index is not checked.
        if (DisplayListManager.isRecording()) {
            int p = equation.position();
            DisplayListManager.recordClipPlane(plane, equation.get(p), equation.get(p + 1), equation.get(p + 2), equation.get(p + 3));
            return;
        }
        final int index = plane - 0x3000;
        if (index < 0 || index >= 8) return;
        final int p = equation.position();
        GLStateManager.beforeUncapturedStateChange();
        // The plane is stored along with the current modelview matrix, so the modelview at call
        // time decides the plane's eye-space form.
        c.clipPlaneState.setPlane(index, equation.get(p), equation.get(p + 1), equation.get(p + 2), equation.get(p + 3), c.modelViewMatrix);
        // Bumped on every accepted set, even when the equation is unchanged, so anything watching
        // the counter sees a new plane.
        c.clipPlaneGeneration++;
    }

    public static boolean anyClipPlaneEnabled() {
        return anyClipPlaneEnabled(GLStateManager.ctx());
    }

    public static boolean anyClipPlaneEnabled(GLContextState c) {
        // True when any bit of the enabled mask is set.
        return (c.clipPlaneEnabledMask) != 0;
    }

    public static boolean clipEmulationActive() {
        // Clip emulation counts as active only when the renderer emulates clip distances and at
        // least one plane is enabled.
        return RenderSystem.isClipDistanceEmulated() && anyClipPlaneEnabled();
    }

    public static boolean clipEmulationActive(GLContextState c) {
        return RenderSystem.isClipDistanceEmulated() && anyClipPlaneEnabled(c);
    }

    public static void glSampleCoverage(float value, boolean invert) {
        // Any display-list recording fails here, including compile-and-execute. There is no
        // tracked state, so the value always goes to the backend.
        if (DisplayListManager.isRecording()) {
            throw DisplayListManager.unsupportedInList("glSampleCoverage");
        }
        GLStateManager.beforeUncapturedStateChange();
        BackendManager.RENDER_BACKEND.sampleCoverage(value, invert);
    }

    public static void glPolygonStipple(ByteBuffer pattern) {
        // Only guards against unsupported use; the pattern is never read.
        GLStateManager.guardUnsupportedFFP("glPolygonStipple",
            "glPolygonStipple is not available in GL 3.3 core profile.");
    }

    /**
     * These accessors all read from the current context, so the stack returned depends on which
     * context is current at the call.
     */
    public static IntegerStateStack getShadeModelState() { return GLStateManager.ctx().shadeModelState; }
    public static BooleanStateStack getScissorTest() { return GLStateManager.ctx().scissorTest; }
    public static BooleanStateStack getCullState() { return GLStateManager.ctx().cullState; }
    public static BooleanStateStack getDitherState() { return GLStateManager.ctx().ditherState; }
    public static BooleanStateStack getLineSmoothState() { return GLStateManager.ctx().lineSmoothState; }
    public static BooleanStateStack getLineStippleState() { return GLStateManager.ctx().lineStippleState; }
    public static BooleanStateStack getPointSmoothState() { return GLStateManager.ctx().pointSmoothState; }
    public static BooleanStateStack getPolygonSmoothState() { return GLStateManager.ctx().polygonSmoothState; }
    public static BooleanStateStack getPolygonStippleState() { return GLStateManager.ctx().polygonStippleState; }
    public static BooleanStateStack getMultisampleState() { return GLStateManager.ctx().multisampleState; }
    public static BooleanStateStack getSampleAlphaToCoverageState() { return GLStateManager.ctx().sampleAlphaToCoverageState; }
    public static BooleanStateStack getSampleAlphaToOneState() { return GLStateManager.ctx().sampleAlphaToOneState; }
    public static BooleanStateStack getSampleCoverageState() { return GLStateManager.ctx().sampleCoverageState; }
    public static BooleanStateStack getPolygonOffsetPointState() { return GLStateManager.ctx().polygonOffsetPointState; }
    public static BooleanStateStack getPolygonOffsetLineState() { return GLStateManager.ctx().polygonOffsetLineState; }
    public static BooleanStateStack getPolygonOffsetFillState() { return GLStateManager.ctx().polygonOffsetFillState; }
    public static LineStateStack getLineState() { return GLStateManager.ctx().lineState; }
    public static PointStateStack getPointState() { return GLStateManager.ctx().pointState; }
    public static IntegerStateStack getHintState() { return GLStateManager.ctx().hintState; }
    public static BooleanStateStack getPointSpriteState() { return GLStateManager.ctx().pointSpriteState; }
    public static BooleanStateStack getEdgeFlagState() { return GLStateManager.ctx().edgeFlagState; }
    public static PolygonStateStack getPolygonState() { return GLStateManager.ctx().polygonState; }
    public static BooleanStateStack getAutoNormalState() { return GLStateManager.ctx().autoNormalState; }
    public static BooleanStateStack getMap1Color4State() { return GLStateManager.ctx().map1Color4State; }
    public static BooleanStateStack getMap1IndexState() { return GLStateManager.ctx().map1IndexState; }
    public static BooleanStateStack getMap1NormalState() { return GLStateManager.ctx().map1NormalState; }
    public static BooleanStateStack getMap1TextureCoord1State() { return GLStateManager.ctx().map1TextureCoord1State; }
    public static BooleanStateStack getMap1TextureCoord2State() { return GLStateManager.ctx().map1TextureCoord2State; }
    public static BooleanStateStack getMap1TextureCoord3State() { return GLStateManager.ctx().map1TextureCoord3State; }
    public static BooleanStateStack getMap1TextureCoord4State() { return GLStateManager.ctx().map1TextureCoord4State; }
    public static BooleanStateStack getMap1Vertex3State() { return GLStateManager.ctx().map1Vertex3State; }
    public static BooleanStateStack getMap1Vertex4State() { return GLStateManager.ctx().map1Vertex4State; }
    public static BooleanStateStack getMap2Color4State() { return GLStateManager.ctx().map2Color4State; }
    public static BooleanStateStack getMap2IndexState() { return GLStateManager.ctx().map2IndexState; }
    public static BooleanStateStack getMap2NormalState() { return GLStateManager.ctx().map2NormalState; }
    public static BooleanStateStack getMap2TextureCoord1State() { return GLStateManager.ctx().map2TextureCoord1State; }
    public static BooleanStateStack getMap2TextureCoord2State() { return GLStateManager.ctx().map2TextureCoord2State; }
    public static BooleanStateStack getMap2TextureCoord3State() { return GLStateManager.ctx().map2TextureCoord3State; }
    public static BooleanStateStack getMap2TextureCoord4State() { return GLStateManager.ctx().map2TextureCoord4State; }
    public static BooleanStateStack getMap2Vertex3State() { return GLStateManager.ctx().map2Vertex3State; }
    public static BooleanStateStack getMap2Vertex4State() { return GLStateManager.ctx().map2Vertex4State; }
    public static BooleanStateStack[] getClipPlaneStates() { return GLStateManager.ctx().clipPlaneStates; }
    public static ClipPlaneState getClipPlaneState() { return GLStateManager.ctx().clipPlaneState; }
    public static ViewPortStateStack getViewportState() { return GLStateManager.ctx().viewportState; }
    public static ScissorStateStack getScissorState() { return GLStateManager.ctx().scissorState; }
}
