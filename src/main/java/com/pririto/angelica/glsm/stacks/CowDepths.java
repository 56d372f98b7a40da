package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;
import com.pririto.angelica.glsm.GLSMAttribStack;

import java.util.Arrays;

/**
 * Claims of one state id on the open attrib frames: the frame depth (1-based) of each claim and
 * the slot its saved value lives in. Slots 0..31 serve claims, slot 32 the retained state.
 */
public final class CowDepths {
    public final int id;
    private final GLContextState ctx;
    private final double[][] slots = new double[34][];
    private final int size;
    private final int[] depths = new int[32], claimSlots = new int[32];
    private int count, used;

    /** Registers {@code owner} with the context under the next id. */
    public CowDepths(GLContextState ctx, CowStateStack<?> owner, int size, int attribGroups, int restoreBit, int unit) {
        this.ctx = ctx;
        this.size = size;
        this.id = ctx.register(owner, this, attribGroups, restoreBit, unit);
    }

    double[] slot(int slot) {
        double[] s = slots[slot];
        return s != null ? s : (slots[slot] = new double[size]);
    }

    boolean changed(CowStateStack<?> owner, int slot) {
        double[] now = slot(33);
        owner.save(now);
        return !Arrays.equals(now, slot(slot));
    }

    void modify(CowStateStack<?> owner) {
        final int depth = ctx.attribDepth;
        if (depth == 0 || claimedAt(depth)) return;
        final int slot = Integer.numberOfTrailingZeros(~used);
        used |= 1 << slot;
        depths[count] = depth;
        claimSlots[count++] = slot;
        owner.save(slot(slot));
        GLSMAttribStack.registerModifiedState(ctx, id);
    }

    public boolean claimedAt(int depth) {
        return count > 0 && depths[count - 1] == depth;
    }

    /** Slot of the innermost claim, or -1. */
    public int top() {
        return count > 0 ? claimSlots[count - 1] : -1;
    }

    /** Drops the innermost claim and returns its slot (still holding the saved value), or -1. */
    public int pop() {
        if (count == 0) return -1;
        final int slot = claimSlots[--count];
        used &= ~(1 << slot);
        return slot;
    }

    /**
     * The frame at {@code depth} closes without restoring this id: its claim moves to the
     * enclosing frame when that frame has none (returns the slot), else it is dropped (-1).
     */
    public int discard(int depth) {
        if (!claimedAt(depth)) return -1;
        if (depth > 1 && !(count > 1 && depths[count - 2] == depth - 1)) {
            depths[count - 1] = depth - 1;
            return claimSlots[count - 1];
        }
        pop();
        return -1;
    }
}
