/*
 * Shows JVM version and vendor, CPU core count, display size, GPU renderer and OpenGL version in
 * the system-specs debug group. All but the display size are read once, on the first display call,
 * and cached in fields. The two Display values are read from the client on every call, so they are
 * not cached.
 */
package com.pririto.angelica.debug.screen.entries;

import com.pririto.angelica.api.debug.DebugContext;
import com.pririto.angelica.api.debug.DebugScreenDisplayer;
import com.pririto.angelica.api.debug.DebugScreenEntry;
import com.pririto.angelica.debug.screen.DebugGroup;
import com.pririto.angelica.glsm.GLSMQueries;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

/**
 * Static platform markers: JVM, core count, display size, GPU and OpenGL driver strings. String/count facts,
 * not samplers — resolved once on first render.
 */
public final class SystemSpecsEntry implements DebugScreenEntry {

    private static final String UNKNOWN = "Unknown";

    private final Minecraft mc = Minecraft.func_71410_x();
    private boolean resolved;
    private String java;
    private int cores;
    private String gpu;
    private String openGl;

    @Override
    public void display(DebugScreenDisplayer displayer, DebugContext context) {
        // The cached fields stay unset until this first call fills them, then every later call
        // reuses them.
        if (!this.resolved) this.resolve();
        displayer.fact(DebugGroup.SYSTEM_SPECS, "Java").value(this.java);
        // Renders the core count with an 'x' suffix, for example 8 cores shows as "8x".
        displayer.fact(DebugGroup.SYSTEM_SPECS, "CPU").value(this.cores).text('x');
        displayer.fact(DebugGroup.SYSTEM_SPECS, "Display").value(this.mc.field_71443_c).text('x').value(this.mc.field_71440_d);
        displayer.fact(DebugGroup.SYSTEM_SPECS, "GPU").value(this.gpu);
        displayer.fact(DebugGroup.SYSTEM_SPECS, "OpenGL").value(this.openGl);
    }

    private void resolve() {
        this.resolved = true;
        // Produces "version (vendor)", with either part falling back to Unknown when its property
        // is absent.
        this.java = System.getProperty("java.version", UNKNOWN) + " (" + System.getProperty("java.vendor", UNKNOWN) + ")";
        this.cores = Runtime.getRuntime().availableProcessors();
        this.gpu = orUnknown(GLSMQueries.glGetString(GL11.GL_RENDERER));
        this.openGl = orUnknown(GLSMQueries.glGetString(GL11.GL_VERSION));
    }

    /**
     * Turns a null GL string into Unknown so the GPU and OpenGL facts always get a non-null value.
     */
    private static String orUnknown(String value) {
        return value == null ? UNKNOWN : value;
    }
}
