/*
 * Records which GL state a block of rendering code writes between begin() and finish(), and which
 * entry state it reads. apply() can then set the written fields to their captured exit values,
 * once canApply() has confirmed that the current state still matches the entry values the capture
 * depends on. Each of the 42 field ids is one bit in a long mask. Writes arrive through the write,
 * capability, material and matrix hooks, and dependencies through the require calls. The push and
 * pop hooks roll write bits back when the attribute stack or the texture unit 0 matrix stack
 * restores them. Anything the capture cannot model marks it invalid instead of being recorded, and
 * each instance holds at most one open capture.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.hooks.BatchStateGuard;
import com.pririto.angelica.glsm.hooks.DeferredAlphaHandler;
import com.pririto.angelica.glsm.hooks.DeferredBlendHandler;
import com.pririto.angelica.glsm.hooks.DeferredDepthColorHandler;
import com.pririto.angelica.glsm.hooks.GLSMHooks;
import com.pririto.angelica.glsm.stacks.BooleanStateStack;
import com.pririto.angelica.glsm.stacks.CowStateStack;
import com.pririto.angelica.glsm.stacks.MaterialStateStack;
import com.pririto.angelica.glsm.states.MaterialState;
import com.pririto.angelica.glsm.texture.TextureInfo;
import com.pririto.angelica.glsm.texture.TextureInfoCache;

import it.unimi.dsi.fastutil.objects.Reference2LongOpenHashMap;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;

final class ExitStateCapture {
    /**
     * Field ids double as bit positions in the writes, dependencies and enabled masks. Ids 0 to 12
     * are capabilities and index CAPS, and the rest are value fields.
     */
    static final int BLEND = 0, ALPHA = 1, DEPTH = 2, CULL = 3, LIGHTING = 4, NORMALIZE = 5;
    static final int RESCALE = 6, LIGHT0 = 7, LIGHT1 = 8, TEXTURE0 = 9, TEXTURE1 = 10, OFFSET = 11;
    static final int COLOR_MATERIAL = 12, COLOR = 13, NORMAL = 14, TEXCOORD = 15, LIGHTMAP = 16;
    static final int SHADER_COLOR = 17, BLEND_FUNC = 18, ALPHA_FUNC = 19, DEPTH_FUNC = 20, DEPTH_MASK = 21;
    static final int COLOR_MASK = 22, CULL_FACE = 23, FRONT_FACE = 24, SHADE_MODEL = 25, ACTIVE_UNIT = 26;
    static final int TEXTURE_BINDING = 27, MATRIX_MODE = 28, TEXTURE_MATRIX = 29, OFFSET_VALUES = 30;
    static final int COLOR_MATERIAL_SETTINGS = 31, FRONT_AMBIENT = 32, FRONT_DIFFUSE = 33;
    static final int FRONT_SPECULAR = 34, FRONT_EMISSION = 35, BACK_AMBIENT = 36, BACK_DIFFUSE = 37;
    static final int BACK_SPECULAR = 38, BACK_EMISSION = 39, OVERLAY_COLOR = 40, CLIENT_ACTIVE_UNIT = 41;
    /**
     * Bounds the scan in restoredFields; every id must stay below it, and below 64 to fit in a
     * long mask.
     */
    private static final int FIELD_COUNT = 42;

    // Fields every captured exit state depends on from the start.
    private static final long IMPLICIT_INPUTS = bits(ACTIVE_UNIT, MATRIX_MODE);
    /**
     * Inputs read when a material is baked from the current colour under glColorMaterial;
     * requireMaterialBakeInputs adds those not already written.
     */
    private static final long MATERIAL_BAKE_INPUTS = bits(COLOR, COLOR_MATERIAL_SETTINGS);
    // Fields a draw reads regardless of material state.
    private static final long DRAW_INPUTS = bits(CULL, TEXTURE1, TEXTURE0, COLOR, LIGHTMAP,
            OVERLAY_COLOR, CULL_FACE, FRONT_FACE, TEXTURE_BINDING);
    /**
     * The current normal and texture coordinate, added one flag at a time by
     * requireVertexDefaults.
     */
    private static final long VERTEX_INPUTS = bits(NORMAL, TEXCOORD);
    /**
     * Blend, alpha and depth tests with their functions and masks, which requireDrawState adds
     * only when asked to capture material state.
     */
    private static final long MATERIAL_INPUTS = bits(BLEND, ALPHA, DEPTH, BLEND_FUNC, ALPHA_FUNC,
            DEPTH_FUNC, DEPTH_MASK, COLOR_MASK);
    /**
     * Indexed by field id 0 to 12, so GL_TEXTURE_2D sits at both TEXTURE0 and TEXTURE1.
     * capability() picks the unit after matching, and apply() selects the unit before toggling.
     */
    private static final int[] CAPS = {GL11.GL_BLEND, GL11.GL_ALPHA_TEST, GL11.GL_DEPTH_TEST, GL11.GL_CULL_FACE, GL11.GL_LIGHTING,
            GL11.GL_NORMALIZE, GL12.GL_RESCALE_NORMAL, GL11.GL_LIGHT0, GL11.GL_LIGHT1, GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_2D,
            GL11.GL_POLYGON_OFFSET_FILL, GL11.GL_COLOR_MATERIAL};
    /**
     * Shared by every instance: begin increments it and finish or cancel decrement it, so anyOpen
     * reports an open capture in any context.
     */
    private static final AtomicInteger openCaptures = new AtomicInteger();

    private final GLContextState context;
    /**
     * Modelview at begin. finish requires it to be equal again, which is why relative modelview
     * changes need no write bit.
     */
    private final Matrix4f modelView = new Matrix4f();
    /**
     * Writes mask saved per attribute push depth, so popAttrib can restore the write bits of the
     * fields a pop restores; pushes 32 or more deep invalidate the capture.
     */
    private final long[] attribWrites = new long[32];
    /**
     * Writes mask saved per depth of the texture unit 0 matrix stack; a push at depth 4 or deeper
     * invalidates the capture.
     */
    private final long[] matrixWrites = new long[4];
    /**
     * textureInherited saved per texture matrix push depth and restored together with the write
     * bit on pop.
     */
    private final boolean[] matrixInherited = new boolean[4];
    /**
     * Scratch values that canApply refills with current state for comparison.
     */
    private final ExitState.Values current = new ExitState.Values();
    /**
     * The capture in progress, or null when none is open; its writes and dependencies masks are
     * updated in place.
     */
    private ExitState result;
    /**
     * Nesting count of suspend(): active() is false while it is above zero, and finish invalidates
     * if it is not zero.
     */
    private int suspended;
    /**
     * Stack depths at begin: pops below them invalidate, and finish requires every stack to be
     * back at these depths.
     */
    private int attribDepth;
    private int modelViewDepth;
    private int textureDepth;
    // Mask of GLSMHooks overrides (bits 0 blend / 1 alpha / 2 depth+color) in control at begin().
    private int entryOverrides;
    /**
     * The texture and the saved filter values snapshotted by beginTextureFilter. A nonzero
     * filterTexture marks a save with no restore yet, which makes finish invalidate.
     */
    private int filterTexture, filterMin, filterMag;
    private float filterAniso;
    /**
     * filterOperation is true between a filter begin and its finish, blocking nested filter calls.
     * textureInherited stays true until an absolute texture matrix load, and while it holds, the
     * exit matrix still builds on the entry one.
     */
    private boolean filterOperation, textureInherited;
    private final Reference2LongOpenHashMap<StateSet> restoredFieldsBySet = new Reference2LongOpenHashMap<>();

    ExitStateCapture(GLContextState context) {
        this.context = context;
    }

    static boolean anyOpen() {
        return openCaptures.get() != 0;
    }

    // Writes are recorded only when no override holds the bucket, or when the bucket is locked.
    private static boolean blendWritesReachVanilla() {
        DeferredBlendHandler h = GLSMHooks.blendHandler;
        return h == null || !h.isOverrideHeld() || h.isBlendLocked();
    }

    private static boolean alphaWritesReachVanilla() {
        DeferredAlphaHandler h = GLSMHooks.alphaHandler;
        return h == null || !h.isOverrideHeld() || h.isAlphaTestLocked();
    }

    private static boolean depthColorWritesReachVanilla() {
        DeferredDepthColorHandler h = GLSMHooks.depthColorHandler;
        return h == null || !h.isOverrideHeld() || h.isDepthColorLocked();
    }

    /**
     * Bit 1 blend, 2 alpha, 4 depth and colour. For example, a held, unlocked blend override with
     * the others free gives 1; finish compares this value against entryOverrides.
     */
    private static int overridesInControl() {
        return (blendWritesReachVanilla() ? 0 : 1)
                | (alphaWritesReachVanilla() ? 0 : 2)
                | (depthColorWritesReachVanilla() ? 0 : 4);
    }

    /**
     * Compares one non-capability field of two value sets. Every such id that any input mask here
     * can add has a case, so the throw is reached only for ids outside those masks.
     */
    private static boolean same(int id, ExitState.Values a, ExitState.Values b) {
        return switch (id) {
            case COLOR -> a.color.sameAs(b.color);
            case NORMAL -> a.normal.equals(b.normal);
            case TEXCOORD -> a.texCoord.equals(b.texCoord);
            case LIGHTMAP -> a.lightmapX == b.lightmapX && a.lightmapY == b.lightmapY;
            case OVERLAY_COLOR -> a.overlayColor.equals(b.overlayColor);
            case BLEND_FUNC -> a.blend.sameAs(b.blend);
            case ALPHA_FUNC -> a.alpha.sameAs(b.alpha);
            case COLOR_MASK -> a.colorMask.sameAs(b.colorMask);
            case DEPTH_FUNC -> a.depthFunction == b.depthFunction;
            case DEPTH_MASK -> a.depthMask == b.depthMask;
            case CULL_FACE -> a.cullFace == b.cullFace;
            case FRONT_FACE -> a.frontFace == b.frontFace;
            case ACTIVE_UNIT -> a.activeUnit == b.activeUnit;
            case MATRIX_MODE -> a.matrixMode == b.matrixMode;
            case TEXTURE_BINDING -> a.texture == b.texture;
            case TEXTURE_MATRIX -> a.textureMatrix.equals(b.textureMatrix);
            case COLOR_MATERIAL_SETTINGS -> a.materialFace == b.materialFace && a.materialParameter == b.materialParameter;
            default -> throw new IllegalArgumentException("Unsupported renderer state dependency " + id);
        };
    }

    /**
     * Channel 0 to 3 selects ambient, diffuse, specular or emission; any other index falls through
     * to emission.
     */
    private static Vector4f vector(MaterialState values, int index) {
        return switch (index) {
            case 0 -> values.ambient;
            case 1 -> values.diffuse;
            case 2 -> values.specular;
            default -> values.emission;
        };
    }

    private static boolean has(ExitState state, int id) {
        return has(state.writes, id);
    }

    private static boolean has(long writes, int id) {
        return (writes & (1L << id)) != 0;
    }

    private static long bits(int... ids) {
        long mask = 0;
        for (int id : ids) mask |= 1L << id;
        return mask;
    }

    /**
     * Writes are recorded only while this holds. Attribute pops are excluded because popAttrib
     * reconciles their write bits itself.
     */
    boolean active() {
        return result != null && result.valid
                && suspended == 0
                && !context.poppingAttributes
                && !BatchStateGuard.isSuspended();
    }

    void suspend() {
        suspended++;
    }

    void resume() {
        // suspend and resume must pair; an unmatched resume throws rather than going negative.
        if (suspended == 0) throw new IllegalStateException("Exit capture suspension underflow");
        suspended--;
    }

    void begin(ExitState out) {
        out.clear();
        // A capture is already open: it is invalidated, and out stays cleared without becoming the
        // current capture, so finish(out) later returns false.
        if (result != null) {
            result.valid = false;
            return;
        }
        result = out;
        openCaptures.incrementAndGet();
        filterTexture = 0;
        filterOperation = false;
        // A capture starts valid only when recording is not suspended, caching is on, no display
        // list is recording, and no texture filter save is pending.
        out.valid = suspended == 0 && !BatchStateGuard.isSuspended()
                && GLStateManager.isCachingEnabled()
                && !DisplayListManager.isRecording()
                && context.savedFilterTextureId == 0;
        if (!out.valid) return;
        out.dependencies = IMPLICIT_INPUTS;
        // Entry values are taken here for every field that can later become a dependency, because
        // the require calls arrive after the state may already have changed, and canApply compares
        // against these begin-time values.
        capture(out.entry, IMPLICIT_INPUTS | DRAW_INPUTS | MATERIAL_INPUTS | MATERIAL_BAKE_INPUTS
                | VERTEX_INPUTS | (1L << TEXTURE_MATRIX));
        // The texture matrix starts as the caller's; only an absolute load breaks that link.
        textureInherited = true;
        modelView.set(context.modelViewMatrix);
        attribDepth = context.attribDepth;
        modelViewDepth = GLSMMatrices.getMatrixStackDepth(context.modelViewMatrix);
        textureDepth = GLSMMatrices.getMatrixStackDepth(context.textures.getTextureUnitMatrix(0));
        entryOverrides = overridesInControl();
    }

    boolean finish(ExitState out) {
        // out is not the open capture, for example because begin refused it while another capture
        // was open.
        if (result != out) {
            out.clear();
            return false;
        }
        // A relative change to an inherited texture matrix makes the exit matrix depend on the
        // entry one. For example, glTranslatef on the caller's matrix means canApply must compare
        // the texture matrix too.
        if (textureInherited && has(out, TEXTURE_MATRIX)) out.dependencies |= (1L << TEXTURE_MATRIX);
        result = null;
        openCaptures.decrementAndGet();
        // Invalid if still suspended, if a filter save was never restored, if any stack or the
        // modelview differs from begin, or if override control changed.
        if (out.valid) out.valid = suspended == 0 && filterTexture == 0 && stacksMatchEntry()
                && overridesInControl() == entryOverrides;
        if (out.valid) {
            // Exit values are read only for written fields.
            capture(out.value, out.writes);
            // Bits 32 to 35 are the front material channels and 36 to 39 the back ones; the whole
            // face material is copied if any of its channels was written.
            if ((out.writes & (0xFL << 32)) != 0) out.frontMaterial.set(context.frontMaterial);
            if ((out.writes & (0xFL << 36)) != 0) out.backMaterial.set(context.backMaterial);
            // canApply refuses the state once TextureInfoCache's delete count differs from this
            // snapshot.
            out.textureDeleteCount = TextureInfoCache.INSTANCE.deleteCount();
        }
        filterTexture = 0;
        return out.valid;
    }

    // Attribute and matrix stacks, and the modelview matrix, must be back where begin() found them.
    private boolean stacksMatchEntry() {
        return context.attribDepth == attribDepth
                && GLSMMatrices.getMatrixStackDepth(context.modelViewMatrix) == modelViewDepth
                && GLSMMatrices.getMatrixStackDepth(context.textures.getTextureUnitMatrix(0)) == textureDepth
                && modelView.equals(context.modelViewMatrix);
    }

    /**
     * Drops the open capture, clearing it and releasing its count. With none open, it only resets
     * the filter tracking.
     */
    void cancel() {
        if (result != null) {
            result.clear();
            openCaptures.decrementAndGet();
        }
        result = null;
        filterTexture = 0;
        filterOperation = false;
    }

    void reject() {
        if (active()) result.valid = false;
    }

    void write(int id) {
        if (active()) record(id);
    }

    /**
     * Blend function writes made while an unlocked override holds the blend bucket are not
     * recorded; finish invalidates if that control differs from begin.
     */
    void writeBlend() {
        if (active() && blendWritesReachVanilla()) record(BLEND_FUNC);
    }

    void writeAlpha() {
        if (active() && alphaWritesReachVanilla()) record(ALPHA_FUNC);
    }

    void writeDepthColor(int field) {
        if (active() && depthColorWritesReachVanilla()) record(field);
    }

    private void record(int id) {
        result.writes |= 1L << id;
    }

    /**
     * Adds the entry fields a draw reads as dependencies; with captureMaterial, the blend, alpha
     * and depth inputs are added as well.
     */
    void requireDrawState(boolean captureMaterial) {
        if (!active()) return;
        long required = captureMaterial ? DRAW_INPUTS | MATERIAL_INPUTS : DRAW_INPUTS;
        // Written fields get their exit value from apply, and existing dependencies are already
        // compared, so only new bits are added.
        required &= ~(result.writes | result.dependencies);
        // With blending effectively off, the blend function cannot affect the draw. The BLEND
        // capability bit itself remains a dependency, so a later canApply still sees blending off.
        if ((required & (1L << BLEND_FUNC)) != 0 && !context.blendMode.isEffectivelyEnabled()) {
            required &= ~(1L << BLEND_FUNC);
        }
        if ((required & (1L << ALPHA_FUNC)) != 0 && !context.alphaTest.isEffectivelyEnabled()) {
            required &= ~(1L << ALPHA_FUNC);
        }
        result.dependencies |= required;
        // An inherited texture matrix feeds the draw, so its entry value must match on apply.
        if (textureInherited) result.dependencies |= 1L << TEXTURE_MATRIX;
    }

    void requireMaterialBakeInputs() {
        if (active()) result.dependencies |= MATERIAL_BAKE_INPUTS & ~result.writes;
    }

    /**
     * For example, normal and lightmap set with neither written adds bits 14 and 16.
     */
    void requireVertexDefaults(boolean normal, boolean texCoord, boolean color, boolean lightmap) {
        if (!active()) return;
        long required = (normal ? 1L << NORMAL : 0) | (texCoord ? 1L << TEXCOORD : 0)
                | (color ? 1L << COLOR : 0) | (lightmap ? 1L << LIGHTMAP : 0);
        result.dependencies |= required & ~result.writes;
    }

    /**
     * Snapshots the context's saved filter for a texture about to be sampled with nearest
     * filtering and suspends recording for the switch. Any failed precondition rejects; the
     * negated aniso test also rejects NaN.
     */
    boolean beginTextureFilter(boolean allowed) {
        if (filterOperationBlocked()) return false;
        if (!allowed || filterTexture != 0 || context.savedFilterTextureId <= 0
                || context.activeTextureUnit.getValue() != 0
                || context.savedFilterMin < 0 || context.savedFilterMag < 0
                || !(context.savedFilterAniso >= 1.0F)) {
            reject();
            return false;
        }
        filterTexture = context.savedFilterTextureId;
        filterMin = context.savedFilterMin;
        filterMag = context.savedFilterMag;
        filterAniso = context.savedFilterAniso;
        startFilterOperation();
        return true;
    }

    /**
     * After the switch, the saved values must be unchanged, unit 0 must still be active with the
     * filtered texture bound, and the texture must report nearest min and mag filtering with
     * anisotropy 1.
     */
    void finishTextureFilterSave() {
        endFilterOperation();
        if (!active()) return;
        if (savedFilterDiffers()
                || context.activeTextureUnit.getValue() != 0
                || context.textures.getTextureUnitBindings(0).getBinding() != filterTexture
                || filterDiffersFrom(GL11.GL_NEAREST, GL11.GL_NEAREST, 1.0F)) reject();
    }

    /**
     * savedFilterDiffers is true when filterTexture is 0, so a restore with no matching save
     * rejects.
     */
    boolean beginTextureFilterRestore() {
        if (filterOperationBlocked()) return false;
        if (savedFilterDiffers()) {
            reject();
            return false;
        }
        startFilterOperation();
        return true;
    }

    /**
     * After the restore, the texture must report the filter values snapshotted at save. Clearing
     * filterTexture lets finish see the save as completed.
     */
    void finishTextureFilterRestore() {
        endFilterOperation();
        if (active() && (savedFilterDiffers() || filterDiffersFrom(filterMin, filterMag, filterAniso))) reject();
        filterTexture = 0;
    }

    /**
     * A filter call while another filter operation is between its begin and finish invalidates the
     * capture outright.
     */
    private boolean filterOperationBlocked() {
        if (filterOperation) {
            failTextureFilter();
            return true;
        }
        return !active();
    }

    /**
     * Suspending keeps the state writes made by the filter switch itself out of the writes mask.
     */
    private void startFilterOperation() {
        filterOperation = true;
        suspend();
    }

    private void endFilterOperation() {
        resume();
        filterOperation = false;
    }

    /**
     * Does not check active(), so it can invalidate while recording is suspended during a filter
     * operation.
     */
    void failTextureFilter() {
        if (result != null) result.valid = false;
    }

    /**
     * A draw that wants non-nearest sampling of the texture whose filter is temporarily nearest
     * cannot be captured.
     */
    void requireTextureFilter(int texture, boolean nearest) {
        if (filterTexture != 0 && texture == filterTexture && !nearest && active()) reject();
    }

    private boolean savedFilterDiffers() {
        return filterTexture == 0
                || context.savedFilterTextureId != filterTexture
                || context.savedFilterMin != filterMin
                || context.savedFilterMag != filterMag
                || context.savedFilterAniso != filterAniso;
    }

    /**
     * A texture missing from the cache counts as differing.
     */
    private boolean filterDiffersFrom(int min, int mag, float aniso) {
        TextureInfo info = TextureInfoCache.INSTANCE.getInfo(filterTexture);
        return info == null || info.getMinFilter() != min || info.getMagFilter() != mag
                || info.getMaxAnisotropy() != aniso;
    }

    boolean lightingWritten() {
        return active() && has(result, LIGHTING);
    }

    /**
     * Bit 1 is the fill enable and bit 2 the offset values; both written gives 3.
     */
    int polygonOffsetWrites() {
        if (!active()) return 0;
        return (has(result, OFFSET) ? 1 : 0) | (has(result, OFFSET_VALUES) ? 2 : 0);
    }

    void capability(int cap, int unit) {
        if (!active()) return;
        int field = -1;
        for (int i = 0; i < CAPS.length; i++) if (CAPS[i] == cap) {
            field = i;
            break;
        }
        // GL_TEXTURE_2D always matches TEXTURE0 first; unit 1 moves it to TEXTURE1, and any other
        // unit gives -1, which invalidates.
        if (field == TEXTURE0) field = unit == 0 ? TEXTURE0 : unit == 1 ? TEXTURE1 : -1;
        if (field < 0) result.valid = false;
        else if ((field != BLEND || blendWritesReachVanilla())
                && (field != ALPHA || alphaWritesReachVanilla())) record(field);
    }

    /**
     * Maps a glMaterial call to channel write bits. For example, GL_FRONT with
     * GL_AMBIENT_AND_DIFFUSE records 32 and 33, and GL_FRONT_AND_BACK with GL_SPECULAR records 34
     * and 38. An unknown parameter invalidates.
     */
    void material(int face, int parameter) {
        if (!active()) return;
        int channel = switch (parameter) {
            case GL11.GL_AMBIENT, GL11.GL_AMBIENT_AND_DIFFUSE -> 0;
            case GL11.GL_DIFFUSE -> 1;
            case GL11.GL_SPECULAR -> 2;
            case GL11.GL_EMISSION -> 3;
            default -> -1;
        };
        if (channel < 0) {
            result.valid = false;
            return;
        }
        if (face != GL11.GL_BACK) {
            record(FRONT_AMBIENT + channel);
            if (parameter == GL11.GL_AMBIENT_AND_DIFFUSE) record(FRONT_DIFFUSE);
        }
        if (face != GL11.GL_FRONT) {
            record(BACK_AMBIENT + channel);
            if (parameter == GL11.GL_AMBIENT_AND_DIFFUSE) record(BACK_DIFFUSE);
        }
    }

    void pushAttrib() {
        // Uses result rather than active(), so saves also happen while recording is suspended and
        // push and pop stay paired.
        if (result == null) return;
        // The slot is the current depth, while popAttrib reads one below the current depth, so the
        // pair lines up when a push is reported before the depth rises and a pop before it falls.
        if (context.attribDepth < attribWrites.length) attribWrites[context.attribDepth] = result.writes;
        else result.valid = false;
    }

    void popAttrib(StateSet set) {
        if (result == null) return;
        // Popping a level pushed before begin would restore state whose saving the capture never
        // saw.
        if (context.attribDepth <= attribDepth) {
            result.valid = false;
            return;
        }
        long mask = restoredFields(set);
        // Restored fields get back their write bit from push time. For example, with writes empty
        // at the push, glEnable(GL_BLEND) sets bit 0, and popping a set holding the blend stack
        // clears it again.
        result.writes = result.writes & ~mask | (attribWrites[context.attribDepth - 1] & mask);
    }

    // Fields restored by each attribute set, resolved once and cached.
    private long restoredFields(StateSet set) {
        // -1 marks a missing entry; a computed mask never sets bit 63, because ids stop at 41, so
        // it is never negative.
        long mask = restoredFieldsBySet.getOrDefault(set, -1L);
        if (mask >= 0) return mask;
        mask = 0;
        for (int id = 0; id < FIELD_COUNT; id++) {
            CowStateStack<?> stack = stack(id);
            if (stack != null && set.contains(stack.stackId())) mask |= 1L << id;
        }
        restoredFieldsBySet.put(set, mask);
        return mask;
    }

    /**
     * Fields mapped to null are never restored by popAttrib. capture() casts the stacks of ids 0
     * to 12 to BooleanStateStack.
     */
    private CowStateStack<?> stack(int id) {
        return switch (id) {
            case BLEND -> context.blendMode;
            case ALPHA -> context.alphaTest;
            case DEPTH -> context.depthTest;
            case CULL -> context.cullState;
            case LIGHTING -> context.lightingState;
            case NORMALIZE -> context.normalizeState;
            case RESCALE -> context.rescaleNormalState;
            case LIGHT0, LIGHT1 -> context.lightStates[id - LIGHT0];
            case TEXTURE0, TEXTURE1 -> context.textures.getTextureUnitStates(id - TEXTURE0);
            case OFFSET -> context.polygonOffsetFillState;
            case COLOR_MATERIAL -> context.colorMaterial;
            case COLOR -> context.color;
            case NORMAL -> context.ffp.normalStack;
            case TEXCOORD -> context.ffp.texCoordStack;
            case BLEND_FUNC -> context.blendState;
            case ALPHA_FUNC -> context.alphaState;
            case DEPTH_FUNC, DEPTH_MASK -> context.depthState;
            case COLOR_MASK -> context.colorMask;
            case CULL_FACE, FRONT_FACE, OFFSET_VALUES -> context.polygonState;
            case SHADE_MODEL -> context.shadeModelState;
            case ACTIVE_UNIT -> context.activeTextureUnit;
            case TEXTURE_BINDING -> context.textures.getTextureUnitBindings(0);
            case MATRIX_MODE -> context.matrixMode;
            case COLOR_MATERIAL_SETTINGS -> context.colorMaterialFace;
            case FRONT_AMBIENT, FRONT_DIFFUSE, FRONT_SPECULAR, FRONT_EMISSION -> context.frontMaterial;
            case BACK_AMBIENT, BACK_DIFFUSE, BACK_SPECULAR, BACK_EMISSION -> context.backMaterial;
            default -> null;
        };
    }

    void matrixChange(boolean absolute) {
        if (result == null) return;
        int mode = context.matrixMode.getMode();
        // Relative modelview changes are skipped because finish already requires the modelview to
        // equal its begin value.
        if (absolute || mode != GL11.GL_MODELVIEW) {
            if (active()) recordMatrixChange(mode, context.activeTextureUnit.getValue(), absolute);
        }
    }

    void matrixChange(int mode, int unit, boolean absolute) {
        if (active()) recordMatrixChange(mode, unit, absolute);
    }

    /**
     * Absolute modelview loads and changes to any matrix other than modelview or texture unit 0
     * invalidate. An absolute texture load makes the exit matrix independent of the entry one.
     */
    private void recordMatrixChange(int mode, int unit, boolean absolute) {
        if (mode == GL11.GL_MODELVIEW) {
            if (absolute) result.valid = false;
        } else if (mode == GL11.GL_TEXTURE && unit == 0) {
            record(TEXTURE_MATRIX);
            if (absolute) textureInherited = false;
        } else {
            result.valid = false;
        }
    }

    void pushMatrix() {
        if (result == null) return;
        int mode = context.matrixMode.getMode();
        // Only texture unit 0 pushes are tracked; modelview depth is checked at finish, and every
        // other mode rejects.
        if (mode == GL11.GL_TEXTURE && context.activeTextureUnit.getValue() == 0) {
            int depth = GLSMMatrices.getMatrixStackDepth(context.textures.getTextureUnitMatrix(0));
            if (depth < matrixWrites.length) {
                matrixWrites[depth] = result.writes;
                matrixInherited[depth] = textureInherited;
            } else result.valid = false;
        } else if (mode != GL11.GL_MODELVIEW) reject();
    }

    void popMatrix() {
        if (result == null) return;
        int mode = context.matrixMode.getMode();
        boolean texture = mode == GL11.GL_TEXTURE && context.activeTextureUnit.getValue() == 0;
        Matrix4fStack stack;
        int entryDepth;
        if (mode == GL11.GL_MODELVIEW) {
            stack = context.modelViewMatrix;
            entryDepth = modelViewDepth;
        } else if (texture) {
            stack = context.textures.getTextureUnitMatrix(0);
            entryDepth = textureDepth;
        } else {
            reject();
            return;
        }
        int depth = GLSMMatrices.getMatrixStackDepth(stack);
        // Popping a matrix pushed before begin would restore a value the capture never saw.
        if (depth <= entryDepth) {
            result.valid = false;
            return;
        }
        if (texture) {
            long mask = 1L << TEXTURE_MATRIX;
            // Restores the write bit and inherited flag saved when this level was pushed,
            // mirroring popAttrib.
            result.writes = result.writes & ~mask | matrixWrites[depth - 1] & mask;
            textureInherited = matrixInherited[depth - 1];
        }
    }

    /**
     * Reads the current context value of each field in fields into state. Capabilities collect
     * into the enabled mask, which is rebuilt from zero, so unrequested capability bits read as
     * off.
     */
    private void capture(ExitState.Values state, long fields) {
        state.enabled = 0;
        for (int id = 0; id < CAPS.length; id++) {
            if (has(fields, id) && ((BooleanStateStack) Objects.requireNonNull(stack(id))).isEffectivelyEnabled()) {
                state.enabled |= 1L << id;
            }
        }
        if (has(fields, COLOR)) state.color.set(context.color);
        if (has(fields, NORMAL)) state.normal.set(context.ffp.currentNormal);
        if (has(fields, TEXCOORD)) state.texCoord.set(context.ffp.currentTexCoords[0]);
        if (has(fields, LIGHTMAP)) {
            state.lightmapX = context.lastBrightnessX;
            state.lightmapY = context.lastBrightnessY;
        }
        if (has(fields, SHADER_COLOR)) state.shaderColor.set(context.shaderColorR, context.shaderColorG,
                context.shaderColorB, context.shaderColorA);
        if (has(fields, OVERLAY_COLOR)) state.overlayColor.set(context.overlayR, context.overlayG,
                context.overlayB, context.overlayA);
        if (has(fields, BLEND_FUNC)) context.blendState.readEffective(state.blend);
        if (has(fields, ALPHA_FUNC)) context.alphaState.readEffective(state.alpha);
        if (has(fields, COLOR_MASK)) context.colorMask.readEffective(state.colorMask);
        if (has(fields, DEPTH_FUNC)) state.depthFunction = context.depthState.getFunc();
        if (has(fields, DEPTH_MASK)) state.depthMask = context.depthState.isEffectiveMaskEnabled();
        if (has(fields, CULL_FACE)) state.cullFace = context.polygonState.getCullFaceMode();
        if (has(fields, FRONT_FACE)) state.frontFace = context.polygonState.getFrontFace();
        if (has(fields, OFFSET_VALUES)) {
            state.offsetFactor = context.polygonState.getOffsetFactor();
            state.offsetUnits = context.polygonState.getOffsetUnits();
            state.offsetClamp = context.polygonState.getOffsetClamp();
        }
        if (has(fields, SHADE_MODEL)) state.shadeModel = context.shadeModelState.getValue();
        if (has(fields, ACTIVE_UNIT)) state.activeUnit = context.activeTextureUnit.getValue();
        if (has(fields, CLIENT_ACTIVE_UNIT)) state.clientActiveUnit = context.clientActiveTextureUnit;
        if (has(fields, MATRIX_MODE)) state.matrixMode = context.matrixMode.getMode();
        if (has(fields, TEXTURE_BINDING)) state.texture = context.textures.getTextureUnitBindings(0).getBinding();
        if (has(fields, TEXTURE_MATRIX)) state.textureMatrix.set(context.textures.getTextureUnitMatrix(0));
        if (has(fields, COLOR_MATERIAL_SETTINGS)) {
            state.materialFace = context.colorMaterialFace.getValue();
            state.materialParameter = context.colorMaterialParameter.getValue();
        }
    }

    /**
     * True when a stored exit state may be applied now. No capture may be open, caching must be on
     * with no display list recording or filter save pending, and every dependency must match its
     * begin value.
     */
    boolean canApply(ExitState state) {
        if (!state.valid || result != null || !GLStateManager.isCachingEnabled()
                || DisplayListManager.isRecording() || context.savedFilterTextureId != 0) return false;
        // Any texture deletion since the capture invalidates it.
        if (state.textureDeleteCount != TextureInfoCache.INSTANCE.deleteCount()) return false;
        capture(current, state.dependencies);
        // Capability dependencies compare as one XOR over the low 13 bits. For example, a depth
        // test dependency (bit 2) that was on at begin and is off now leaves a nonzero result.
        if (((current.enabled ^ state.entry.enabled) & state.dependencies
                & ((1L << CAPS.length) - 1)) != 0) return false;
        // The remaining dependencies are visited lowest bit first; fields &= fields - 1 clears the
        // visited bit.
        for (long fields = state.dependencies & ~((1L << CAPS.length) - 1); fields != 0;) {
            int id = Long.numberOfTrailingZeros(fields);
            fields &= fields - 1;
            if (!same(id, state.entry, current)) return false;
        }
        return true;
    }

    void apply(ExitState state) {
        if (!state.valid) throw new IllegalStateException("Invalid renderer exit state");
        if (result != null) throw new IllegalStateException("Exit state applied while a capture is open");
        ExitState.Values s = state.value;
        long writes = state.writes;
        // The unit active when apply began, reselected at the end unless ACTIVE_UNIT was written.
        int activeUnit = context.activeTextureUnit.getValue();
        for (int id = 0; id < CAPS.length; id++) {
            if (has(writes, id)) {
                if (id == TEXTURE0 || id == TEXTURE1) GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + id - TEXTURE0);
                // Colour material is toggled through its state stack rather than through glEnable.
                if (id == COLOR_MATERIAL) {
                    context.colorMaterial.setEnabled((s.enabled & (1L << id)) != 0);
                } else if ((s.enabled & (1L << id)) != 0) GLSMEnable.glEnable(CAPS[id]);
                else GLSMEnable.glDisable(CAPS[id]);
            }
        }
        if (has(writes, COLOR)) GLSMCurrentAttribs.glColor4f(s.color.getRed(), s.color.getGreen(),
                s.color.getBlue(), s.color.getAlpha());
        if (has(writes, NORMAL)) GLSMCurrentAttribs.glNormal3f(s.normal.x, s.normal.y, s.normal.z);
        if (has(writes, TEXCOORD)) GLSMCurrentAttribs.glTexCoord4f(s.texCoord.x, s.texCoord.y,
                s.texCoord.z, s.texCoord.w);
        if (has(writes, LIGHTMAP)) GLSMCurrentAttribs.setLightmapTextureCoords(GL13.GL_TEXTURE1, s.lightmapX, s.lightmapY);
        if (has(writes, SHADER_COLOR)) GLSMCurrentAttribs.setShaderColor(s.shaderColor.x, s.shaderColor.y,
                s.shaderColor.z, s.shaderColor.w);
        if (has(writes, OVERLAY_COLOR)) GLSMCurrentAttribs.setOverlayColor(s.overlayColor.x,
                s.overlayColor.y, s.overlayColor.z, s.overlayColor.w);
        if (has(writes, BLEND_FUNC)) GLSMBlend.tryBlendFuncSeparate(s.blend.getSrcRgb(), s.blend.getDstRgb(),
                s.blend.getSrcAlpha(), s.blend.getDstAlpha());
        if (has(writes, ALPHA_FUNC)) GLSMDepthStencilAlpha.glAlphaFunc(s.alpha.getFunction(), s.alpha.getReference());
        if (has(writes, DEPTH_FUNC)) GLSMDepthStencilAlpha.glDepthFunc(s.depthFunction);
        if (has(writes, DEPTH_MASK)) GLSMDepthStencilAlpha.glDepthMask(s.depthMask);
        if (has(writes, COLOR_MASK)) GLSMBlend.glColorMask(s.colorMask.red, s.colorMask.green,
                s.colorMask.blue, s.colorMask.alpha);
        if (has(writes, CULL_FACE)) GLSMRasterizer.glCullFace(s.cullFace);
        if (has(writes, FRONT_FACE)) GLSMRasterizer.glFrontFace(s.frontFace);
        if (has(writes, SHADE_MODEL)) GLSMRasterizer.glShadeModel(s.shadeModel);
        if (has(writes, OFFSET_VALUES)) GLSMRasterizer.glPolygonOffsetClamp(s.offsetFactor, s.offsetUnits, s.offsetClamp);
        if (has(writes, TEXTURE_BINDING)) {
            // The binding is captured for unit 0, so that unit is selected before binding.
            GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0);
            GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, s.texture);
        }
        if (has(writes, TEXTURE_MATRIX)) GLSMMatrices.setTextureMatrix(0, s.textureMatrix);
        if (has(writes, COLOR_MATERIAL_SETTINGS)) GLSMLighting.glColorMaterial(s.materialFace,
                s.materialParameter);
        boolean materialChanged = false;
        for (int id = FRONT_AMBIENT; id <= BACK_EMISSION; id++) {
            if (!has(writes, id)) continue;
            boolean front = id < BACK_AMBIENT;
            // Subtraction binds before &, so for example BACK_DIFFUSE gives (37 - 32) & 3 = 1, the
            // diffuse channel, and front is false.
            int channel = id - FRONT_AMBIENT & 3;
            Vector4f source = vector(front ? state.frontMaterial : state.backMaterial, channel);
            MaterialStateStack target = front ? context.frontMaterial : context.backMaterial;
            if (vector(target, channel).equals(source)) continue;
            // Vectors are set in place, so the stack is told before each change; equal channels
            // are skipped entirely.
            target.beforeModify();
            vector(target, channel).set(source);
            materialChanged = true;
        }
        // Bumped once when any material channel actually changed, no matter how many.
        if (materialChanged) context.lightingGeneration++;
        // The texture unit calls above may have switched units, so the captured unit, or the one
        // active when apply began, is selected again.
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + (has(writes, ACTIVE_UNIT) ? s.activeUnit : activeUnit));
        if (has(writes, CLIENT_ACTIVE_UNIT)) GLSMTextures.glClientActiveTexture(
                GL13.GL_TEXTURE0 + s.clientActiveUnit);
        if (has(writes, MATRIX_MODE)) GLSMMatrices.glMatrixMode(s.matrixMode);
    }
}
