package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.DisplayListManager.RecordMode;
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
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

import xyz.wagyourtail.jvmdg.j21.stub.java_base.J_L_Math;

/**
 * Rasterization state: polygon offset/modes, culling, shade model, line stipple, hint, viewport/scissor/line/point,
 * clip planes, sample coverage, and related enable bits.
 */
public final class GLSMRasterizer {

    private GLSMRasterizer() {}

    public static IntegerStateStack getShadeModelState() {return GLStateManager.ctx().shadeModelState;}
    public static BooleanStateStack getScissorTest() {return GLStateManager.ctx().scissorTest;}
    public static BooleanStateStack getCullState() {return GLStateManager.ctx().cullState;}
    public static BooleanStateStack getDitherState() {return GLStateManager.ctx().ditherState;}
    public static BooleanStateStack getLineSmoothState() {return GLStateManager.ctx().lineSmoothState;}

    public static BooleanStateStack getLineStippleState() {return GLStateManager.ctx().lineStippleState;}
    public static BooleanStateStack getPointSmoothState() {return GLStateManager.ctx().pointSmoothState;}
    public static BooleanStateStack getPolygonSmoothState() {return GLStateManager.ctx().polygonSmoothState;}
    public static BooleanStateStack getPolygonStippleState() {return GLStateManager.ctx().polygonStippleState;}
    public static BooleanStateStack getMultisampleState() {return GLStateManager.ctx().multisampleState;}
    public static BooleanStateStack getSampleAlphaToCoverageState() {return GLStateManager.ctx().sampleAlphaToCoverageState;}
    public static BooleanStateStack getSampleAlphaToOneState() {return GLStateManager.ctx().sampleAlphaToOneState;}
    public static BooleanStateStack getSampleCoverageState() {return GLStateManager.ctx().sampleCoverageState;}
    public static BooleanStateStack getPolygonOffsetPointState() {return GLStateManager.ctx().polygonOffsetPointState;}
    public static BooleanStateStack getPolygonOffsetLineState() {return GLStateManager.ctx().polygonOffsetLineState;}
    public static BooleanStateStack getPolygonOffsetFillState() {return GLStateManager.ctx().polygonOffsetFillState;}
    public static LineStateStack getLineState() {return GLStateManager.ctx().lineState;}
    public static PointStateStack getPointState() {return GLStateManager.ctx().pointState;}
    public static IntegerStateStack getHintState() {return GLStateManager.ctx().hintState;}
    public static BooleanStateStack getPointSpriteState() {return GLStateManager.ctx().pointSpriteState;}
    public static BooleanStateStack getEdgeFlagState() {return GLStateManager.ctx().edgeFlagState;}
    public static PolygonStateStack getPolygonState() {return GLStateManager.ctx().polygonState;}
    public static BooleanStateStack getAutoNormalState() {return GLStateManager.ctx().autoNormalState;}
    public static BooleanStateStack getMap1Color4State() {return GLStateManager.ctx().map1Color4State;}
    public static BooleanStateStack getMap1IndexState() {return GLStateManager.ctx().map1IndexState;}
    public static BooleanStateStack getMap1NormalState() {return GLStateManager.ctx().map1NormalState;}
    public static BooleanStateStack getMap1TextureCoord1State() {return GLStateManager.ctx().map1TextureCoord1State;}
    public static BooleanStateStack getMap1TextureCoord2State() {return GLStateManager.ctx().map1TextureCoord2State;}
    public static BooleanStateStack getMap1TextureCoord3State() {return GLStateManager.ctx().map1TextureCoord3State;}
    public static BooleanStateStack getMap1TextureCoord4State() {return GLStateManager.ctx().map1TextureCoord4State;}
    public static BooleanStateStack getMap1Vertex3State() {return GLStateManager.ctx().map1Vertex3State;}
    public static BooleanStateStack getMap1Vertex4State() {return GLStateManager.ctx().map1Vertex4State;}
    public static BooleanStateStack getMap2Color4State() {return GLStateManager.ctx().map2Color4State;}
    public static BooleanStateStack getMap2IndexState() {return GLStateManager.ctx().map2IndexState;}
    public static BooleanStateStack getMap2NormalState() {return GLStateManager.ctx().map2NormalState;}
    public static BooleanStateStack getMap2TextureCoord1State() {return GLStateManager.ctx().map2TextureCoord1State;}
    public static BooleanStateStack getMap2TextureCoord2State() {return GLStateManager.ctx().map2TextureCoord2State;}
    public static BooleanStateStack getMap2TextureCoord3State() {return GLStateManager.ctx().map2TextureCoord3State;}
    public static BooleanStateStack getMap2TextureCoord4State() {return GLStateManager.ctx().map2TextureCoord4State;}
    public static BooleanStateStack getMap2Vertex3State() {return GLStateManager.ctx().map2Vertex3State;}
    public static BooleanStateStack getMap2Vertex4State() {return GLStateManager.ctx().map2Vertex4State;}
    public static BooleanStateStack[] getClipPlaneStates() {return GLStateManager.ctx().clipPlaneStates;}
    public static ClipPlaneState getClipPlaneState() {return GLStateManager.ctx().clipPlaneState;}
    public static ViewPortStateStack getViewportState() {return GLStateManager.ctx().viewportState;}
    public static ScissorStateStack getScissorState() {return GLStateManager.ctx().scissorState;}

