/*
 * Runs the game in a child JVM with the flyby's system properties set. It then reads the merged
 * log for the debug overlay summary, one logged debug line and the heap count after the last
 * visit. It also checks that overrides are restored before the heap check passes.
 */
package com.pririto.angelica.debug.flyby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pririto.angelica.loading.AngelicaClientTweaker;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlybyDriverTest {

    /** Started by its properties, the flyby applies its overrides, logs the overlay, checks the heap and restores. */
    @Test
    void flybyRun(@TempDir Path dir) throws Exception {
        final String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The three visits, the debug HUD and the chunk-borders entry forced to alwaysOn are the
        // inputs that the later assertions read back from the log.
        final Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dangelica.flyby.visits=3", "-Dangelica.flyby.debugHud=true",
            "-Dangelica.flyby.debugEntries=minecraft:chunk_borders=alwaysOn", "-Dgame.quitAfterTicks=200", "-cp", cp,
            "net.minecraft.launchwrapper.Launch", "--tweakClass", AngelicaClientTweaker.class.getName(), "--gameDir", dir.toString())
            .redirectErrorStream(true).start();
        final String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), out);
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("Flyby debug overlay shot=3 mode=OVERLAY groups="), out);
        // The chunk-borders renderer listed here is the one enabled through the debugEntries
        // property.
        assertTrue(out.contains("renderers=minecraft:3d_crosshair,minecraft:chunk_borders"), out);
        assertTrue(out.contains("Flyby debug line shot=1 id=angelica:position text=XYZ: "), out);
        // On the third visit, the count expected for the named class is zero.
        assertTrue(out.contains("Flyby heap visit 3: AngelicaRenderSectionManager=0"), out);
        final int restored = out.indexOf("Flyby: overrides restored, debug HUD false");
        // restored > 0 fails when the restore line is missing; it must also come before the PASS
        // line, and a missing PASS line gives -1, which fails the second comparison too.
        assertTrue(restored > 0 && restored < out.indexOf("Flyby heap check: PASS"), out);
    }
}
