/*
 * Emulates the GL attribute stacks on top of tracked context state and a render backend.
 * glPushAttrib and pushState either record the push into a display list or call pushStateLive,
 * which stores the frame's StateSet, snapshots generation counters and saves the active program.
 * While a frame is open, registerModifiedState appends each changed state id to that frame's list.
 * popState walks the list, restores the ids the set covers and hands the others to the enclosing
 * frame, then reissues the changed groups and bumps the generations that moved. A separate 16-deep
 * client stack saves pixel-store and vertex-array state, retainModifiedState and
 * applyRetainedState carry values through slot 32, and replayStateToBackend resends everything.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.ffp.VAOManager;
import com.pririto.angelica.glsm.hooks.DeferredBlendHandler;
import com.pririto.angelica.glsm.hooks.DeferredDepthColorHandler;
import com.pririto.angelica.glsm.hooks.GLSMHooks;
import com.pririto.angelica.glsm.stacks.BlendStateStack;
import com.pririto.angelica.glsm.stacks.BooleanStateStack;
import com.pririto.angelica.glsm.stacks.CowDepths;
import com.pririto.angelica.glsm.stacks.CowDispatch;
import com.pririto.angelica.glsm.stacks.CowStateStack;
import com.pririto.angelica.glsm.stacks.RetainedState;
import com.pririto.angelica.glsm.states.AlphaState;
import com.pririto.angelica.glsm.states.PixelStoreState;
import com.pririto.angelica.glsm.states.SamplerUnitArray;
import com.pririto.angelica.glsm.states.TextureBinding;

import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

import xyz.wagyourtail.jvmdg.j21.stub.java_base.J_L_Math;

/**
 * GL attribute-stack emulation: {@code glPushAttrib} / {@code glPopAttrib}
 * over the copy-on-write state stacks (only ids modified inside a frame are
 * restored on pop), {@link #glPushClientAttrib}/{@link #glPopClientAttrib}
 * for pixel-store and client-array state, retained state replay, and a full
 * replay of the tracked state to the render backend.
 */
public final class GLSMAttribStack {

    /** Number of attrib-stack pushes. */
    public static long attribPushes;
    /** State ids recorded as modified inside an open push (outside pops),
     *  plus saved program slots. */
    public static long attribSlotsSaved;
    /** State values restored on pop. */
    public static long attribValueRestores;
    /**
     * Backend calls issued while restoring state, counted by the pop, retained-state and program
     * restore paths.
     */
    public static long attribBackendCalls;
    /** Modified ids discarded at pop because the popped set didn't cover them. */
    public static long attribDiscards;

    /**
     * Static members only; never instantiated.
     */
    private GLSMAttribStack() {
    }

    /**
     * Records that state {@code id} changed inside the innermost open push.
     */
    public static void registerModifiedState(GLContextState glCtx, int id) {
        // Depth 0 means no frame is open, so a change made outside any push is not recorded
        // anywhere.
        if (glCtx.attribDepth > 0) {
            final int depth = glCtx.attribDepth - 1;
            // The count is post-incremented, so the next id lands in the following slot. No bound
            // is checked here, so the capacity of modifiedIds[depth] set up by GLContextState must
            // cover every id one frame can record.
            glCtx.modifiedIds[depth][glCtx.modifiedCount[depth]++] = id;
            // Ids handed on to an enclosing frame during popState arrive here with
            // poppingAttributes set, so they are not counted a second time as saved.
            if (!glCtx.poppingAttributes) attribSlotsSaved++;
        }
    }

    /**
     * Fixed client stack depth; each clientAttribSaved* array is indexed by the stack pointer and
     * needs at least this many entries.
     */
    static final int CLIENT_ATTRIB_STACK_DEPTH = 16;

    /**
     * GL_CLIENT_PIXEL_STORE_BIT: saves pixel-pack and pixel-unpack
     * {@link PixelStoreState} snapshots, plus the bound
     * GL_PIXEL_PACK_BUFFER and GL_PIXEL_UNPACK_BUFFER ids. Pop diffs
     * via {@link PixelStoreState#applyDiff} so only changed fields
     * reach the backend.
     * <p>
     * GL_CLIENT_VERTEX_ARRAY_BIT: saves the bound VAO, array buffer,
     * element array buffer, {@code GL_CLIENT_ACTIVE_TEXTURE} and the
     * client array state.
     */
    public static void glPushClientAttrib(int mask) {
        // Checked first, before any state is read or changed.
        GLStateManager.rejectExitCapture();
        final GLContextState glCtx = GLStateManager.ctx();
        // sp is the index of the next free slot and equals the number of open client pushes.
        final int sp = glCtx.clientAttribStackPointer;
        if (sp >= CLIENT_ATTRIB_STACK_DEPTH) {
            // Overflow is silently ignored.
            return;
        }
        // The mask is kept per slot so the matching pop restores exactly the groups this push
        // saved.
        glCtx.clientAttribSavedMask[sp] = mask;
        if ((mask & GL11.GL_CLIENT_PIXEL_STORE_BIT) != 0) {
            // The saved objects themselves become the live pixel-store state again on pop.
            glCtx.clientAttribSavedPixelPack[sp] = glCtx.pixelPackState;
            glCtx.clientAttribSavedPixelUnpack[sp] = glCtx.pixelUnpackState;
            glCtx.clientAttribSavedPackBuffer[sp] = glCtx.boundPixelPackBuffer;
            glCtx.clientAttribSavedUnpackBuffer[sp] = glCtx.boundPixelUnpackBuffer;
        }
        if ((mask & GL11.GL_CLIENT_VERTEX_ARRAY_BIT) != 0) {
            // One holder per slot is allocated on first use and reused by later pushes into the
            // same slot, so repeated pushes allocate nothing.
            VAOManager.ClientArrays saved = glCtx.clientAttribSavedArrays[sp];
            if (saved == null) {
                saved = new VAOManager.ClientArrays();
                glCtx.clientAttribSavedArrays[sp] = saved;
            }
            saved.boundVAO = glCtx.boundVAO;
            saved.boundVBO = glCtx.boundVBO;
            saved.boundEBO = glCtx.vaos.boundEBO;
            saved.clientActiveTextureUnit = glCtx.clientActiveTextureUnit;
            // The VAO manager fills in the per-attribute client array fields of the same holder.
            glCtx.vaos.saveClientArrays(saved);
        }
        // Advanced only after every selected group is saved.
        glCtx.clientAttribStackPointer = sp + 1;
    }

