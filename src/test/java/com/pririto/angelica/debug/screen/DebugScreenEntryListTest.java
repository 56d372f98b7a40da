/*
 * Checks DebugScreenEntryList against three text entries and one renderer entry that are
 * registered on a fresh DebugRegistry for each test instance. The tests cover how a stored status
 * turns into an entry being enabled with the overlay open or closed, and how statuses are saved to
 * and read from a JSON file. They also cover how profiles and session overrides change the
 * effective status, and how the toggle and change listeners are called. The list helper freezes
 * the registry before building a list, so the field initialisers register every entry first.
 */
package com.pririto.angelica.debug.screen;

import static com.pririto.angelica.api.debug.DebugScreenEntryStatus.ALWAYS_ON;
import static com.pririto.angelica.api.debug.DebugScreenEntryStatus.IN_OVERLAY;
import static com.pririto.angelica.api.debug.DebugScreenEntryStatus.NEVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pririto.angelica.api.debug.DebugEntryCategory;
import com.pririto.angelica.api.debug.DebugEntrySpec;
import com.pririto.angelica.api.debug.DebugScreenEntryStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugScreenEntryListTest {

    /**
     * JUnit creates a new test instance for each test method by default, so the registry, the
     * toggle log and the counter start fresh each time.
     */
    private final DebugRegistry registry = new DebugRegistry();
    private final List<String> toggles = new ArrayList<>();
    /**
     * fps defaults to Overlay, becomes Always on under the performance profile, and supports the
     * Always status.
     */
    private final DebugEntryDef fps = text("test:fps", IN_OVERLAY, ALWAYS_ON, true);
    /**
     * help does not support Always, so setting Always on it falls back to Overlay.
     */
    private final DebugEntryDef help = text("test:help", IN_OVERLAY, NEVER, false);
    /**
     * The renderer entry's toggle records each flip as id=state, which lets enabledRule check the
     * exact calls.
     */
    private final DebugEntryDef boxes = registry.registerEntry(new DebugEntrySpec("test:boxes", DebugEntryCategory.RENDERER)
        .defaults(NEVER, NEVER).toggle((h, on) -> toggles.add(h.id() + "=" + on)));
    private int notified;

    private DebugEntryDef text(String id, DebugScreenEntryStatus defaultStatus, DebugScreenEntryStatus performanceStatus, boolean always) {
        return registry.registerEntry(new DebugEntrySpec(id, DebugEntryCategory.SCREEN_TEXT).defaults(defaultStatus, performanceStatus)
            .supportsAlways(always).text(h -> null));
    }

    /**
     * The order matters: the registry is frozen before the list reads it, the file is set before
     * load reads it, and the listener counts each later notification.
     */
    private DebugScreenEntryList list(File file) {
        registry.freeze();
        final DebugScreenEntryList list = new DebugScreenEntryList(registry);
        list.setFile(file);
        list.setListener(() -> notified++);
        list.load();
        return list;
    }

    /** A status chosen on the options screen is in the JSON file and a new list reads it back. */
    @Test
    void statusesSurviveARestart(@TempDir File dir) throws Exception {
        final File file = new File(dir, "config/angelica-debug-profile.json");
        // Setting a status writes the file at once; the config directory did not exist in the
        // fresh temp folder, so the write also creates it.
        list(file).setStatus(boxes, ALWAYS_ON);
        assertTrue(Files.readString(file.toPath(), StandardCharsets.UTF_8).contains("\"test:boxes\": \"alwaysOn\""));

        // A second list over the same registry acts as a restart and takes its statuses only from
        // the file.
        final DebugScreenEntryList next = new DebugScreenEntryList(registry);
        next.setFile(file);
        next.load();
        assertEquals(ALWAYS_ON, next.getStatus(boxes));
        // fps was never changed, so it comes back with its default.
        assertEquals(IN_OVERLAY, next.getStatus(fps));
        // Always on enables the renderer even though this list never showed the overlay.
        assertTrue(boxes.isEnabled());
    }

    @Test
    void unreadableFileKeepsDefaults(@TempDir File dir) throws Exception {
        final File file = new File(dir, "p.json");
        // An unknown status word and an unknown id are skipped one at a time, while the valid help
        // entry is still applied.
        Files.writeString(file.toPath(), "{\"entries\":{\"test:fps\":\"sometimes\",\"other:x\":\"never\",\"test:help\":\"never\"}}");
        final DebugScreenEntryList list = list(file);
        assertEquals(IN_OVERLAY, list.getStatus(fps));
        assertEquals(NEVER, list.getStatus(help));
        // A file that is not JSON at all leaves every entry on its default, which puts help back
        // to Overlay.
        Files.writeString(file.toPath(), "not json");
        assertEquals(IN_OVERLAY, list(file).getStatus(help));
    }

    @Test
    void enabledRule(@TempDir File dir) {
        final DebugScreenEntryList list = list(new File(dir, "p.json"));
        // Entries set to Overlay stay off while the overlay is hidden.
        assertFalse(fps.isEnabled());
        assertFalse(list.anyTextEnabled());
        list.setOverlayVisible(true);
        assertTrue(fps.isEnabled() && help.isEnabled() && !fps.isAlwaysOn());
        // boxes is Never, so only the two text entries count, and enabledAt follows registration
        // order, which puts help second.
        assertEquals(2, list.enabledCount());
        assertEquals(help, list.enabledAt(1));

        // Always-on rows stay with F3 closed; an entry without Always support falls back to Overlay.
        list.setStatus(fps, ALWAYS_ON);
        list.setStatus(help, ALWAYS_ON);
        list.setOverlayVisible(false);
        assertTrue(fps.isEnabled() && fps.isAlwaysOn() && list.anyTextAlwaysOn());
        assertFalse(help.isEnabled());

        // Toggle listeners and the list listener hear each flip; a failure drops the entry on refresh.
        final int before = notified;
        list.setStatus(boxes, ALWAYS_ON);
        // The toggle is heard once, with true, as boxes turns on; the text entries have no toggle.
        assertEquals(List.of("test:boxes=true"), toggles);
        assertEquals(before + 1, notified);
        final long version = list.version();
        // After a failure is recorded, refresh drops the entry, clears the always-on text flag and
        // advances version.
        registry.fail(fps, new RuntimeException("test"));
        list.refresh();
        assertFalse(fps.isEnabled());
        assertFalse(list.anyTextAlwaysOn());
        assertTrue(list.version() > version);
    }

    @Test
    void profilesAndSessionOverrides(@TempDir File dir) {
        final DebugScreenEntryList list = list(new File(dir, "p.json"));
        // Right after load the list reports the DEFAULT profile; loading PERFORMANCE applies each
        // entry's performance status, so fps becomes Always on and DEFAULT no longer matches.
        assertTrue(list.isUsingProfile(DebugScreenProfile.DEFAULT));
        list.loadProfile(DebugScreenProfile.PERFORMANCE);
        assertTrue(list.isUsingProfile(DebugScreenProfile.PERFORMANCE));
        assertFalse(list.isUsingProfile(DebugScreenProfile.DEFAULT));
        assertEquals(ALWAYS_ON, list.getStatus(fps));
        assertTrue(fps.isEnabled());

        // A session override changes the effective status and the enabled state but leaves the
        // stored status alone, and clearing the overrides brings Always on back.
        list.overrideForSession(fps, NEVER);
        assertEquals(NEVER, list.effectiveStatus(fps));
        assertEquals(ALWAYS_ON, list.getStatus(fps));
        assertFalse(fps.isEnabled());
        list.clearSessionOverrides();
        assertTrue(fps.isEnabled());

        // Choosing a status on the screen replaces the session override.
        list.overrideForSession(help, ALWAYS_ON);
        list.setStatus(help, NEVER);
        assertEquals(NEVER, list.effectiveStatus(help));
    }
}