    /**
     * Writes the eye-space equation of {@code GL_CLIP_PLANE0 + n} (n in 0..7) into {@code equation}.
     * Other planes are ignored.
     */
    public static void glGetClipPlane(int plane, DoubleBuffer equation) {
        GLStateManager.rejectExitCapture();
        int index = plane - GL11.GL_CLIP_PLANE0;
        // Only planes 0 to 7 are tracked; any other value leaves the buffer untouched.
        if (index < 0 || index >= 8) {
            return;
        }
        GLContextState ctx = GLStateManager.ctx();
        // Return the equation in EYE space (what the app specified).
        ctx.clipPlaneState.getEyePlane(index, equation);
    }

    // ------------------------------------------------------------------
    // Wide-line emulation
    //
    // The driver may advertise an aliased line-width range whose upper bound it then rejects.
    // The probe below finds the highest width actually accepted; when nothing above 1 is accepted,
    // wide lines are emulated with quads.
    // ------------------------------------------------------------------

    /** Driver-reported aliased range bottom. */
    static float lineWidthMin = 1.0f;
    /**
     * Highest line width the driver accepts. {@link #glLineWidth} clamps requests to
     * [{@link #lineWidthMin}, {@code lineWidthMax}] before dispatching.
     */
    static float lineWidthMax = 1.0f;
    /**
     * True when the driver accepts no line width above 1, so wide lines need emulation.
     */
    public static boolean wideLineEmulationEnabled = false;

    /**
     * One-time probe: query the implementation aliased line-width range and, if the driver rejects
     * the advertised maximum, binary-search the highest width it actually accepts.
     * {@link #lineWidthMax} holds that ceiling.
     */
    static void probeLineWidthRange() {
        // Sized at 16 floats so a range query always has room, though only the first two values
        // are read.
        FloatBuffer lwRange = BufferUtils.createFloatBuffer(16);
        BackendManager.RENDER_BACKEND.getFloat(GL12.GL_ALIASED_LINE_WIDTH_RANGE, lwRange);
        lineWidthMin = lwRange.get(0);
        lineWidthMax = lwRange.get(1);

        // Try the advertised max; on error, binary-search between 1 and the advertised max
        // (~0.01 px precision).
        float queriedMax = lineWidthMax;
        if (lineWidthMax > 1.0f) {
            // Drain any stale error from other code; we only trust errors our probe calls produce.
            while (BackendManager.RENDER_BACKEND.getError() != GL11.GL_NO_ERROR) {/* drain */}
            BackendManager.RENDER_BACKEND.lineWidth(lineWidthMax);
            boolean accepted = BackendManager.RENDER_BACKEND.getError() == GL11.GL_NO_ERROR;
            if (!accepted) {
                float lo = 1.0f;
                float hi = queriedMax;
                // Bisection keeps lo as the highest width seen accepted and hi as a width seen or
                // assumed rejected; stopping under 0.01 apart takes about 10 steps for an
                // advertised max near 10, and lo is kept so the result is never one the driver
                // refused.
                while (hi - lo > 0.01f) {
                    float mid = (lo + hi) * 0.5f;
                    // Each step drains first so an error left over from an earlier step cannot
                    // make an accepted width look rejected.
                    while (BackendManager.RENDER_BACKEND.getError() != GL11.GL_NO_ERROR) {/* drain */}
                    BackendManager.RENDER_BACKEND.lineWidth(mid);
                    boolean midOk = BackendManager.RENDER_BACKEND.getError() == GL11.GL_NO_ERROR;
                    if (midOk) {
                        lo = mid;
                    } else {
                        hi = mid;
                    }
                }
                // If every midpoint was rejected, lo stays at 1.0, which turns on wide-line
                // emulation below.
                lineWidthMax = lo;
            }
            // Restore the neutral 1.0 state so the probe's last width doesn't persist.
            // Drain any error the restore raises.
            BackendManager.RENDER_BACKEND.lineWidth(1.0f);
            while (BackendManager.RENDER_BACKEND.getError() != GL11.GL_NO_ERROR) {/* drain */}
        }

        // Emulation is on only when no width above 1 was accepted, including when the driver
        // advertises a max of 1 or less and no probe runs.
        wideLineEmulationEnabled = lineWidthMax <= 1.0f;
        if (wideLineEmulationEnabled) {
            GLStateManager.LOGGER.info(
                "GL line width: aliased range [{}, {}], probe at {} rejected, native [{}, {}], "
                + "line quads widen ({}, {}]",
                lineWidthMin, queriedMax, queriedMax,
                lineWidthMin, lineWidthMax,
                lineWidthMax, queriedMax
            );
        } else {
            GLStateManager.LOGGER.info(
                "GL line width: aliased range [{}, {}], probe at {} accepted, native [{}, {}]",
                lineWidthMin, queriedMax, queriedMax, lineWidthMin, lineWidthMax
            );
        }
    }

