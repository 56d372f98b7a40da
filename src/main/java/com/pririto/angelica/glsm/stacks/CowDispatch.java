package com.pririto.angelica.glsm.stacks;

/** Slot operations of the attrib-stack pop, by stack kind (1 boolean, 2 integer, 4 compound). */
public final class CowDispatch {
    private CowDispatch() {}

    /** Whether the value differs from the one saved by the innermost claim. */
    public static boolean topSlotChanged(byte kind, CowStateStack<?> cow) {
        final int slot = cow.cowDepths().top();
        return slot >= 0 && cow.slotChanged(slot);
    }

    public static void restoreSlot(byte kind, CowStateStack<?> cow, int slot) {
        cow.restoreSlot(slot);
    }

    public static boolean slotChanged(byte kind, CowStateStack<?> cow, int slot) {
        return cow.slotChanged(slot);
    }
}
