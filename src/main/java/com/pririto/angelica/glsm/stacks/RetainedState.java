package com.pririto.angelica.glsm.stacks;

/** State ids (and the program) retained from an attrib frame for a later re-apply. */
public final class RetainedState {
    public int[] ids = new int[16];
    public int count;
    public int program;
    public int programGen;

    public void ensureCapacity(int n) {
        if (ids.length < n) ids = new int[Math.max(n, ids.length * 2)];
    }
}