    public static void glPopClientAttrib() {
        GLStateManager.rejectExitCapture();
        final GLContextState glCtx = GLStateManager.ctx();
        if (glCtx.clientAttribStackPointer <= 0) {
            return; // underflow is ignored, like overflow in glPushClientAttrib
        }
        // Pre-decrement selects the slot the matching push wrote; after two pushes sp is 2 and
        // this pop reads slot 1.
        final int sp = --glCtx.clientAttribStackPointer;
        final int mask = glCtx.clientAttribSavedMask[sp];
        if ((mask & GL11.GL_CLIENT_PIXEL_STORE_BIT) != 0) {
            final PixelStoreState pack = glCtx.clientAttribSavedPixelPack[sp];
            final PixelStoreState unpack = glCtx.clientAttribSavedPixelUnpack[sp];
            // The slots are cleared so the stack holds no reference to the restored objects.
            glCtx.clientAttribSavedPixelPack[sp] = null;
            glCtx.clientAttribSavedPixelUnpack[sp] = null;
            // The diff against the current state sends only changed fields to the backend before
            // the saved object replaces the live one; the flag is true for pack and false for
            // unpack.
            PixelStoreState.applyDiff(glCtx.pixelPackState, pack, true);
            glCtx.pixelPackState = pack;
            PixelStoreState.applyDiff(glCtx.pixelUnpackState, unpack, false);
            glCtx.pixelUnpackState = unpack;
            // Restore the GL_PIXEL_PACK_BUFFER / GL_PIXEL_UNPACK_BUFFER
            // bindings via the GLSMBuffers wrapper so tracked-state matches
            // the actual GL binding.
            final int packBuffer = glCtx.clientAttribSavedPackBuffer[sp];
            // A binding equal to the saved one is left alone, so an unchanged buffer causes no
            // call.
            if (glCtx.boundPixelPackBuffer != packBuffer) {
                GLSMBuffers.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, packBuffer);
            }
            final int unpackBuffer = glCtx.clientAttribSavedUnpackBuffer[sp];
            if (glCtx.boundPixelUnpackBuffer != unpackBuffer) {
                GLSMBuffers.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
            }
        }
        if ((mask & GL11.GL_CLIENT_VERTEX_ARRAY_BIT) != 0) {
            // The holder is not cleared; the next push into this slot overwrites it.
            restoreClientArrays(glCtx, glCtx.clientAttribSavedArrays[sp]);
        }
    }

    /**
     * Restores in a fixed order: the VAO is bound first so that later pointer, enable and buffer
     * calls act on the restored VAO.
     */
    private static void restoreClientArrays(GLContextState glCtx, VAOManager.ClientArrays saved) {
        final VAOManager vaos = glCtx.vaos;
        // An early return here also skips the client active texture and the element buffer, so
        // none of the saved vertex-array group is applied.
        if (!vaos.vaoMap.containsKey(saved.boundVAO)) {
            // The saved VAO no longer exists; leave the current state alone.
            return;
        }
        GLSMVertexInput.bindVertexArrayInternal(glCtx, saved.boundVAO);
        glCtx.clientActiveTextureUnit = saved.clientActiveTextureUnit;
        // Attribute pointers, enables and the array buffer are restored only when the saved VBO
        // still exists.
        if (vaos.isSavedVboLive(saved)) {
            final int changed = vaos.restoreClientArrays(saved);
            // Low 16 bits: attribs whose pointers changed; high 16 bits: attribs
            // whose enable state changed. Only those are reissued.
            for (int bits = changed & 0xffff; bits != 0; bits &= bits - 1) {
                GLSMVertexInput.pointAttrib(glCtx, Integer.numberOfTrailingZeros(bits));
            }
            for (int bits = changed >>> 16; bits != 0; bits &= bits - 1) {
                GLSMVertexInput.syncAttribEnable(glCtx, Integer.numberOfTrailingZeros(bits));
            }
            if (glCtx.boundVBO != saved.boundVBO) {
                GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, saved.boundVBO);
            }
        }
        // The element buffer is restored whether or not the VBO was, but only when it differs and
        // the saved buffer still exists.
        if (vaos.boundEBO != saved.boundEBO && vaos.isSavedEboLive(saved)) {
            GLSMBuffers.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, saved.boundEBO);
        }
    }

    /**
     * Pushes the groups in a GL attrib mask. In COMPILE mode the push is only recorded; in
     * COMPILE_AND_EXECUTE it is recorded and also applied live.
     */
    public static void glPushAttrib(int mask) {
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordPushAttrib(mask);
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        // Opens the debug group that glPopAttrib closes before it opens its own.
        GLDebug.pushGroup("pushState");
        pushState(mask);
    }

    /**
     * Pushes the live state for the groups selected by the attrib {@code mask}.
     */
    public static void pushState(final int mask) {
        // Goes straight to the live push without recording, so display-list recording happens only
        // through glPushAttrib or pushState(StateSet).
        pushStateLive(StateSet.forMask(mask));
    }

    /**
     * Pushes {@code set}, recording the push while a display list is being
     * compiled, and returns the depth token for the matching {@link #popStateTo}.
     * In COMPILE mode only the push is recorded and the virtual depth is returned.
     */
    public static int pushState(final StateSet set) {
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            // The token counts live frames plus pushes pending in the record. With 3 live frames
            // and 2 recorded pushes the token is 5, and popStateTo(5) unwinds back to it.
            final int token = GLStateManager.ctx().attribDepth
                + DisplayListManager.virtualStateDepth(mode);
            // Checked before recording, so an overflowing push leaves the display list unchanged.
            if (token >= 32) {
                throw new IllegalStateException(
                    "Attrib stack overflow: max depth 32 reached");
            }
            DisplayListManager.recordPushState(set);
            if (mode == DisplayListManager.RecordMode.COMPILE) return token;
        }
        // Reached in NONE and COMPILE_AND_EXECUTE modes; the returned value is then the live depth
        // before this push.
        return pushStateLive(set);
    }

    /** The live snapshot push under an explicit capture set. */
    static int pushStateLive(final StateSet set) {
        // Counted before the overflow check, so a push that throws is still counted, and
        // exitCapture has already been told about it.
        attribPushes++;
        final GLContextState glCtx = GLStateManager.ctx();
        glCtx.exitCapture.pushAttrib();
        // At most 32 frames; every per-depth array indexed below must hold at least 32 entries.
        if (glCtx.attribDepth >= 32) {
            throw new IllegalStateException(
                "Attrib stack overflow: max depth 32 reached");
        }
        final int depthBefore = glCtx.attribDepth;
        glCtx.attribSets[depthBefore] = set;
        // Lets popState tell whether batched state changed inside the frame and must be flushed
        // before restoring.
        glCtx.savedBatchStateGen[depthBefore] = glCtx.batchStateGeneration;
        // attribDepth has not been incremented yet, so the generations land at index depthBefore;
        // moving this after the increment would save them one frame too high.
        snapshotGenerations(glCtx, set.bump);
        // Starts the new frame with an empty modified-id list.
        glCtx.modifiedCount[depthBefore] = 0;

        // The active program is saved on its own stack.
        if ((set.restore & 0x4000) != 0) {
            // The live program is written into the top slot before the push; popState writes the
            // live program back before comparing, so the comparison sees any change made inside
            // the frame.
            glCtx.programStack.setValue(glCtx.activeProgram);
            glCtx.programStack.push();
            attribSlotsSaved++;
        }

        // The returned value is the index of the new frame, which is the depth popStateTo must
        // reach to remove it.
        glCtx.attribDepth++;
        return depthBefore;
    }

    /** Snapshot generation counters for the groups a push captures, so the
     *  pop can tell whether they changed inside the frame. */
    private static void snapshotGenerations(final GLContextState glCtx, final int bump) {
        // Still the pre-increment depth when called from pushStateLive, the same index
        // applyRestoredState reads after popState decrements.
        final int depth = glCtx.attribDepth;
        // Bump bits: 0x10 lighting, 1, 2 and 4 fragment, 0x20 the matrix generations, 8 current
        // color, normal and texture coordinate.
        if ((bump & 0x10) != 0) {
            glCtx.savedLightingGen[depth] = glCtx.lightingGeneration;
        }
        // One saved fragment counter serves bits 1, 2 and 4; applyRestoredState compares against
        // it for each bit set.
        if ((bump & 7) != 0) {
            glCtx.savedFragmentGen[depth] = glCtx.fragmentGeneration;
        }
        if ((bump & 0x20) != 0) {
            glCtx.savedMvGen[depth] = glCtx.mvGeneration;
            glCtx.savedMvLinearGen[depth] = glCtx.mvLinearGeneration;
            glCtx.savedProjGen[depth] = glCtx.projGeneration;
            glCtx.savedTexMatGen[depth] = glCtx.texMatrixGeneration;
        }
        if ((bump & 8) != 0) {
            glCtx.savedColorGen[depth] = glCtx.colorGeneration;
            glCtx.savedNormalGen[depth] = glCtx.ffp.normalGeneration;
            glCtx.savedTexCoordGen[depth] = glCtx.ffp.texCoordGeneration;
        }
    }

    /**
     * Pop open frames down to {@code depth}: {@link #popState} for each frame
     * above the target. Pair with the {@link #pushState(StateSet)} token.
     */
    public static void popStateTo(final int depth) {
        final GLContextState glCtx = GLStateManager.ctx();
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        // Each pass removes one frame, live or recorded. With target depth 2, four live frames and
        // nothing recorded, popState runs twice.
        while (glCtx.attribDepth + DisplayListManager.virtualStateDepth(mode) > depth) {
            // In COMPILE mode a pending recorded push is popped from the record only.
            if (mode == DisplayListManager.RecordMode.COMPILE
                && DisplayListManager.recordPopStateIfPending()) continue;
            // In COMPILE_AND_EXECUTE a pending recorded push is dropped and the live frame is
            // always popped as well.
            if (mode == DisplayListManager.RecordMode.COMPILE_AND_EXECUTE) {
                DisplayListManager.recordPopStateIfPending();
            }
            popState();
        }
    }

    /** Pop one level: restore the state ids modified inside the frame and
     *  reissue the changed groups to the backend. */
    public static void popState() {
        // Requires an open frame: with attribDepth 0 the index poppedDepth - 1 below is -1.
        // glPopAttrib checks this before calling.
        final GLContextState glCtx = GLStateManager.ctx();
        // Batched state is flushed only when its generation moved since the push, so a frame that
        // changed nothing batched skips the call.
        if (glCtx.attribDepth > 0
            && glCtx.savedBatchStateGen[glCtx.attribDepth - 1] != glCtx.batchStateGeneration) {
            GLStateManager.beforeUncapturedStateChange();
        }
        // poppedDepth is the depth that includes the frame being popped, the value claimedAt and
        // discard are given.
        final int poppedDepth = glCtx.attribDepth;
        final StateSet set = glCtx.attribSets[poppedDepth - 1];
        glCtx.exitCapture.popAttrib(set);
        // Alpha-state hook: only inspected when the frame may restore the alpha
        // function or alpha test; effective and live values are compared
        // before and after the pop.
        final boolean inspectAlpha = GLSMHooks.ALPHA_STATE_CHANGE.hasListeners()
            && (glCtx.alphaState.cowDepths().claimedAt(poppedDepth)
                    && set.contains(glCtx.alphaState.stackId())
                || glCtx.alphaTest.cowDepths().claimedAt(poppedDepth)
                    && set.contains(glCtx.alphaTest.stackId()));
        final AlphaState effectiveAlpha =
            inspectAlpha ? glCtx.alphaState.readEffective(glCtx.restoredAlphaScratch) : null;
        final boolean effectiveEnabled = inspectAlpha && glCtx.alphaTest.isEffectivelyEnabled();
        final int effectiveFunction = inspectAlpha ? effectiveAlpha.getFunction() : 0;
        final float effectiveReference = inspectAlpha ? effectiveAlpha.getReference() : 0;
        final boolean liveEnabled = inspectAlpha && glCtx.alphaTest.isEnabled();
        final int liveFunction = inspectAlpha ? glCtx.alphaState.getFunction() : 0;
        final float liveReference = inspectAlpha ? glCtx.alphaState.getReference() : 0;
        // The previous flag is kept and restored in the finally block so a nested restore leaves
        // it as it found it.
        final boolean prevPoppingAttributes = glCtx.poppingAttributes;
        glCtx.poppingAttributes = true;
        try {
        // Decrementing before the loop makes registerModifiedState append to the enclosing frame;
        // if this was the outermost frame, attribDepth becomes 0 and handed-on ids are dropped.
        glCtx.attribDepth--;
        final int restore = set.restore;

        // Snapshot the vanilla-visible blend func only when the pop can rebind it.
        final boolean blendSnapshotted = set.blendSnapshot
            && (glCtx.blendState.cowDepths().claimedAt(poppedDepth)
                || glCtx.blendMode.cowDepths().claimedAt(poppedDepth))
            && GLSMBlend.snapshotVanillaBlendFunc();

        int restoreChangedMask = 0;
        // One bit per texture unit whose binding changed (units >= 63 share bit 63).
        long restoreUnitChangedMask = 0L;

        // The program's top slot is compared before pop, since the change can no longer be seen
        // afterwards.
        if ((restore & 0x4000) != 0) {
            glCtx.programStack.setValue(glCtx.activeProgram);
            if (glCtx.programStack.topSlotChanged()) {
                restoreChangedMask |= 0x4000;
            }
            glCtx.programStack.pop();
        }

        // Now the index of the popped frame, poppedDepth - 1.
        final int depth = glCtx.attribDepth;
        final int count = glCtx.modifiedCount[depth];
        final int[] ids = glCtx.modifiedIds[depth];
        final CowStateStack<?>[] stackById = glCtx.stackById;
        final CowDepths[] depthsById = glCtx.depthsById;
        final int[] restoreBitById = glCtx.restoreBitById;
        final int[] restoreUnitById = glCtx.restoreUnitById;
        final byte[] kindById = glCtx.kindById;
        // Handed-on ids go to modifiedIds[depth - 1], a different list, so appending during this
        // loop does not disturb it.
        for (int i = 0; i < count; i++) {
            final int id = ids[i];
            final CowStateStack<?> cow = stackById[id];
            final byte kind = kindById[id];
            if (set.contains(id)) {
                // A restore bit of 0 means the id belongs to no backend group; the change check
                // runs before pop because pop removes the slot it reads.
                final int bit = restoreBitById[id];
                if (bit != 0 && CowDispatch.topSlotChanged(kind, cow)) {
                    restoreChangedMask |= bit;
                    final int unit = restoreUnitById[id];
                    if (unit >= 0) {
                        // Unit 5 sets bit 5; unit 70 is clamped and sets bit 63, the bit all units
                        // from 63 up share.
                        restoreUnitChangedMask |= 1L << Math.min(unit, 63);
                    }
                }
                // A negative slot means nothing was saved for this id at this depth, so there is
                // nothing to restore.
                final int slot = depthsById[id].pop();
                if (slot >= 0) {
                    CowDispatch.restoreSlot(kind, cow, slot);
                }
                // Kinds 1 to 3 with no backend group are counted here, since
                // issueRestoredBackendState never counts them.
                if (bit == 0 && (kind == 1 || kind == 2 || kind == 3)) {
                    attribValueRestores++;
                }
            } else {
                // Not covered by this frame: discard its slot and hand the id
                // on to the enclosing frame.
                if (depthsById[id].discard(poppedDepth) >= 0) {
                    registerModifiedState(glCtx, id);
                }
                attribDiscards++;
            }
        }
        // Empties the frame so a later push at this depth starts clean.
        glCtx.modifiedCount[depth] = 0;

        // Stored on the context because issueRestoredBackendState and applyRestoredState read them
        // from there.
        glCtx.restoreChangedMask = restoreChangedMask;
        glCtx.restoreUnitChangedMask = restoreUnitChangedMask;

        // Runs inside the try so poppingAttributes is still set while the backend calls go out.
        applyRestoredState(set, blendSnapshotted);
        } finally {
            glCtx.poppingAttributes = prevPoppingAttributes;
        }
        // The hook fires after the flag is reset and only when an effective or a live alpha value
        // actually differs from before the pop.
        if (inspectAlpha) {
            glCtx.alphaState.readEffective(glCtx.restoredAlphaScratch);
            if (effectiveEnabled != glCtx.alphaTest.isEffectivelyEnabled()
                || effectiveFunction != effectiveAlpha.getFunction()
                || Float.compare(effectiveReference, effectiveAlpha.getReference()) != 0
                || liveEnabled != glCtx.alphaTest.isEnabled()
                || liveFunction != glCtx.alphaState.getFunction()
                || Float.compare(liveReference, glCtx.alphaState.getReference()) != 0) {
                GLSMHooks.ALPHA_STATE_CHANGE.post(GLSMHooks.alphaStateChangeEvent);
            }
        }
    }

    /**
     * Retains the values of the ids modified inside the open top frame at
     * {@code depth}, plus the active program, into {@code out} for a later
     * {@link #applyRetainedState}.
     */
    public static void retainModifiedState(final int depth, final RetainedState out) {
        // Captures the values of the open top frame's modified ids so they can be reapplied after
        // that frame is popped.
        final GLContextState glCtx = GLStateManager.ctx();
        // depth must be the top frame's index, attribDepth - 1; a closed or outer frame throws.
        if (depth < 0 || depth != glCtx.attribDepth - 1) {
            throw new IllegalStateException(
                "retainModifiedState: depth " + depth + " is not the open push (attrib depth "
                + glCtx.attribDepth + ")");
        }
        // Only the most recent owner may apply its retained state.
        glCtx.retainedOwner = out;
        final int count = glCtx.modifiedCount[depth];
        final int[] ids = glCtx.modifiedIds[depth];
        final CowStateStack<?>[] stackById = glCtx.stackById;
        // Grows the arrays before the loop writes count entries.
        out.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            final int id = ids[i];
            // Slot 32 is the slot that applyRetainedState later compares against and restores
            // from.
            stackById[id].captureSlot(32);
            out.ids[i] = id;
        }
        out.count = count;
        out.program = glCtx.activeProgram;
        // Recording the program lifetime generation lets the apply side detect that programs may
        // have been deleted since.
        out.programGen = GLSMPrograms.programLifetimeGeneration;
    }

    /**
     * Applies a retained set: each listed state whose current value differs
     * from the retained one is restored, and the retained program is bound
     * if it is still valid.
     */
    public static void applyRetainedState(final RetainedState in) {
        // Reapplies retained values only where they differ from the current state.
        GLStateManager.rejectExitCapture();
        final GLContextState glCtx = GLStateManager.ctx();
        // A RetainedState replaced by a later retainModifiedState call is silently ignored.
        if (glCtx.retainedOwner != in) {
            return;
        }
        final CowStateStack<?>[] stackById = glCtx.stackById;
        final byte[] kindById = glCtx.kindById;
        final int[] ids = in.ids;
        final int count = in.count;
        // Find the first entry that differs; usually there is none.
        int first = 0;
        // Finds the first differing entry; applyRetainedChanges starts there so the unchanged
        // prefix is not checked twice.
        while (first < count
                && !CowDispatch.slotChanged(kindById[ids[first]], stackById[ids[first]], 32)) {
            ++first;
        }
        if (first < count) {
            applyRetainedChanges(glCtx, in, first);
        }
        // Program 0 is always rebound when it differs; a nonzero program is rebound only if no
        // program lifetime change happened since the retain.
        if (in.program != glCtx.activeProgram
                && (in.program == 0 || in.programGen == GLSMPrograms.programLifetimeGeneration)) {
            GLSMPrograms.glUseProgram(in.program);
        }
    }

    private static void applyRetainedChanges(final GLContextState glCtx, final RetainedState in, final int first) {
        // Sets up the shared state every restore path needs, then walks the entries from the first
        // differing one.
        GLStateManager.beforeUncapturedStateChange();
        // Taken unconditionally, unlike popState, since any retained id may belong to the blend
        // group.
        final boolean blendSnapshotted = GLSMBlend.snapshotVanillaBlendFunc();
        final int alphaFuncId = glCtx.alphaState.stackId();
        final int alphaTestId = glCtx.alphaTest.stackId();
        boolean alphaChanged = false;
        final boolean prevPoppingAttributes = glCtx.poppingAttributes;
        glCtx.poppingAttributes = true;
        try {
            final CowStateStack<?>[] stackById = glCtx.stackById;
            final int[] restoreBitById = glCtx.restoreBitById;
            final int[] restoreUnitById = glCtx.restoreUnitById;
            final byte[] kindById = glCtx.kindById;
            int changed = 0;
            long unitsChanged = 0L;
            for (int i = first; i < in.count; i++) {
                final int id = in.ids[i];
                final CowStateStack<?> cow = stackById[id];
                final byte kind = kindById[id];
                if (CowDispatch.slotChanged(kind, cow, 32)) {
                    // Called on the stack before its value is overwritten from slot 32.
                    cow.beforeModify();
                    final int bit = restoreBitById[id];
                    if (bit != 0) {
                        changed |= bit;
                        final int unit = restoreUnitById[id];
                        if (unit >= 0) {
                            unitsChanged |= 1L << Math.min(unit, 63);
                        }
                    }
                    CowDispatch.restoreSlot(kind, cow, 32);
                    // Remembers whether the alpha function or alpha test changed so the hook can
                    // fire after the flag is reset.
                    if (id == alphaFuncId || id == alphaTestId) {
                        alphaChanged = true;
                    }
                }
            }
            // Published on the context so issueRestoredBackendState sees the same change masks
            // that popState would set.
            glCtx.restoreChangedMask = changed;
            glCtx.restoreUnitChangedMask = unitsChanged;
            // -1: every restore group is eligible.
            issueRestoredBackendState(glCtx, -1);
            // Every generation is bumped and every attribute marked dirty regardless of which ids
            // changed, because retained ids are not mapped to bump groups here.
            glCtx.lightingGeneration++;
            glCtx.fragmentGeneration++;
            glCtx.colorGeneration++;
            glCtx.ffp.normalGeneration++;
            glCtx.ffp.texCoordGeneration++;
            glCtx.dirtyColorAttrib = true;
            glCtx.dirtyNormalAttrib = true;
            glCtx.dirtyTexCoordAttrib = true;
            GLSMBlend.postVanillaBlendChangeIfMoved(blendSnapshotted);
        } finally {
            glCtx.poppingAttributes = prevPoppingAttributes;
        }
        // Fires only when one of the alpha ids actually changed and a listener exists.
        if (alphaChanged && GLSMHooks.ALPHA_STATE_CHANGE.hasListeners()) {
            GLSMHooks.ALPHA_STATE_CHANGE.post(GLSMHooks.alphaStateChangeEvent);
        }
    }

    /**
     * While the depth/color handler holds its override, depth mask and color mask are not reissued
     * on restore.
     */
    private static boolean isDepthColorOverridden() {
        final DeferredDepthColorHandler dch = GLSMHooks.depthColorHandler;
        return dch != null && dch.isOverrideHeld();
    }

    /** Reissues the whole tracked state to the render backend. */
    public static void replayStateToBackend() {
        // Without a backend, nothing is sent and no dirty flag is set.
        GLStateManager.rejectExitCapture();
        final GLContextState glCtx = GLStateManager.ctx();
        if (BackendManager.RENDER_BACKEND == null) {
            return;
        }
        // Indexed loop over every tracked boolean capability, each sending its own value.
        final List<BooleanStateStack> booleanStates = glCtx.allBooleanStates;
        for (int i = 0; i < booleanStates.size(); i++) {
            booleanStates.get(i).applyToBackend();
        }
        BackendManager.RENDER_BACKEND.depthFunc(glCtx.depthState.getFunc());
        BackendManager.RENDER_BACKEND.depthMask(glCtx.depthState.isEnabled());
        BackendManager.RENDER_BACKEND.clearDepth(glCtx.depthState.getClearValue());
        GLSMBlend.issueBlendFunc(glCtx.blendState);
        // Cleared after issuing, since the backend now has the tracked blend function.
        glCtx.blendState.clearFuncUnknownState();
        BackendManager.RENDER_BACKEND.blendEquationSeparate(glCtx.blendState.getEquationRgb(),
                glCtx.blendState.getEquationAlpha());
        BackendManager.RENDER_BACKEND.blendColor(glCtx.blendState.getBlendColorR(), glCtx.blendState.getBlendColorG(),
                glCtx.blendState.getBlendColorB(), glCtx.blendState.getBlendColorA());
        BackendManager.RENDER_BACKEND.colorMask(glCtx.colorMask.red, glCtx.colorMask.green, glCtx.colorMask.blue,
                glCtx.colorMask.alpha);
        BackendManager.RENDER_BACKEND.clearColor(glCtx.clearColor.getRed(), glCtx.clearColor.getGreen(),
                glCtx.clearColor.getBlue(), glCtx.clearColor.getAlpha());
        BackendManager.RENDER_BACKEND.logicOp(glCtx.logicOpMode.getValue());
        BackendManager.RENDER_BACKEND.stencilFuncSeparate(GL11.GL_FRONT, glCtx.stencilState.getFuncFront(),
                glCtx.stencilState.getRefFront(), glCtx.stencilState.getValueMaskFront());
        BackendManager.RENDER_BACKEND.stencilFuncSeparate(GL11.GL_BACK, glCtx.stencilState.getFuncBack(),
                glCtx.stencilState.getRefBack(), glCtx.stencilState.getValueMaskBack());
        BackendManager.RENDER_BACKEND.stencilOpSeparate(GL11.GL_FRONT, glCtx.stencilState.getFailOpFront(),
                glCtx.stencilState.getZFailOpFront(), glCtx.stencilState.getZPassOpFront());
        BackendManager.RENDER_BACKEND.stencilOpSeparate(GL11.GL_BACK, glCtx.stencilState.getFailOpBack(),
                glCtx.stencilState.getZFailOpBack(), glCtx.stencilState.getZPassOpBack());
        BackendManager.RENDER_BACKEND.stencilMaskSeparate(GL11.GL_FRONT, glCtx.stencilState.getWriteMaskFront());
        BackendManager.RENDER_BACKEND.stencilMaskSeparate(GL11.GL_BACK, glCtx.stencilState.getWriteMaskBack());
        BackendManager.RENDER_BACKEND.clearStencil(glCtx.stencilState.getClearValue());
        BackendManager.RENDER_BACKEND.viewport(glCtx.viewportState.x, glCtx.viewportState.y, glCtx.viewportState.width,
                glCtx.viewportState.height);
        BackendManager.RENDER_BACKEND.depthRange(glCtx.viewportState.depthRangeNear, glCtx.viewportState.depthRangeFar);
        BackendManager.RENDER_BACKEND.scissor(glCtx.scissorState.x, glCtx.scissorState.y, glCtx.scissorState.width,
                glCtx.scissorState.height);
        // Width is clamped to the range the rasterizer reports before it is sent.
        BackendManager.RENDER_BACKEND.lineWidth(J_L_Math.clamp(glCtx.lineState.getWidth(), GLSMRasterizer.lineWidthMin,
                GLSMRasterizer.lineWidthMax));
        GLSMRasterizer.applyPointState(glCtx);
        GLSMRasterizer.applyHintState(glCtx);
        BackendManager.RENDER_BACKEND.polygonMode(GL11.GL_FRONT_AND_BACK, glCtx.polygonState.getFrontMode());
        applyPolygonOffset(glCtx);
        BackendManager.RENDER_BACKEND.cullFace(glCtx.polygonState.getCullFaceMode());
        BackendManager.RENDER_BACKEND.frontFace(glCtx.polygonState.getFrontFace());
        final SamplerUnitArray samplerUnits = glCtx.samplerUnits;
        // Units up to the highest bound one are visited; units with sampler 0 are skipped rather
        // than unbound.
        for (int i = 0; i <= samplerUnits.getHighestBoundUnit(); i++) {
            final int sampler = samplerUnits.get(i);
            if (sampler != 0) {
                BackendManager.RENDER_BACKEND.bindSampler(i, sampler);
            }
        }
        // A target of 0 is sent as GL_TEXTURE_2D; buffer textures are bound on top when tracked.
        for (int i = 0; i <= glCtx.maxBoundTextureUnit; i++) {
            final TextureBinding b = glCtx.textures.getTextureUnitBindings(i);
            BackendManager.RENDER_BACKEND.activeTexture(GL13.GL_TEXTURE0 + i);
            BackendManager.RENDER_BACKEND.bindTexture(b.getTarget() == 0 ? GL11.GL_TEXTURE_2D : b.getTarget(),
                    b.getBinding());
            if (restoreBufferTexture(glCtx, i, b.getBufferBinding())) {
                BackendManager.RENDER_BACKEND.bindTexture(GL31.GL_TEXTURE_BUFFER, b.getBufferBinding());
            }
        }
        // The loop above left the last unit active, so the tracked active unit is selected again
        // last.
        BackendManager.RENDER_BACKEND.activeTexture(GL13.GL_TEXTURE0 + GLSMTextures.getActiveTextureUnit());
        // This context gets its own default VAO, created lazily, once the primary context has one.
        if (glCtx.defaultVAO == 0 && GLStateManager.primaryContext().defaultVAO != 0) {
            glCtx.defaultVAO = BackendManager.RENDER_BACKEND.genVertexArrays();
        }
        if (!glCtx.vaos.isInitialized()) {
            glCtx.vaos.init(glCtx.defaultVAO);
        }
        // A tracked VAO of 0 is sent as the default VAO.
        BackendManager.RENDER_BACKEND.bindVertexArray(glCtx.boundVAO != 0 ? glCtx.boundVAO : glCtx.defaultVAO);
        BackendManager.RENDER_BACKEND.useProgram(glCtx.activeProgram);
        // Marks the fixed-function program stale, since useProgram above may have replaced what is
        // bound.
        glCtx.ffp.invalidateProgram();
        BackendManager.RENDER_BACKEND.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, glCtx.drawFramebuffer);
        BackendManager.RENDER_BACKEND.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, glCtx.readFramebuffer);
        // Forces the per-vertex attribute values to be resent on the next draw.
        glCtx.dirtyColorAttrib = true;
        glCtx.dirtyNormalAttrib = true;
        glCtx.dirtyTexCoordAttrib = true;
        glCtx.dirtyLightmapAttrib = true;
        glCtx.dirtyEntityIdsAttrib = true;
    }

    /** Tracks which texture units have a buffer texture bound (units >= 63 share bit 63). */
    static void trackBufferTextureUnit(final GLContextState glCtx, final int unit, final int texture) {
        // A nonzero texture sets the unit's bit; for units 63 and up the shared bit 63 is never
        // cleared, so unit 70 binding texture 9 and later binding 0 leaves bit 63 set.
        if (texture != 0) {
            glCtx.bufferTextureUnits |= 1L << Math.min(unit, 63);
        } else if (unit < 63) {
            glCtx.bufferTextureUnits &= ~(1L << unit);
        }
    }

    /** Returns whether the buffer texture binding of {@code unit} must be reissued. */
    private static boolean restoreBufferTexture(final GLContextState glCtx, final int unit, final int texture) {
        // Returns false only for texture 0 on an untracked unit. Texture 0 on a tracked unit
        // returns true so the caller binds 0 and clears a stale buffer texture.
        if (texture == 0 && (glCtx.bufferTextureUnits & 1L << Math.min(unit, 63)) == 0L) {
            return false;
        }
        trackBufferTextureUnit(glCtx, unit, texture);
        return true;
    }

    private static void applyPolygonOffset(final GLContextState glCtx) {
        final float clamp = glCtx.polygonState.getOffsetClamp();
        // A clamp of exactly 0 is sent as a plain polygonOffset; any other value uses the clamped
        // call.
        if (clamp == 0.0F) {
            BackendManager.RENDER_BACKEND.polygonOffset(glCtx.polygonState.getOffsetFactor(),
                    glCtx.polygonState.getOffsetUnits());
        } else {
            BackendManager.RENDER_BACKEND.polygonOffsetClamp(glCtx.polygonState.getOffsetFactor(),
                    glCtx.polygonState.getOffsetUnits(), clamp);
        }
    }

    /** Reissues to the backend the groups in {@code restore} whose values changed. */
    private static void issueRestoredBackendState(final GLContextState glCtx, final int restore) {
        // Each group is sent only when its bit is set in both restore and changed; blend and
        // active texture also have extra conditions.
        final int changed = glCtx.restoreChangedMask;
        // Depth func and clear depth are always reissued with the group; the depth mask is skipped
        // while the override is held.
        if ((restore & 1) != 0 && (changed & 1) != 0) {
            attribValueRestores++;
            BackendManager.RENDER_BACKEND.depthFunc(glCtx.depthState.getFunc());
            attribBackendCalls++;
            if (!isDepthColorOverridden()) {
                BackendManager.RENDER_BACKEND.depthMask(glCtx.depthState.isEnabled());
                attribBackendCalls++;
            }
            BackendManager.RENDER_BACKEND.clearDepth(glCtx.depthState.getClearValue());
            attribBackendCalls++;
        }
        if ((restore & 2) != 0) {
            final BlendStateStack blend = glCtx.blendState;
            // The blend func is also reissued when its backend state is unknown, even if nothing
            // changed.
            if ((changed & 2) != 0 || blend.isFuncUnknown()) {
                attribValueRestores++;
                final DeferredBlendHandler restoreBlendHandler = GLSMHooks.blendHandler;
                // While the blend handler holds its override, the func is not sent and the unknown
                // flag stays set so a later restore still sends it.
                if (restoreBlendHandler == null || !restoreBlendHandler.isOverrideHeld()) {
                    GLSMBlend.issueBlendFunc(blend);
                    attribBackendCalls++;
                    blend.clearFuncUnknownState();
                }
                // Equation and blend color go out only on an actual change, not for the
                // unknown-func case.
                if ((changed & 2) != 0) {
                    BackendManager.RENDER_BACKEND.blendEquationSeparate(blend.getEquationRgb(),
                            blend.getEquationAlpha());
                    attribBackendCalls++;
                    BackendManager.RENDER_BACKEND.blendColor(blend.getBlendColorR(), blend.getBlendColorG(),
                            blend.getBlendColorB(), blend.getBlendColorA());
                    attribBackendCalls++;
                }
            }
        }
        if ((restore & 4) != 0 && (changed & 4) != 0 && !isDepthColorOverridden()) {
            attribValueRestores++;
            BackendManager.RENDER_BACKEND.colorMask(glCtx.colorMask.red, glCtx.colorMask.green, glCtx.colorMask.blue,
                    glCtx.colorMask.alpha);
            attribBackendCalls++;
        }
        if ((restore & 8) != 0 && (changed & 8) != 0) {
            attribValueRestores++;
            BackendManager.RENDER_BACKEND.clearColor(glCtx.clearColor.getRed(), glCtx.clearColor.getGreen(),
                    glCtx.clearColor.getBlue(), glCtx.clearColor.getAlpha());
            attribBackendCalls++;
        }
        // The draw buffer is restored only while the default framebuffer is bound.
        if ((restore & 0x10) != 0 && (changed & 0x10) != 0 && glCtx.drawFramebuffer == 0) {
            attribValueRestores++;
            BackendManager.RENDER_BACKEND.drawBuffer(glCtx.drawBuffer.getValue());
            attribBackendCalls++;
        }
        if ((restore & 0x20) != 0 && (changed & 0x20) != 0) {
            attribValueRestores++;
            BackendManager.RENDER_BACKEND.logicOp(glCtx.logicOpMode.getValue());
            attribBackendCalls++;
        }
        if ((restore & 0x80) != 0 && (changed & 0x80) != 0) {
            attribValueRestores++;
            BackendManager.RENDER_BACKEND.stencilFuncSeparate(GL11.GL_FRONT, glCtx.stencilState.getFuncFront(),
                    glCtx.stencilState.getRefFront(), glCtx.stencilState.getValueMaskFront());
            BackendManager.RENDER_BACKEND.stencilFuncSeparate(GL11.GL_BACK, glCtx.stencilState.getFuncBack(),
                    glCtx.stencilState.getRefBack(), glCtx.stencilState.getValueMaskBack());
            BackendManager.RENDER_BACKEND.stencilOpSeparate(GL11.GL_FRONT, glCtx.stencilState.getFailOpFront(),
                    glCtx.stencilState.getZFailOpFront(), glCtx.stencilState.getZPassOpFront());
            BackendManager.RENDER_BACKEND.stencilOpSeparate(GL11.GL_BACK, glCtx.stencilState.getFailOpBack(),
                    glCtx.stencilState.getZFailOpBack(), glCtx.stencilState.getZPassOpBack());
            BackendManager.RENDER_BACKEND.stencilMaskSeparate(GL11.GL_FRONT, glCtx.stencilState.getWriteMaskFront());
            BackendManager.RENDER_BACKEND.stencilMaskSeparate(GL11.GL_BACK, glCtx.stencilState.getWriteMaskBack());
            BackendManager.RENDER_BACKEND.clearStencil(glCtx.stencilState.getClearValue());
            // The seven stencil calls above.
            attribBackendCalls += 7;
        }
        if ((restore & 0x100) != 0 && (changed & 0x100) != 0) {
            attribValueRestores++;
            BackendManager.RENDER_BACKEND.viewport(glCtx.viewportState.x, glCtx.viewportState.y,
                    glCtx.viewportState.width, glCtx.viewportState.height);
            BackendManager.RENDER_BACKEND.depthRange(glCtx.viewportState.depthRangeNear,
                    glCtx.viewportState.depthRangeFar);
            attribBackendCalls += 2;
        }
        if ((restore & 0x8000) != 0 && (changed & 0x8000) != 0) {
            attribValueRestores++;
            BackendManager.RENDER_BACKEND.scissor(glCtx.scissorState.x, glCtx.scissorState.y, glCtx.scissorState.width,
                    glCtx.scissorState.height);
            attribBackendCalls++;
        }
        if ((restore & 0x200) != 0 && (changed & 0x200) != 0) {
            attribValueRestores++;
            BackendManager.RENDER_BACKEND.lineWidth(J_L_Math.clamp(glCtx.lineState.getWidth(),
                    GLSMRasterizer.lineWidthMin, GLSMRasterizer.lineWidthMax));
            attribBackendCalls++;
        }
        if ((restore & 0x400) != 0 && (changed & 0x400) != 0) {
            attribValueRestores++;
            GLSMRasterizer.applyPointState(glCtx);
            attribBackendCalls++;
        }
        if ((restore & 0x10000) != 0 && (changed & 0x10000) != 0) {
            attribValueRestores++;
            GLSMRasterizer.applyHintState(glCtx);
            attribBackendCalls++;
        }
        if ((restore & 0x800) != 0 && (changed & 0x800) != 0) {
            attribValueRestores++;
            BackendManager.RENDER_BACKEND.polygonMode(GL11.GL_FRONT_AND_BACK, glCtx.polygonState.getFrontMode());
            applyPolygonOffset(glCtx);
            BackendManager.RENDER_BACKEND.cullFace(glCtx.polygonState.getCullFaceMode());
            BackendManager.RENDER_BACKEND.frontFace(glCtx.polygonState.getFrontFace());
            attribBackendCalls += 4;
        }
        // The texture group needs both bits; the active unit group only needs its restore bit
        // here, and its changed bit is checked below.
        final boolean textureBitSet = (restore & 0x1000) != 0 && (changed & 0x1000) != 0;
        final boolean activeUnitBitSet = (restore & 0x2000) != 0;
        if (textureBitSet || activeUnitBitSet) {
            boolean unitTouched = false;
            if (textureBitSet) {
                final long unitsChanged = glCtx.restoreUnitChangedMask;
                // Because of the clamp, any change recorded on bit 63 reissues every unit from 63
                // up to MAX_TEXTURE_UNITS - 1.
                for (int i = 0; i < GLStateManager.MAX_TEXTURE_UNITS; i++) {
                    if ((unitsChanged & 1L << Math.min(i, 63)) != 0L) {
                        final TextureBinding restored = glCtx.textures.getTextureUnitBindings(i);
                        final int restoredTarget = restored.getTarget() != 0 ? restored.getTarget() : GL11.GL_TEXTURE_2D;
                        BackendManager.RENDER_BACKEND.activeTexture(GL13.GL_TEXTURE0 + i);
                        BackendManager.RENDER_BACKEND.bindTexture(restoredTarget, restored.getBinding());
                        if (restoreBufferTexture(glCtx, i, restored.getBufferBinding())) {
                            BackendManager.RENDER_BACKEND.bindTexture(GL31.GL_TEXTURE_BUFFER, restored.getBufferBinding());
                            attribBackendCalls++;
                        }
                        attribValueRestores++;
                        attribBackendCalls += 2;
                        unitTouched = true;
                    }
                }
            }
            // Binding textures switched the active unit; select the tracked one again.
            if (unitTouched || activeUnitBitSet && (changed & 0x2000) != 0) {
                BackendManager.RENDER_BACKEND.activeTexture(GL13.GL_TEXTURE0 + glCtx.activeTextureUnit.getValue());
                attribValueRestores++;
                attribBackendCalls++;
            }
        }
    }

    /** Issues the restored groups and bumps the generations that changed inside the frame. */
    private static void applyRestoredState(final StateSet set, final boolean blendSnapshotted) {
        // Runs after attribDepth was decremented, so depth is the index the push saved generations
        // at.
        final GLContextState glCtx = GLStateManager.ctx();
        final int restore = set.restore;
        final int changed = glCtx.restoreChangedMask;
        issueRestoredBackendState(glCtx, restore);
        final int bump = set.bump;
        final int depth = glCtx.attribDepth;
        // A generation that moved inside the frame is bumped once more rather than reset, so
        // caches taken inside the frame miss: saved 10, current 13 becomes 14.
        if ((bump & 0x10) != 0 && glCtx.lightingGeneration != glCtx.savedLightingGen[depth]) {
            glCtx.lightingGeneration++;
        }
        // All three fragment checks compare against the one saved value, so bits 4 and 1 both set
        // with saved 5 and current 6 leave the generation at 8.
        if ((bump & 4) != 0 && glCtx.fragmentGeneration != glCtx.savedFragmentGen[depth]) {
            glCtx.fragmentGeneration++;
        }
        if ((bump & 1) != 0 && glCtx.fragmentGeneration != glCtx.savedFragmentGen[depth]) {
            glCtx.fragmentGeneration++;
        }
        if ((bump & 2) != 0 && glCtx.fragmentGeneration != glCtx.savedFragmentGen[depth]) {
            glCtx.fragmentGeneration++;
        }
        if ((bump & 0x20) != 0) {
            if (glCtx.mvGeneration != glCtx.savedMvGen[depth]) {
                glCtx.mvGeneration++;
            }
            if (glCtx.mvLinearGeneration != glCtx.savedMvLinearGen[depth]) {
                glCtx.mvLinearGeneration++;
            }
            if (glCtx.projGeneration != glCtx.savedProjGen[depth]) {
                glCtx.projGeneration++;
            }
            if (glCtx.texMatrixGeneration != glCtx.savedTexMatGen[depth]) {
                glCtx.texMatrixGeneration++;
            }
        }
        if ((bump & 8) != 0) {
            if (glCtx.colorGeneration != glCtx.savedColorGen[depth]) {
                glCtx.colorGeneration++;
                glCtx.dirtyColorAttrib = true;
            }
            if (glCtx.ffp.normalGeneration != glCtx.savedNormalGen[depth]) {
                glCtx.ffp.normalGeneration++;
                glCtx.dirtyNormalAttrib = true;
            }
            if (glCtx.ffp.texCoordGeneration != glCtx.savedTexCoordGen[depth]) {
                glCtx.ffp.texCoordGeneration++;
                glCtx.dirtyTexCoordAttrib = true;
            }
            // A change in restore group 0x40 bumps the fragment generation, but only when bump bit
            // 8 is also set.
            if ((restore & 0x40) != 0 && (changed & 0x40) != 0) {
                glCtx.fragmentGeneration++;
            }
        }
        // Posts the vanilla blend change only if the snapshot taken before the restore no longer
        // matches.
        GLSMBlend.postVanillaBlendChangeIfMoved(blendSnapshotted);
        // The program is rebound last through glUseProgram, using the value left in programStack
        // after its pop.
        if ((restore & 0x4000) != 0 && (changed & 0x4000) != 0) {
            GLSMPrograms.glUseProgram(glCtx.programStack.getValue());
            attribValueRestores++;
            attribBackendCalls++;
        }
    }

    /**
     * Pops one frame. In COMPILE mode the pop is only recorded; in COMPILE_AND_EXECUTE it is
     * recorded and also applied.
     */
    public static void glPopAttrib() {
        final DisplayListManager.RecordMode mode = DisplayListManager.getRecordMode();
        if (mode != DisplayListManager.RecordMode.NONE) {
            DisplayListManager.recordPopAttrib();
            if (mode == DisplayListManager.RecordMode.COMPILE) return;
        }
        // Underflow is reported once under this key and otherwise ignored, with the exit-capture
        // check still applied.
        if (GLStateManager.ctx().attribDepth == 0) {
            GLStateManager.rejectExitCapture();
            GLStateManager.warnOnce("popattrib-underflow", "glPopAttrib called with an empty attrib stack; ignoring");
            return;
        }
        // Closes the debug group opened by glPushAttrib.
        GLDebug.popGroup();
        // The finally block closes this group even if popState throws.
        GLDebug.pushGroup("popState");
        try {
            popState();
        } finally {
            GLDebug.popGroup();
        }
    }

    /**
     * True while popState or applyRetainedChanges is restoring state, so other code can tell
     * restores apart from caller writes.
     */
    public static boolean isPoppingAttributes() {
        return GLStateManager.ctx().poppingAttributes;
    }

    public static int getAttribDepth() {
        return GLStateManager.ctx().attribDepth;
    }
}
