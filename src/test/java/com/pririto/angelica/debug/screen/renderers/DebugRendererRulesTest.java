/*
 * Unit checks on helpers behind the world debug renderers: CubeWalker's cell walk, the per-slot
 * watched boxes in DebugWorldChanges, and the rebuild timing and slot key arithmetic in
 * DebugRenderSlots. They also check DebugMeshData hashing and label storage, and DebugLabelBatch's
 * visibility and digit layout. None of these tests opens a GL context or builds a world.
 */
package com.pririto.angelica.debug.screen.renderers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DebugRendererRulesTest {
    @Test
    void cubeWalkerVisitsEachCellOfTheClippedCubeOnceAndStopsWhenTold() {
        Set<List<Integer>> seen = new HashSet<>();
        // With centre (5, 1, -3) and radius 2, x 3..7 and z -5..-1 are full while y -1..3 is
        // clipped to 0..3, giving 5 * 4 * 5 = 100 distinct cells.
        CubeWalker.walk(5, 1, -3, 2, (x, y, z) -> {
            assertTrue(y >= 0 && Math.abs(x - 5) <= 2 && y <= 3 && Math.abs(z + 3) <= 2);
            assertTrue(seen.add(List.of(x, y, z)), "visited twice");
            return true;
        });
        assertEquals(5 * 4 * 5, seen.size());
        // A centre above the world still reaches the top layer at larger radii; false stops the walk.
        int[] visits = {0};
        // From y 300 with radius 50 the cube spans 250..350, clipped to a top of 255; the first
        // seven cells all lie on that layer, and returning false on the seventh ends the walk.
        CubeWalker.walk(0, 300, 0, 50, (x, y, z) -> {
            assertEquals(255, y);
            return ++visits[0] < 7;
        });
        assertEquals(7, visits[0]);
    }

    @Test
    void worldChangesDirtyTheSlotsWhoseWatchedBoxTheyReach() {
        DebugWorldChanges changes = new DebugWorldChanges(3);
        // Slot 0 watches two boxes given as min then max corners, (0,0,0)-(15,255,15) and
        // (20,0,20)-(25,10,25).
        changes.watch(0, 0, 0, 0, 15, 255, 15);
        changes.watch(0, 20, 0, 20, 25, 10, 25);
        changes.watch(1, 5, 5, 5, 4, 6, 6); // inverted: stays empty
        // (22, 5, 3) lies in neither box alone, since x is past 15 and z is below 20, yet slot 0
        // becomes dirty, so a slot keeps one box enclosing everything it was asked to watch.
        changes.func_147588_b(22, 5, 3); // inside the union of slot 0's boxes
        assertTrue(changes.isDirty(0));
        assertFalse(changes.isDirty(1));
        // After clearBox, slot 0 watches nothing, so the later changes leave it clean.
        changes.clearBox(0);
        changes.watch(2, 10, 10, 10, 12, 12, 12);
        changes.func_147585_a(14, 14, 14, 12, 12, 12); // corners in either order; touching the edge counts
        // (30, 5, 5) is outside slot 2's box and slot 0 has been cleared, so this call dirties
        // neither.
        changes.func_147586_a(30, 5, 5);
        assertFalse(changes.isDirty(0));
        assertTrue(changes.isDirty(2));
    }

    @Test
    void rebuildPolicyThrottlesThenRebuildsOnMoveDirtOrIdleFallback() {
        // By position the arguments are the elapsed time, the throttle, the idle fallback (-1 for
        // none) and two change flags. 50 is under the throttle of 100, so the call is not due even
        // with both flags set, while 100 reaches it exactly. With neither flag, -1 never falls
        // back, but 2000 against a fallback of 2000 is due.
        assertFalse(DebugRenderSlots.isDue(50, 100, 0, true, true)); // the throttle wins over a change
        assertTrue(DebugRenderSlots.isDue(100, 100, -1, true, false));
        assertFalse(DebugRenderSlots.isDue(5000, 100, -1, false, false)); // no idle fallback
        assertTrue(DebugRenderSlots.isDue(2000, 100, 2000, false, false));
        // Keys and anchors round toward negative infinity, so -1 lies in key -1, whose anchor is
        // -16; at chunk granularity the vertical key and anchor are 0 for heights 200 and 77.
        assertEquals(-1, DebugRenderSlots.key(DebugWorldRenderer.Granularity.SECTION, -1));
        assertEquals(0, DebugRenderSlots.keyY(DebugWorldRenderer.Granularity.CHUNK, 200));
        assertEquals(-16, DebugRenderSlots.anchor(-1));
        assertEquals(0, DebugRenderSlots.anchorY(DebugWorldRenderer.Granularity.CHUNK, 77));
    }

    @Test
    void meshHashFollowsContentWidthAndAnchor() {
        DebugMeshData a = new DebugMeshData(), b = new DebugMeshData();
        a.begin(16, 0, 16);
        b.begin(16, 0, 16);
        a.line(DebugMeshData.LineWidth.THIN, 17, 1, 17, 18, 2, 18, 0xFFFFFFFF);
        b.line(DebugMeshData.LineWidth.THIN, 17, 1, 17, 18, 2, 18, 0xFFFFFFFF);
        // Equal content, width and anchor give equal hashes, while changing the line width or
        // moving the anchor x from 16 to 32 changes the hash.
        assertEquals(a.hash(), b.hash());
        b.begin(16, 0, 16);
        b.line(DebugMeshData.LineWidth.THICK, 17, 1, 17, 18, 2, 18, 0xFFFFFFFF);
        assertNotEquals(a.hash(), b.hash());
        b.begin(32, 0, 16);
        b.line(DebugMeshData.LineWidth.THIN, 17, 1, 17, 18, 2, 18, 0xFFFFFFFF);
        assertNotEquals(a.hash(), b.hash());
        // A label value of 150 is stored as 99.
        b.label(0, 0, 0, 150, 0);
        assertEquals(99, b.labels.value[0]);
    }

    @Test
    void labelsAreCulledBehindTheEyeWhenTinyOrOffScreen() {
        // 90 degree field of view: m00 = m11 = 1, a 1080-pixel viewport, a label 0.18 high.
        assertTrue(DebugLabelBatch.isVisible(0, 0, -10, 0.1F, 0.18F, 1, 1, 1080));
        assertFalse(DebugLabelBatch.isVisible(0, 0, 1, 0.1F, 0.18F, 1, 1, 1080));
        assertFalse(DebugLabelBatch.isVisible(0, 0, -50, 0.1F, 0.18F, 1, 1, 1080)); // under 4 pixels
        assertFalse(DebugLabelBatch.isVisible(20, 0, -10, 0.1F, 0.18F, 1, 1, 1080));
        // digitAt(47, 0) gives the leading digit, 4; with every digit 6 wide the number is 12
        // wide, so when centred its first digit starts 6 left of centre.
        assertEquals(4, DebugLabelBatch.digitAt(47, 0));
        assertEquals(-6, DebugLabelBatch.digitLeft(47, 0, new float[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}));
    }
}
