package com.pririto.angelica.glsm.hooks;

/**
 * Guard between batched drawing and GL state changes: {@link #beforeChange()} flushes the pending
 * batch (the {@link #flush} a batcher installs) unless the guard is suspended.
 */
public final class BatchStateGuard {
    /** Flushes the batch a batcher holds; null when nothing batches. */
    public static Runnable flush;
    private static int suspended;

    private BatchStateGuard() {}

    public static void suspend() {
        suspended++;
    }

    public static void resume() {
        if (suspended == 0) throw new IllegalStateException("BatchStateGuard resume without suspend");
        suspended--;
    }

    public static boolean isSuspended() {
        return suspended > 0;
    }

    public static void beforeChange() {
        final Runnable f = flush;
        if (f != null && suspended == 0) f.run();
    }
}
