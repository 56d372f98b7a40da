package com.pririto.angelica.debug.screen.renderers;

import java.util.Arrays;

/**
 * The number labels of one mesh, stored flat: {@code pos} holds {@code x,y,z} triples, {@code value} the number shown
 * and {@code color} the packed ARGB colour of each label.
 */
final class DebugLabels {

    /**
     * Arrays start empty, growing first to 64 labels and then doubling.
     */
    private static final int INITIAL = 64;
    private static final float[] NO_FLOATS = new float[0];
    private static final int[] NO_INTS = new int[0];

    float[] pos = NO_FLOATS;
    int[] value = NO_INTS;
    int[] color = NO_INTS;
    int count;

    void add(float x, float y, float z, int v, int argb) {
        int n = this.count;
        if (n == this.value.length) {
            // pos grows by three floats per label so it stays in step with value and color.
            final int grown = Math.max(INITIAL, n * 2);
            this.pos = Arrays.copyOf(this.pos, grown * 3);
            this.value = Arrays.copyOf(this.value, grown);
            this.color = Arrays.copyOf(this.color, grown);
        }
        this.pos[n * 3] = x;
        this.pos[n * 3 + 1] = y;
        this.pos[n * 3 + 2] = z;
        this.value[n] = v;
        this.color[n] = argb;
        this.count = n + 1;
    }

    /** Replaces the content with a copy of {@code from}, reusing the arrays once the destination is large enough. */
    void copyFrom(DebugLabels from) {
        int n = from.count;
        // Capacity is judged by value.length; a larger source gets arrays sized to its full
        // capacity.
        if (n > this.value.length) {
            this.pos = new float[from.pos.length];
            this.value = new int[from.value.length];
            this.color = new int[from.color.length];
        }
        System.arraycopy(from.pos, 0, this.pos, 0, n * 3);
        System.arraycopy(from.value, 0, this.value, 0, n);
        System.arraycopy(from.color, 0, this.color, 0, n);
        this.count = n;
    }

    void free() {
        this.pos = NO_FLOATS;
        this.value = NO_INTS;
        this.color = NO_INTS;
        this.count = 0;
    }
}
