package com.pririto.angelica.glsm.stacks;

/**
 * A piece of tracked state with a dense id. Its value packs into a few doubles, so the
 * copy-on-write slots of {@link CowDepths} can save and restore it at any attrib depth.
 */
public interface CowStateStack<T> {
    CowDepths cowDepths();

    /** Writes the value into {@code out}. */
    void save(double[] out);

    /** Sets the value from {@code in} (tracked state only unless the stack says otherwise). */
    void load(double[] in);

    default int stackId() {
        return cowDepths().id;
    }

    /** Called before every change: saves the value once per open attrib frame. */
    default void beforeModify() {
        cowDepths().modify(this);
    }

    default void captureSlot(int slot) {
        save(cowDepths().slot(slot));
    }

    default void restoreSlot(int slot) {
        load(cowDepths().slot(slot));
    }

    default boolean slotChanged(int slot) {
        return cowDepths().changed(this, slot);
    }
}
