/*
 * Launches a second JVM on the test class path through LaunchWrapper with the Angelica tweaker and
 * a temporary game directory, collects its merged output and checks the exit status and the order
 * of the lifecycle log lines.
 */
package com.pririto.angelica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pririto.angelica.loading.AngelicaClientTweaker;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the game as the README does, through LaunchWrapper and the mod's tweaker, for a few ticks. */
class StartTest {
    @Test
    void modLoadsThroughTweakerAndLifecycle(@TempDir Path dir) throws Exception {
        // Surefire keeps the test class path in its own property; outside Surefire the JVM's own
        // class path is used instead.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dgame.quitAfterTicks=20", "-cp", cp, "net.minecraft.launchwrapper.Launch",
            "--tweakClass", AngelicaClientTweaker.class.getName(), "--gameDir", dir.toString())
            .redirectErrorStream(true).start();
        // Reading to end of stream before waiting keeps the child from blocking on a full output
        // pipe, and the text is passed to every assertion so a failure shows the whole log.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(0, p.exitValue(), out);
        int pre = out.indexOf("Angelica - Pre-initialization"), init = out.indexOf("Angelica - Initialization");
        int post = out.indexOf("Angelica - Post-initialization");
        // indexOf gives -1 for a missing line, so each comparison also fails when a message is
        // absent: with no pre-initialization line, pre is -1 and cannot exceed the constructor
        // line's index.
        assertTrue(pre > out.indexOf("Constructed mod angelica") && init > pre && post > init, out);
        assertTrue(out.contains("Constructed mod debugexample") && out.indexOf("Stopping!") > post, out);
    }
}
