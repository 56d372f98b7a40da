package com.pririto.angelica.client.font;

import java.util.Arrays;

/**
 * Free-list allocator for quad index ranges.
 *
 * <p>Allocations are carved from the first free run large enough. Released ranges are first retired with
 * the frame they were released in, and only returned to the free list once enough frames have passed;
 * returned ranges are merged with adjacent free runs.
 */
final class QuadRegionAllocator {

    /** Address-ordered, non-overlapping, coalesced free runs. */
    private int[] freeStart, freeLength;
    private int freeCount;

    /** Released ranges waiting until they may be reused. */
    private int[] retiredStart, retiredLength;
    private long[] retiredFrame;
    private int retiredCount;

    QuadRegionAllocator(int capacity) {
        freeStart = new int[16];
        freeLength = new int[16];
        retiredStart = new int[16];
        retiredLength = new int[16];
        retiredFrame = new long[16];
        reset(capacity);
    }

    /** Forgets all reservations and makes {@code [0, capacity)} available. */
    void reset(int capacity) {
        freeCount = 0;
        retiredCount = 0;
        if (capacity > 0) {
            freeStart[0] = 0;
            freeLength[0] = capacity;
            freeCount = 1;
        }
    }

    /**
     * Carves a run of {@code quads} quads out of the first free run large enough, or returns {@code -1}.
     */
    int allocate(int quads) {
        for (int i = 0; i < freeCount; i++) {
            final int len = freeLength[i];
            // First fit: the earliest run in address order that is long enough wins, even if a
            // later run fits exactly.
            if (len < quads) {
                continue;
            }
            final int start = freeStart[i];
            if (len == quads) {
                // An exact fit removes the run entirely, shifting later runs down so the list
                // stays address-ordered with no empty entries.
                System.arraycopy(freeStart, i + 1, freeStart, i, freeCount - i - 1);
                System.arraycopy(freeLength, i + 1, freeLength, i, freeCount - i - 1);
                freeCount--;
            } else {
                // Otherwise the run is trimmed from its front, so the allocation always starts
                // where the free run started.
                freeStart[i] = start + quads;
                freeLength[i] = len - quads;
            }
            return start;
        }
        // -1 means no single run is large enough, even when the total free space would be; runs
        // are never compacted.
        return -1;
    }

    /** Retires a region, reusable only once {@code frame - 3} {@code >=} its frame. */
    void retire(int start, int quads, long frame) {
        if (retiredCount == retiredStart.length) {
            // Doubles all three parallel arrays together so indices stay aligned; the initial
            // length is 16, so the doubled size is never zero.
            final int cap = retiredCount * 2;
            retiredStart = Arrays.copyOf(retiredStart, cap);
            retiredLength = Arrays.copyOf(retiredLength, cap);
            retiredFrame = Arrays.copyOf(retiredFrame, cap);
        }
        retiredStart[retiredCount] = start;
        retiredLength[retiredCount] = quads;
        retiredFrame[retiredCount] = frame;
        retiredCount++;
    }

    /** Frees every retired region whose frame is {@code <= frame - 3}. */
    void advance(long frame) {
        // A region retired in frame 10 is freed at advance(13) or later, three frames after it was
        // released.
        final long reusableUpTo = frame - 3;
        int kept = 0;
        for (int i = 0; i < retiredCount; i++) {
            if (retiredFrame[i] <= reusableUpTo) {
                free(retiredStart[i], retiredLength[i]);
            } else {
                // Kept entries are compacted in place and keep their order; freed ones return to
                // the free list.
                retiredStart[kept] = retiredStart[i];
                retiredLength[kept] = retiredLength[i];
                retiredFrame[kept] = retiredFrame[i];
                kept++;
            }
        }
        retiredCount = kept;
    }

    private void free(int start, int quads) {
        int at = 0;
        // Finds the first run starting at or after start; a linear scan, so the list keeps address
        // order.
        while (at < freeCount && freeStart[at] < start) {
            at++;
        }
        // Merging with both neighbours keeps runs coalesced; without it, adjacent free runs could
        // each be too short for an allocation that fits their union.
        final boolean joinsPrev = at > 0 && freeStart[at - 1] + freeLength[at - 1] == start;
        final boolean joinsNext = at < freeCount && start + quads == freeStart[at];
        if (joinsPrev && joinsNext) {
            // Both neighbours are joined into the previous run, and the next run is removed from
            // the list.
            freeLength[at - 1] += quads + freeLength[at];
            System.arraycopy(freeStart, at + 1, freeStart, at, freeCount - at - 1);
            System.arraycopy(freeLength, at + 1, freeLength, at, freeCount - at - 1);
            freeCount--;
        } else if (joinsPrev) {
            freeLength[at - 1] += quads;
        } else if (joinsNext) {
            freeStart[at] = start;
            freeLength[at] += quads;
        } else {
            if (freeCount == freeStart.length) {
                freeStart = Arrays.copyOf(freeStart, freeCount * 2);
                freeLength = Arrays.copyOf(freeLength, freeCount * 2);
            }
            System.arraycopy(freeStart, at, freeStart, at + 1, freeCount - at);
            System.arraycopy(freeLength, at, freeLength, at + 1, freeCount - at);
            freeStart[at] = start;
            freeLength[at] = quads;
            freeCount++;
        }
    }
}
