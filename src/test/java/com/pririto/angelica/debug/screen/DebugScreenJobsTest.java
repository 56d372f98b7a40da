/*
 * Builds one game client for all tests: a GL context with the state manager, and a Minecraft with
 * a font renderer whose batcher counts captures and replays. It adds render helpers, loads and
 * initialises the mods through FML, sets a world and runs one tick. Each test sets static options,
 * ticks, draws the HUD and reads back what the overlay logs about itself through a temporary
 * appender, matching mode=, group and id= text. Because every test shares this client, tests that
 * change shared settings restore them in finally blocks.
 */
package com.pririto.angelica.debug.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pririto.angelica.api.debug.DebugScreenEntryStatus;
import com.pririto.angelica.client.font.BatchingFontRenderer;
import com.pririto.angelica.client.font.GlyphSettings;
import com.pririto.angelica.client.font.TextMesh;
import com.pririto.angelica.config.AngelicaConfig;
import com.pririto.angelica.config.CompatConfig;
import com.pririto.angelica.testutil.GLTestContext;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraftforge.client.GuiIngameForge;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The F3 jobs in the stand-in game with the mods loaded by FML, drawn into a real GL context. */
class DebugScreenJobsTest {

    @TempDir
    static File dir;
    private static GLTestContext gl;
    private static Minecraft mc;
    private static GuiIngameForge hud;
    /**
     * The batcher subclass below increments these counters, and textCapturedOnceThenReplayed
     * resets them.
     */
    private static int captures, replays;

    @BeforeAll
    static void start() {
        gl = GLTestContext.withStateManager();
        mc = new Minecraft(dir, 854, 480);
        // The batcher gets this renderer as both of its font sources, and angelica$getBatcher
        // hands out that batcher, so batched drawing reached through this renderer is counted; a
        // replay that returns false is not counted.
        mc.field_71466_p = new FontRenderer.Batched() {
            private final BatchingFontRenderer counting = new BatchingFontRenderer(this, this, 8.0F) {
                @Override
                public void beginCapture(TextMesh mesh) {
                    captures++;
                    super.beginCapture(mesh);
                }

                @Override
                public boolean replay(TextMesh mesh, GlyphSettings settings) {
                    final boolean replayed = super.replay(mesh, settings);
                    if (replayed) replays++;
                    return replayed;
                }
            };

            @Override
            public BatchingFontRenderer angelica$getBatcher() {
                return counting;
            }
        };
        mc.field_71438_f = new RenderGlobal(mc);
        mc.field_71460_t = new EntityRenderer(mc);
        // FML finds the @Mod classes in the class path's directories.
        final String classPath = System.getProperty("java.class.path");
        // Surefire's class path property lists the test output directories. It replaces
        // java.class.path only for the duration of loadMods and is put back straight after.
        System.setProperty("java.class.path", System.getProperty("surefire.test.class.path", classPath));
        Loader.instance().loadMods(dir);
        System.setProperty("java.class.path", classPath);
        // Mods are initialised after loading and before the world is set; one tick then runs
        // before the first frame.
        Loader.instance().initializeMods();
        mc.loadWorld(new WorldClient());
        hud = new GuiIngameForge(mc);
        tick();
    }

    @AfterAll
    static void stop() {
        gl.close();
    }

    private static void tick() {
        // A pre-tick followed by a post-tick makes one client tick, and each test calls this after
        // changing options and before drawing a frame.
        FMLCommonHandler.instance().onPreClientTick();
        FMLCommonHandler.instance().onPostClientTick();
    }

    /** Draws the HUD and returns the overlay's own account of what it shows. */
    private static List<String> frame() {
        // The HUD is drawn first so that the overlay's description reflects this frame.
        hud.func_73830_a(0.0F, false, 0, 0);
        final List<String> lines = new ArrayList<>();
        // A temporary appender on the test.f3 logger turns the overlay's description into a list
        // of strings; setting the level to INFO keeps those messages from being filtered out.
        final Logger logger = (Logger) LogManager.getLogger("test.f3");
        final AbstractAppender appender = new AbstractAppender("f3", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);
        // The argument 1 appears in the output as shot=1.
        DebugScreenOverlay.INSTANCE.describe(logger, 1);
        // Removing the appender keeps later frames from adding lines to a list that has already
        // been returned.
        logger.removeAppender(appender);
        return lines;
    }

