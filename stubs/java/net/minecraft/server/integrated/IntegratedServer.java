// Stand-in for the game's integrated server: its ticks are counted with the client's (single player).
package net.minecraft.server.integrated;

public class IntegratedServer {
    /** tickTimeArray: the last 100 tick lengths in nanoseconds */
    public final long[] field_71311_j = new long[100];
    private int ticks;

    /** Records one server tick's length (the stand-in's server ticks in step with the client). */
    public void recordTick(long nanos) {
        field_71311_j[ticks++ % 100] = nanos;
    }
}