    // ------------------------------------------------------------------
    // Point size range
    // ------------------------------------------------------------------

    /**
     * Maximum point size supported by the driver for either smooth or non-smooth points — the
     * larger of {@code GL_SMOOTH_POINT_SIZE_RANGE[1]} and {@code GL_ALIASED_POINT_SIZE_RANGE[1]}.
     */
    static float maxPointSize;

    /**
     * One-time probe of the implementation's point-size range. Call after the GL context is
     * current.
     *
     * @param glCtx the {@link GLContextState} whose {@code queryScratch} buffer receives the queries.
     */
    static void probePointSizeRange(GLContextState glCtx) {
        FloatBuffer range = glCtx.queryScratch;
        // The scratch buffer is shared, so it is cleared before the queries write into it.
        range.clear();
        float smooth = 0.0f;
        // Under GLES the smooth value stays 0, so the aliased maximum decides maxPointSize.
        if (!RenderSystem.isGLES()) {
            // GL_SMOOTH_POINT_SIZE_RANGE is only queried outside GLES.
            BackendManager.RENDER_BACKEND.getFloat(GL12.GL_SMOOTH_POINT_SIZE_RANGE, range);
            smooth = range.get(1);
        }
        BackendManager.RENDER_BACKEND.getFloat(GL12.GL_ALIASED_POINT_SIZE_RANGE, range);
        float aliased = range.get(1);
        maxPointSize = Math.max(smooth, aliased);
    }

    // ------------------------------------------------------------------
    // Capability setters (scissor)
    // ------------------------------------------------------------------

