// Stand-in for the game's EffectRenderer (particles; the stand-in world spawns none).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class EffectRenderer {
    private final List<Object> particles = new ArrayList<>();

    /** getStatistics: the particle count */
    public String func_78869_b() {
        return String.valueOf(particles.size());
    }
}