    private static boolean has(List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    /** F3 shows the built-in panels, the example mod's API panel and its Forge line placed by a rule. */
    @Test
    void groupedOverlay() {
        // This rule sends the example mod's Debug Example: line into debugexample:stats under the
        // name Ticks, which the last assertion checks.
        CompatConfig.debugLineRules = new String[] {"left|Debug Example: |debugexample:stats|Ticks"};
        // alwaysOnRows sets this option to false to close F3, so true opens the overlay.
        mc.field_71474_y.field_74330_P = true;
        tick();
        final List<String> lines = frame();
        assertTrue(has(lines, "mode=OVERLAY"), lines::toString);
        // Each built-in panel must report a group line for shot 1.
        for (String group : new String[] {"priority_left", "rendering", "position", "shaders", "help", "memory", "system_specs", "forge", "angelica"}) {
            assertTrue(has(lines, "group shot=1 id=angelica:" + group), group);
        }
        assertTrue(has(lines, "id=angelica:position text=XYZ: "), lines::toString);
        assertTrue(has(lines, "id=angelica:memory text=Used: "), lines::toString);
        assertTrue(has(lines, "id=angelica:help text=F3 + F6: Debug screen options"), lines::toString);
        assertTrue(has(lines, "id=debugexample:stats text=Pigs within 16: "), lines::toString);
        assertTrue(has(lines, "id=debugexample:stats text=Ticks: "), lines::toString);
    }

    /** With the modern layout off, the rows join the vanilla F3 lists. */
    @Test
    void flatMode() {
        // All tests share this static setting, so it is reset in finally even when an assertion
        // fails.
        AngelicaConfig.modernizeF3Screen = false;
        try {
            mc.field_71474_y.field_74330_P = true;
            tick();
            final List<String> lines = frame();
            assertTrue(has(lines, "mode=FLAT"), lines::toString);
            // In flat mode a row from the right column is reported under flat_right instead of its
            // group id.
            assertTrue(has(lines, "id=flat_right text=Dynamic Lights: "), lines::toString);
        } finally {
            AngelicaConfig.modernizeF3Screen = true;
        }
    }

    /** An always-on row is drawn with F3 closed, alone. */
    @Test
    void alwaysOnRows() {
        // Only FPS is set to Always on, so with the overlay closed exactly one group,
        // priority_left, is drawn.
        DebugScreen.ENTRIES.setStatus(DebugScreenEntries.FPS, DebugScreenEntryStatus.ALWAYS_ON);
        try {
            mc.field_71474_y.field_74330_P = false;
            tick();
            final List<String> lines = frame();
            assertTrue(has(lines, "mode=ALWAYS_ON groups=1"), lines::toString);
            assertTrue(has(lines, "group shot=1 id=angelica:priority_left"), lines::toString);
        } finally {
            // Set back to Overlay so the other tests do not see Always on.
            DebugScreen.ENTRIES.setStatus(DebugScreenEntries.FPS, DebugScreenEntryStatus.IN_OVERLAY);
        }
    }

    /** The overlay's text is captured once and replayed while nothing changed. */
    @Test
    void textCapturedOnceThenReplayed() {
        mc.field_71474_y.field_74330_P = true;
        tick();
        // The first frame may capture text; only the second frame, drawn with nothing changed, is
        // counted.
        frame();
        captures = 0;
        replays = 0;
        frame();
        assertEquals(0, captures);
        // More than three replays means several of the overlay's text meshes were reused instead
        // of captured again.
        assertTrue(replays > 3, "replays " + replays);
    }
}