    public static void enableScissorTest() {
        RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != RecordMode.NONE) {
            DisplayListManager.recordEnable(GL11.GL_SCISSOR_TEST);
            // In compile mode the call is only recorded; in compile-and-execute mode it is
            // recorded and then applied.
            if (mode == RecordMode.COMPILE) return;
        }
        enableScissorTest(GLStateManager.ctx());
    }

    /**
     * Explicit-ctx variant of {@link #enableScissorTest()} without the display-list record hook.
     */
    static void enableScissorTest(GLContextState glCtx) {
        glCtx.scissorTest.enable();
    }

    public static void disableScissorTest() {
        RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != RecordMode.NONE) {
            DisplayListManager.recordDisable(GL11.GL_SCISSOR_TEST);
            if (mode == RecordMode.COMPILE) return;
        }
        disableScissorTest(GLStateManager.ctx());
    }

    static void disableScissorTest(GLContextState glCtx) {
        glCtx.scissorTest.disable();
    }

    // ------------------------------------------------------------------
    // Point-parameter setters
    // ------------------------------------------------------------------
    //
    // State changes go through `GLStateManager.mod(...)` before the setters are called.

    public static void glPointParameterf(int pname, float param) {
        pointParameter(pname, param, 0f, 0f);
    }

    public static void glPointParameteri(int pname, int param) {
        pointParameter(pname, param, 0f, 0f);
    }

    public static void glPointParameter(int pname, FloatBuffer params) {
        // Values are read at absolute indices from the current position, so the buffer position is
        // not moved.
        int pos = params.position();
        // Only distance attenuation takes three values; other names read one, so a one-element
        // buffer is enough for them.
        boolean attenuation = (pname == GL14.GL_POINT_DISTANCE_ATTENUATION);
        pointParameter(pname,
            params.get(pos),
            attenuation ? params.get(pos + 1) : 0f,
            attenuation ? params.get(pos + 2) : 0f);
    }

    public static void glPointParameter(int pname, IntBuffer params) {
        int pos = params.position();
        boolean attenuation = (pname == GL14.GL_POINT_DISTANCE_ATTENUATION);
        pointParameter(pname,
            params.get(pos),
            attenuation ? params.get(pos + 1) : 0f,
            attenuation ? params.get(pos + 2) : 0f);
    }

    private static void pointParameter(int pname, float v0, float v1, float v2) {
        GLStateManager.rejectExitCapture();
        GLContextState ctx = GLStateManager.ctx();
        PointStateStack point = ctx.pointState;

        switch (pname) {
            case GL14.GL_POINT_SIZE_MIN:
                // Negative sizes are ignored with no state change, as are repeats of the stored
                // value.
                if (v0 < 0f || point.getMinSize() == v0) {
                    return;
                }
                // Min and max sizes are only tracked here; no backend call is made for them.
                GLStateManager.mod(point).setMinSize(v0);
                break;
            case GL14.GL_POINT_SIZE_MAX:
                if (v0 < 0f || point.getMaxSize() == v0) {
                    return;
                }
                GLStateManager.mod(point).setMaxSize(v0);
                break;
            case GL14.GL_POINT_FADE_THRESHOLD_SIZE:
                if (v0 < 0f || point.getFadeThreshold() == v0) {
                    return;
                }
                GLStateManager.mod(point).setFadeThreshold(v0);
                // Unlike min and max size, the fade threshold is also dispatched to the backend
                // right away.
                BackendManager.RENDER_BACKEND.pointParameterf(pname, v0);
                break;
            case GL14.GL_POINT_DISTANCE_ATTENUATION:
                if (point.getAttenuationConstant() == v0
                    && point.getAttenuationLinear() == v1
                    && point.getAttenuationQuadratic() == v2) {
                    return;
                }
                // mod is called once before the three setters so the whole attenuation triple is
                // marked as changed together.
                GLStateManager.mod(point);
                point.setAttenuationConstant(v0);
                point.setAttenuationLinear(v1);
                point.setAttenuationQuadratic(v2);
                break;
            case GL20.GL_POINT_SPRITE_COORD_ORIGIN:
                // Integer callers reach this as a float, so casting back recovers the enum value.
                int origin = (int) v0;
                if (origin != GL20.GL_LOWER_LEFT && origin != GL20.GL_UPPER_LEFT) {
                    // Invalid origin: no state change.
                    return;
                }
                if (point.getSpriteCoordOrigin() == origin) {
                    return;
                }
                GLStateManager.mod(point).setSpriteCoordOrigin(origin);
                BackendManager.RENDER_BACKEND.pointParameteri(pname, origin);
                break;
            default:
                // Unknown pname — pass through to the backend.
                BackendManager.RENDER_BACKEND.pointParameterf(pname, v0);
                break;
        }
    }

    /** Re-applies the tracked point size, fade threshold and sprite origin to the backend. */
    static void applyPointState(GLContextState ctx) {
        PointStateStack point = ctx.pointState;
        // Replays only the values that the setters also send to the backend; min/max size and
        // attenuation are not replayed.
        BackendManager.RENDER_BACKEND.pointSize(point.getSize());
        BackendManager.RENDER_BACKEND.pointParameterf(GL14.GL_POINT_FADE_THRESHOLD_SIZE, point.getFadeThreshold());
        BackendManager.RENDER_BACKEND.pointParameteri(GL20.GL_POINT_SPRITE_COORD_ORIGIN, point.getSpriteCoordOrigin());
    }

    // ------------------------------------------------------------------
    // glHint legacy enum sink
    // ------------------------------------------------------------------

    /**
     * Hint targets that {@link #glHint} tracks but never forwards to the backend.
     */
    private static boolean isLegacyHint(int target) {
        return switch (target) {
            case GL11.GL_PERSPECTIVE_CORRECTION_HINT,
                 GL11.GL_POINT_SMOOTH_HINT,
                 GL11.GL_FOG_HINT,
                 GL14.GL_GENERATE_MIPMAP_HINT -> true;
            default -> false;
        };
    }

    /**
     * Bit offset of each hint's 2 bits inside {@link GLContextState#hintState}'s packed value.
     *
     * @return the shift for {@code hint}, or {@code -1} for an unknown target.
     */
    static int hintShift(int hint) {
        return switch (hint) {
            case GL11.GL_PERSPECTIVE_CORRECTION_HINT -> 0;
            case GL11.GL_POINT_SMOOTH_HINT           -> 2;
            case GL11.GL_LINE_SMOOTH_HINT            -> 4;
            case GL11.GL_POLYGON_SMOOTH_HINT         -> 6;
            case GL11.GL_FOG_HINT                    -> 8;
            case GL13.GL_TEXTURE_COMPRESSION_HINT    -> 10;
            case GL14.GL_GENERATE_MIPMAP_HINT        -> 12;
            case GL20.GL_FRAGMENT_SHADER_DERIVATIVE_HINT -> 14;
            default                                   -> -1;
        };
    }

    /**
     * Extract the hint mode stored at {@code hintShift} in the packed
     * {@link GLContextState#hintState} value.
     */
    static int hintMode(int packedValue, int hintShift) {
        // Masks to two bits; the unused code 3 and 0 both decode to GL_DONT_CARE.
        int bits = (packedValue >>> hintShift) & 0x3;
        return switch (bits) {
            case 1 -> GL11.GL_FASTEST;
            case 2 -> GL11.GL_NICEST;
            default -> GL11.GL_DONT_CARE;
        };
    }

    /**
     * Hint targets re-applied to the backend by {@link #applyHintState}.
     */
    private static final int[] DRIVER_HINTS = new int[] {
        GL11.GL_LINE_SMOOTH_HINT,
        GL11.GL_POLYGON_SMOOTH_HINT,
        GL13.GL_TEXTURE_COMPRESSION_HINT,
        GL20.GL_FRAGMENT_SHADER_DERIVATIVE_HINT,
    };

    /**
     * Re-applies the tracked modes of {@link #DRIVER_HINTS} to the backend.
     */
    static void applyHintState(GLContextState ctx) {
        int packed = ctx.hintState.getValue();
        for (int target : DRIVER_HINTS) {
            // Every entry in DRIVER_HINTS has a shift of 0 or more, so hintShift never returns -1
            // here.
            BackendManager.RENDER_BACKEND.hint(target, hintMode(packed, hintShift(target)));
        }
    }

    // ------------------------------------------------------------------
    // Capability setters (cull)
    // ------------------------------------------------------------------

    public static void enableCull() {
        RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != RecordMode.NONE) {
            DisplayListManager.recordEnable(GL11.GL_CULL_FACE);
            if (mode == RecordMode.COMPILE) return;
        }
        enableCull(GLStateManager.ctx());
    }

    /** Explicit-ctx variant of {@link #enableCull()} without the display-list record hook. */
    static void enableCull(GLContextState glCtx) {
        glCtx.cullState.enable();
    }

    public static void disableCull() {
        RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != RecordMode.NONE) {
            DisplayListManager.recordDisable(GL11.GL_CULL_FACE);
            if (mode == RecordMode.COMPILE) return;
        }
        disableCull(GLStateManager.ctx());
    }

    static void disableCull(GLContextState glCtx) {
        glCtx.cullState.disable();
    }

    /**
     * Shadow {@link GLContextState#shadeModelState} without dispatching to the backend.
     */
    public static void glShadeModel(int mode) {
        GLContextState ctx = GLStateManager.ctx();
        // Shade model is stored in state only; no backend call is made.
        ctx.exitCapture.write(ExitStateCapture.SHADE_MODEL);
        RecordMode recordMode = DisplayListManager.getRecordMode();
        if (recordMode != RecordMode.NONE) {
            DisplayListManager.recordShadeModel(mode);
            if (recordMode == RecordMode.COMPILE) return;
        }
        boolean caching = GLStateManager.isCachingEnabled();
        int oldValue = ctx.shadeModelState.getValue();
        // With caching off, the value is stored even when it is unchanged.
        boolean needsUpdate = !caching || oldValue != mode;
        if (needsUpdate) {
            GLStateManager.mod(ctx.shadeModelState).setValue(mode);
        }
    }

    // ------------------------------------------------------------------
    // Viewport / Scissor / Line / Point
    // ------------------------------------------------------------------

    public static void glViewport(int x, int y, int width, int height) {
        RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != RecordMode.NONE) {
            DisplayListManager.recordViewport(x, y, width, height);
            if (mode == RecordMode.COMPILE) return;
        }
        // This runs before the backend call, whether or not caching is on.
        GLStateManager.beforeUncapturedStateChange();
        BackendManager.RENDER_BACKEND.viewport(x, y, width, height);
        // The backend is always called, but the viewport is tracked only while caching is on.
        if (GLStateManager.isCachingEnabled()) {
            GLStateManager.mod(GLStateManager.ctx().viewportState).setViewPort(x, y, width, height);
        }
    }

    public static void glLineWidth(float width) {
        GLStateManager.rejectExitCapture();
        GLContextState ctx = GLStateManager.ctx();
        RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != RecordMode.NONE) {
            DisplayListManager.recordLineWidth(width);
            if (mode == RecordMode.COMPILE) return;
        }

        boolean caching = GLStateManager.isCachingEnabled();
        // The comparison uses the unclamped width, so two requests that clamp to the same value
        // still both dispatch.
        if (!caching || ctx.lineState.getWidth() != width) {
            GLStateManager.mod(ctx.lineState).setWidth(width);
            // The requested width is what gets stored and recorded; only the value sent to the
            // backend is clamped to the probed range, so widths above lineWidthMax stay in state
            // for emulation.
            BackendManager.RENDER_BACKEND.lineWidth(J_L_Math.clamp(width, lineWidthMin, lineWidthMax));
        }
    }

    // ------------------------------------------------------------------
    // Polygon mode / offset / cull / front-face / hint
    // ------------------------------------------------------------------

    public static void glCullFace(int mode) {
        GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.write(ExitStateCapture.CULL_FACE);
        RecordMode recordMode = DisplayListManager.getRecordMode();
        if (recordMode != RecordMode.NONE) {
            DisplayListManager.recordCullFace(mode);
            if (recordMode == RecordMode.COMPILE) return;
        }

        boolean caching = GLStateManager.isCachingEnabled();
        if (!caching || ctx.polygonState.getCullFaceMode() != mode) {
            GLStateManager.mod(ctx.polygonState).setCullFaceMode(mode);
            BackendManager.RENDER_BACKEND.cullFace(mode);
        }
    }

    public static void glFrontFace(int mode) {
        GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.write(ExitStateCapture.FRONT_FACE);
        RecordMode recordMode = DisplayListManager.getRecordMode();
        if (recordMode != RecordMode.NONE) {
            DisplayListManager.recordFrontFace(mode);
            if (recordMode == RecordMode.COMPILE) return;
        }

        boolean caching = GLStateManager.isCachingEnabled();
        if (!caching || ctx.polygonState.getFrontFace() != mode) {
            GLStateManager.mod(ctx.polygonState).setFrontFace(mode);
            BackendManager.RENDER_BACKEND.frontFace(mode);
        }
    }

    public static void glHint(int target, int mode) {
        GLStateManager.rejectExitCapture();
        // Modes outside the three hint values are dropped before recording, so neither a display
        // list nor the packed state ever holds an unknown mode.
        if (mode != GL11.GL_NICEST && mode != GL11.GL_FASTEST && mode != GL11.GL_DONT_CARE) return;
        RecordMode recordMode = DisplayListManager.getRecordMode();
        if (recordMode != RecordMode.NONE) {
            DisplayListManager.recordHint(target, mode);
            if (recordMode == RecordMode.COMPILE) return;
        }
        int shift = hintShift(target);
        if (shift >= 0) {
            // Update this hint's 2-bit slot in the packed `hintState` value.
            IntegerStateStack hints = GLStateManager.ctx().hintState;
            // The codes 1 and 2 must match the decoding in hintMode; GL_DONT_CARE packs to 0, the
            // default slot value.
            int code = (mode == GL11.GL_FASTEST) ? 1 : (mode == GL11.GL_NICEST) ? 2 : 0;
            // Clears this target's two bits before or-ing in the new code. For example, GL_NICEST
            // (code 2) for GL_LINE_SMOOTH_HINT at shift 4 sets bits 4 and 5 to binary 10, adding
            // 0x20, and leaves the other hints alone.
            int newValue = (hints.getValue() & ~(0x3 << shift)) | (code << shift);
            if (newValue != hints.getValue()) {
                GLStateManager.mod(hints).setValue(newValue);
            }
        }
        // Legacy hints are tracked only, never forwarded.
        if (!isLegacyHint(target)) {
            BackendManager.RENDER_BACKEND.hint(target, mode);
        }
    }

    // ------------------------------------------------------------------
    // GL_LINE_STIPPLE factor/pattern — legacy fixed-function glLineStipple
    // ------------------------------------------------------------------

    /**
     * glLineStipple shim: factor and pattern are tracked in the line state, no backend dispatch.
     */
    public static void glLineStipple(int factor, short pattern) {
        GLStateManager.rejectExitCapture();
        GLContextState ctx = GLStateManager.ctx();
        RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != RecordMode.NONE) {
            DisplayListManager.recordLineStipple(factor, pattern);
            if (mode == RecordMode.COMPILE) return;
        }
        // Factor and pattern are always written, with no check against the current values.
        GLStateManager.mod(ctx.lineState);
        ctx.lineState.setStippleFactor(factor);
        ctx.lineState.setStipplePattern(pattern);
    }

    // ------------------------------------------------------------------
    // Point size / polygon mode / polygon offset / scissor
    // ------------------------------------------------------------------

    /**
     * Track the point size in {@link GLContextState#pointState} and dispatch it to the backend.
     */
    public static void glPointSize(float size) {
        GLStateManager.rejectExitCapture();
        GLContextState ctx = GLStateManager.ctx();
        RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != RecordMode.NONE) {
            DisplayListManager.recordPointSize(size);
            if (mode == RecordMode.COMPILE) return;
        }
        boolean caching = GLStateManager.isCachingEnabled();
        if (!caching || ctx.pointState.getSize() != size) {
            GLStateManager.mod(ctx.pointState).setSize(size);
            BackendManager.RENDER_BACKEND.pointSize(size);
        }
    }

    public static void glPolygonMode(int face, int mode) {
        GLStateManager.rejectExitCapture();
        GLContextState ctx = GLStateManager.ctx();
        RecordMode recordMode = DisplayListManager.getRecordMode();
        if (recordMode != RecordMode.NONE) {
            DisplayListManager.recordPolygonMode(face, mode);
            if (recordMode == RecordMode.COMPILE) return;
        }

        boolean caching = GLStateManager.isCachingEnabled();
        // Any face value other than GL_FRONT or GL_BACK, including GL_FRONT_AND_BACK, updates both
        // front and back.
        boolean front = face != GL11.GL_BACK;
        boolean back = face != GL11.GL_FRONT;
        boolean needsUpdate = !caching
            || (front && ctx.polygonState.getFrontMode() != mode)
            || (back && ctx.polygonState.getBackMode() != mode);
        if (!needsUpdate) return;
        // This runs only once a change is known to be needed, so calls that change nothing skip
        // it.
        GLStateManager.beforeUncapturedStateChange();

        // Per-face state is tracked; the backend is always set for GL_FRONT_AND_BACK.
        if (caching) {
            GLStateManager.mod(ctx.polygonState);
            if (front) ctx.polygonState.setFrontMode(mode);
            if (back) ctx.polygonState.setBackMode(mode);
        }
        // The backend always receives GL_FRONT_AND_BACK, so a per-face call applies the mode to
        // both faces on the driver even though only one face is tracked.
        BackendManager.RENDER_BACKEND.polygonMode(GL11.GL_FRONT_AND_BACK, mode);
    }

    public static void glPolygonOffset(float factor, float units) {
        GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.write(ExitStateCapture.OFFSET_VALUES);
        RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != RecordMode.NONE) {
            DisplayListManager.recordPolygonOffset(factor, units);
            if (mode == RecordMode.COMPILE) return;
        }

        boolean caching = GLStateManager.isCachingEnabled();
        // A nonzero clamp left by glPolygonOffsetClamp forces an update even when factor and units
        // match, so the clamp is reset to 0.
        if (!caching || ctx.polygonState.getOffsetFactor() != factor
            || ctx.polygonState.getOffsetUnits() != units
            || ctx.polygonState.getOffsetClamp() != 0.0f)
        {
            GLStateManager.mod(ctx.polygonState);
            ctx.polygonState.setOffsetFactor(factor);
            ctx.polygonState.setOffsetUnits(units);
            ctx.polygonState.setOffsetClamp(0f);
            BackendManager.RENDER_BACKEND.polygonOffset(factor, units);
        }
    }

    /**
     * Polygon offset with a clamp parameter. {@code clamp == 0} routes to the plain 2-arg
     * {@link #glPolygonOffset(float, float)} path. Otherwise not allowed while recording a display list.
     */
    public static void glPolygonOffsetClamp(float factor, float units, float clamp) {
        // A zero clamp means no clamping, so the plain path is used and the call stays recordable
        // in display lists.
        if (clamp == 0.0f) {
            glPolygonOffset(factor, units);
            return;
        }
        // A nonzero clamp cannot be recorded, so any recording mode throws before state is
        // touched.
        if (DisplayListManager.isRecording()) {
            throw DisplayListManager.unsupportedInList("glPolygonOffsetClamp");
        }
        GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.write(ExitStateCapture.OFFSET_VALUES);

        boolean caching = GLStateManager.isCachingEnabled();
        if (!caching || ctx.polygonState.getOffsetFactor() != factor
            || ctx.polygonState.getOffsetUnits() != units
            || ctx.polygonState.getOffsetClamp() != clamp)
        {
            GLStateManager.mod(ctx.polygonState);
            ctx.polygonState.setOffsetFactor(factor);
            ctx.polygonState.setOffsetUnits(units);
            ctx.polygonState.setOffsetClamp(clamp);
            BackendManager.RENDER_BACKEND.polygonOffsetClamp(factor, units, clamp);
        }
    }

    /**
     * Dispatches the scissor box to the backend and tracks it in {@link GLContextState#scissorState}
     * when caching is enabled.
     */
    public static void glScissor(int x, int y, int width, int height) {
        RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != RecordMode.NONE) {
            DisplayListManager.recordScissor(x, y, width, height);
            if (mode == RecordMode.COMPILE) return;
        }
        GLStateManager.beforeUncapturedStateChange();
        BackendManager.RENDER_BACKEND.scissor(x, y, width, height);
        // The backend is always called, but the scissor box is tracked only while caching is on.
        if (GLStateManager.isCachingEnabled()) {
            GLStateManager.mod(GLStateManager.ctx().scissorState).setScissor(x, y, width, height);
        }
    }

    // ------------------------------------------------------------------
    // Clip planes
    // ------------------------------------------------------------------

    /**
     * Store the user-specified clip-plane equation together with the current modelview matrix.
     * While compiling a display list the call is only recorded.
     */
    public static void glClipPlane(int plane, DoubleBuffer equation) {
        GLStateManager.rejectExitCapture();
        GLContextState ctx = GLStateManager.ctx();

        // While recording, the equation is recorded for any plane value, before the range check;
        // only compile-and-execute mode goes on to change the state.
        RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != RecordMode.NONE) {
            int pos = equation.position();
            DisplayListManager.recordClipPlane(plane,
                equation.get(pos), equation.get(pos + 1), equation.get(pos + 2), equation.get(pos + 3));
            if (mode == RecordMode.COMPILE) return;
        }

        int index = plane - GL11.GL_CLIP_PLANE0;
        if (index < 0 || index >= 8) {
            return;
        }

        int pos = equation.position();
        GLStateManager.beforeUncapturedStateChange();
        // The modelview matrix current at this call is passed with the equation; glGetClipPlane
        // later returns the eye-space form of the plane.
        ctx.clipPlaneState.setPlane(index,
            equation.get(pos), equation.get(pos + 1), equation.get(pos + 2), equation.get(pos + 3),
            ctx.modelViewMatrix);
        // Mark the clip-plane data as changed.
        ctx.clipPlaneGeneration++;
    }

    /**
     * True iff at least one clip plane is enabled, read from
     * {@link GLContextState#clipPlaneEnabledMask}.
     */
    public static boolean anyClipPlaneEnabled() {
        return anyClipPlaneEnabled(GLStateManager.ctx());
    }

    /** Explicit-ctx variant of {@link #anyClipPlaneEnabled()}. */
    public static boolean anyClipPlaneEnabled(GLContextState ctx) {
        // Any set bit means at least one plane is enabled; a mask of zero means none are.
        return ctx.clipPlaneEnabledMask != 0;
    }

    /**
     * True iff clip distances are emulated and at least one clip plane is enabled —
     * {@link RenderSystem#isClipDistanceEmulated()} {@code && anyClipPlaneEnabled()}.
     */
    public static boolean clipEmulationActive() {
        return RenderSystem.isClipDistanceEmulated() && anyClipPlaneEnabled();
    }

    /** Explicit-ctx variant of {@link #clipEmulationActive()}. */
    public static boolean clipEmulationActive(GLContextState ctx) {
        return RenderSystem.isClipDistanceEmulated() && anyClipPlaneEnabled(ctx);
    }

    // ------------------------------------------------------------------
    // Sample coverage
    // ------------------------------------------------------------------

    /**
     * Forwards directly to the rendering backend. Not allowed while recording a display list.
     */
    public static void glSampleCoverage(float value, boolean invert) {
        // Recording in either mode throws here because this call has no display-list form.
        if (DisplayListManager.isRecording()) {
            throw DisplayListManager.unsupportedInList("glSampleCoverage");
        }
        GLStateManager.beforeUncapturedStateChange();
        BackendManager.RENDER_BACKEND.sampleCoverage(value, invert);
    }

    /**
     * glPolygonStipple is not supported; the call is passed to
     * {@link GLStateManager#guardUnsupportedFFP}. No state is changed.
     */
    public static void glPolygonStipple(ByteBuffer mask) {
        // The call is rejected before the mask is read, so mask may be any value.
        GLStateManager.guardUnsupportedFFP("glPolygonStipple",
            "glPolygonStipple is not available in GL 3.3 core profile.");
    }

}
