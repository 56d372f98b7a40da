package com.pririto.angelica.debug.screen.renderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DebugRendererRulesTest {
    @Test
    void cubeWalkerVisitsEachCellOfTheClippedCubeOnceAndStopsWhenTold() {
        Set<List<Integer>> seen = new HashSet<>();
        CubeWalker.walk(5, 1, -3, 2, (x, y, z) -> {
            assertTrue(y >= 0 && Math.abs(x - 5) <= 2 && y <= 3 && Math.abs(z + 3) <= 2);
            assertTrue(seen.add(List.of(x, y, z)), "visited twice");
            return true;
        });
        assertEquals(5 * 4 * 5, seen.size());
        // A centre above the world still reaches the top layer at larger radii; false stops the walk.
        int[] visits = {0};
        CubeWalker.walk(0, 300, 0, 50, (x, y, z) -> {
            assertEquals(255, y);
            return ++visits[0] < 7;
        });
        assertEquals(7, visits[0]);
    }

    @Test
    void worldChangesDirtyTheSlotsWhoseWatchedBoxTheyReach() {
        DebugWorldChanges changes = new DebugWorldChanges(3);
        changes.watch(0, 0, 0, 0, 15, 255, 15);
        changes.watch(0, 20, 0, 20, 25, 10, 25);
        changes.watch(1, 5, 5, 5, 4, 6, 6); // inverted: stays empty
        changes.func_147588_b(22, 5, 3); // inside the union of slot 0's boxes
        assertTrue(changes.isDirty(0));
        assertFalse(changes.isDirty(1));
        changes.clearBox(0);
        changes.watch(2, 10, 10, 10, 12, 12, 12);
        changes.func_147585_a(14, 14, 14, 12, 12, 12); // corners in either order; touching the edge counts
        changes.func_147586_a(30, 5, 5);
        assertFalse(changes.isDirty(0));
        assertTrue(changes.isDirty(2));
    }
}
