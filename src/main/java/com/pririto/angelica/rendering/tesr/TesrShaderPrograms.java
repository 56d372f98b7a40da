package com.pririto.angelica.rendering.tesr;

import com.pririto.angelica.api.tesr.TesrMaterial;
import com.pririto.angelica.api.tesr.TesrShader;
import com.pririto.angelica.api.tesr.TesrShaderUniforms;
import com.pririto.angelica.glsm.GLSMPrograms;
import com.pririto.angelica.glsm.GLSMTextures;
import com.pririto.angelica.glsm.GLStateManager;
import com.pririto.angelica.mixins.interfaces.EntityRendererAccessor;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.coderbot.iris.Iris;
import net.coderbot.iris.pipeline.DeferredWorldRenderingPipeline;
import net.coderbot.iris.pipeline.WorldRenderingPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.util.ResourceLocation;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * Lazy compilation and caching of the programs behind {@link TesrShader}s.
 *
 * <p>Each shader has a BAKED and an INSTANCED variant, linked on first use
 * through {@link GLSMPrograms} / {@link GLSMTextures}. A variant that fails to
 * read, compile or link is disabled until the next resource reload; callers
 * then fall back to the vanilla path.</p>
 */
public final class TesrShaderPrograms {

    private static final Logger LOG = LogManager.getLogger("AngelicaTesrShaders");

    /** Variant linkage states. */
    private static final int UNKNOWN = 0;
    private static final int READY = 1;
    private static final int FAILED = 2;

    /**
     * Per-shader cache, keyed by the shader instance (addons should hold a
     * stable shader constant; a fresh instance gets a fresh entry and is
     * compiled again).
     */
    private static final Reference2ObjectOpenHashMap<TesrShader, Entry> ENTRIES = new Reference2ObjectOpenHashMap<>();

    /** Diagnostics: successful binds per variant. */
    public static long bakedBinds;
    public static long instancedBinds;
    /** Diagnostics: binds that found no usable variant, and variant failures. */
    public static long fallbacks;
    public static long linkFailures;

    private TesrShaderPrograms() {}

    /**
     * True when Iris is enabled with a deferred pipeline that overrides
     * shaders.
     */
    public static boolean packActive() {
        if (Iris.enabled) {
            final WorldRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
            if (pipeline instanceof DeferredWorldRenderingPipeline drp) {
                return drp.shouldOverrideShaders();
            }
        }
        return false;
    }

    /** One shader's cached state: both variants plus the bind bookkeeping. */
    public static final class Entry {

        final TesrShader shader;
        final Variant baked = new Variant(false);
        final Variant instanced = new Variant(true);

        /** State saved on the first bind and restored by {@link #release}. */
        private boolean programBound;
        private int savedProgram;
        private boolean wantsLightmap;
        private boolean lightmapBound;
        private int savedLightmapBinding;

        Entry(final TesrShader shader) {
            this.shader = shader;
        }
    }

    static final class Variant {

        final boolean instanced;
        final String label;
        int state;
        int program;

        Variant(final boolean instanced) {
            this.instanced = instanced;
            this.label = instanced ? "instanced" : "baked";
        }
    }

    /**
     * Entries are never removed, so each distinct shader instance keeps its entry and programs for
     * the rest of the session.
     */
    public static Entry entry(final TesrShader shader) {
        Entry e = ENTRIES.get(shader);
        if (e == null) {
            e = new Entry(shader);
            ENTRIES.put(shader, e);
        }
        return e;
    }

    /** Entry for a material's shader, or null when no shader is present. */
    static Entry entryFor(final TesrMaterial material) {
        final TesrShader shader = material.shader();
        return shader == null ? null : entry(shader);
    }

    /**
     * Bind the BAKED variant, and the client lightmap on unit 1 when
     * {@code lightmap} is set.
     *
     * @return true when the shader variant is bound
     */
    public static boolean bindBaked(final Entry entry, final boolean lightmap) {
        // The flag is stored on the entry before use() runs, because use() reads it there;
        // bindInstanced never sets it, so it keeps whatever the last bindBaked call left.
        entry.wantsLightmap = lightmap;
        if (!use(entry, entry.baked)) {
            return false;
        }
        bakedBinds++;
        return true;
    }

    /**
     * Bind the INSTANCED variant; returns false when the variant is unusable
     * or could not be linked.
     */
    static boolean bindInstanced(final Entry entry) {
        if (!use(entry, entry.instanced)) {
            return false;
        }
        instancedBinds++;
        return true;
    }

    /**
     * Restore what {@link #bindBaked}/{@link #bindInstanced} changed: the
     * lightmap unit binding and the previously active program.
     */
    public static void release(final Entry entry) {
        // Each flag is cleared before its state is restored, so a second release() without a bind
        // in between does nothing.
        if (entry.lightmapBound) {
            entry.lightmapBound = false;
            bindLightmapUnit(entry.savedLightmapBinding);
        }
        if (entry.programBound) {
            entry.programBound = false;
            GLSMPrograms.glUseProgram(entry.savedProgram);
        }
    }

    /** True when the instanced variant is linked. */
    static boolean instancedAvailable(final Entry entry) {
        return entry.instanced.state == READY;
    }

    /**
     * Drop every compiled program so the next use recompiles from the
     * resource manager's current source text.
     */
    static void invalidateAll() {
        // Entries themselves are kept; only their programs are dropped, so state saved by a bind
        // is not affected.
        for (final Entry entry : ENTRIES.values()) {
            reset(entry.baked);
            reset(entry.instanced);
        }
    }

    private static void reset(final Variant variant) {
        if (variant.program != 0) {
            GLSMPrograms.glDeleteProgram(variant.program);
        }
        variant.program = 0;
        variant.state = UNKNOWN;
    }

    /** Link if needed, activate the variant program and bind the lightmap when wanted. */
    private static boolean use(final Entry entry, final Variant variant) {
        ensureLinked(entry);
        // A FAILED or still UNKNOWN variant leaves the GL state untouched and returns false, so
        // the caller has nothing to release for this call.
        if (variant.state != READY) {
            fallbacks++;
            return false;
        }
        // Repeated binds before a release keep the first saved program, so release() returns to
        // the caller's program and not to another TESR variant.
        if (!entry.programBound) {
            // Save the caller's program only before the first bind.
            entry.programBound = true;
            entry.savedProgram = GLSMPrograms.getActiveProgram();
        }
        GLSMPrograms.glUseProgram(variant.program);
        // The lightmap is saved and bound at most once per bind/release pair; a later bind with
        // lightmap off does not clear an earlier binding, because release() is the only thing that
        // resets lightmapBound.
        if (entry.wantsLightmap && !entry.lightmapBound) {
            entry.lightmapBound = true;
            // Remember unit 1's texture so release() can put it back.
            entry.savedLightmapBinding = GLSMTextures.getBoundTextureForServerState(1);
            bindLightmapUnit(((EntityRendererAccessor) Minecraft.func_71410_x().field_71460_t)
                .getLightmapTexture().func_110552_b());
        }

        // Let the shader's uniforms push their per-bind values.
        final TesrShaderUniforms uniforms = entry.shader.uniforms();
        if (uniforms != null) {
            uniforms.angelica$bound(variant.program, variant.instanced);
        }
        return true;
    }

    /** Bind a texture on unit 1, keeping the active texture unit unchanged. */
    private static void bindLightmapUnit(final int texture) {
        final int previousUnit = GLSMTextures.getActiveTextureUnit();
        // The lightmap always lands on unit 1, the unit the
        // angelica_LightmapTexture sampler is set to when the program links.
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE1);
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // The active unit is stored as an index, so it is turned back into an enum by adding
        // GL_TEXTURE0; for example, index 0 restores GL_TEXTURE0 and index 2 restores GL_TEXTURE2.
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + previousUnit);
    }

    /**
     * Link whichever variants are still UNKNOWN. Nothing is done while the
     * GL state model is recording a display list.
     */
    private static void ensureLinked(final Entry entry) {
        final boolean needBaked = entry.baked.state == UNKNOWN;
        final boolean needInstanced = entry.instanced.state == UNKNOWN;
        if (!needBaked && !needInstanced) {
            return;
        }
        // Linking is skipped while a display list is recording, and the variants stay UNKNOWN, so
        // the bind reports a fallback and linking is tried again on a later call.
        if (GLStateManager.isRecordingDisplayList()) {
            return;
        }
        final TesrShader shader = entry.shader;

        // Read both stages up front: a read failure disables every variant
        // still waiting to link, so it is not retried each frame.
        final String vertex;
        final String fragment;
        try {
            vertex = read(shader.vertex());
            fragment = read(shader.fragment());
        } catch (final IOException | RuntimeException e) {
            // Only variants that were still UNKNOWN are marked FAILED, so a variant that is
            // already READY keeps its program when the source cannot be read.
            if (needBaked) {
                fail(entry, entry.baked, "could not be read", e.toString());
            }
            if (needInstanced) {
                fail(entry, entry.instanced, "could not be read", e.toString());
            }
            return;
        }

        if (needBaked) {
            link(entry, false, vertex, fragment);
        }
        if (needInstanced) {
            link(entry, true, vertex, fragment);
        }
    }

    private static String read(final ResourceLocation location) throws IOException {
        try (InputStream in = Minecraft.func_71410_x().func_110442_L()
            .func_110536_a(location).func_110527_b()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Compile, link and cache one variant; failures disable that variant
     * only. The {@code #version} line is stripped from the sources and
     * supplied by the prelude.
     */
    static void link(final Entry entry, final boolean instanced,
                     final String vertex, final String fragment) {
        final Variant variant = instanced ? entry.instanced : entry.baked;
        // Any old program is deleted and the state set back to UNKNOWN first, so a failure part
        // way through never leaves a stale program marked READY.
        reset(variant); // re-link replaces any previous program
        final String name = entry.shader.name();

        int vs = 0;
        int fs = 0;
        int program = 0;
        try {
            vs = compile(entry, variant, GL20.GL_VERTEX_SHADER,
                TesrShaderPrelude.vertex(instanced) + TesrShaderPrelude.stripVersion(name, vertex));
            // compile() has already logged the error and marked the variant FAILED, so returning
            // here leaves the variant disabled; the finally block still deletes the vertex shader
            // if it was created.
            if (vs == 0) {
                return;
            }
            fs = compile(entry, variant, GL20.GL_FRAGMENT_SHADER,
                TesrShaderPrelude.fragment() + TesrShaderPrelude.stripVersion(name, fragment));
            if (fs == 0) {
                return;
            }

            program = GLSMPrograms.glCreateProgram();
            GLSMPrograms.glAttachShader(program, vs);
            GLSMPrograms.glAttachShader(program, fs);
            GLSMPrograms.glLinkProgram(program);
            // After a link failure the program is still non-zero, so the finally block deletes it
            // together with both shaders.
            if (GLSMPrograms.glGetProgrami(program, GL20.GL_LINK_STATUS) != GL11.GL_TRUE) {
                fail(entry, variant, "failed to link", GLSMPrograms.glGetProgramInfoLog(program));
                return;
            }

            // Set sampler units and let the uniforms resolve their locations
            // with the new program bound, then restore the previous program.
            final int previous = GLSMPrograms.getActiveProgram();
            GLSMPrograms.glUseProgram(program);
            try {
                setSampler(program, TesrShaderPrelude.LAYER_SAMPLER, 0);
                setSampler(program, TesrShaderPrelude.LIGHTMAP_SAMPLER, 1);
                final TesrShaderUniforms uniforms = entry.shader.uniforms();
                if (uniforms != null) {
                    uniforms.angelica$linked(program, instanced);
                }
            } finally {
                GLSMPrograms.glUseProgram(previous);
            }

            variant.program = program;
            variant.state = READY;
            LOG.info("TESR shader {} ({} variant) linked: program {}", name, variant.label, program);
            // Zeroing the local keeps the finally block from deleting the program that the variant
            // now owns; every earlier return or exception leaves it non-zero so it is deleted.
            program = 0; // ownership moved to the cached variant
        } catch (final RuntimeException e) {
            fail(entry, variant, "failed to build", e.toString());
        } finally {
            // Shaders are not needed after linking; the program is deleted
            // unless it was handed to the variant.
            if (vs != 0) {
                GLSMPrograms.glDeleteShader(vs);
            }
            if (fs != 0) {
                GLSMPrograms.glDeleteShader(fs);
            }
            if (program != 0) {
                GLSMPrograms.glDeleteProgram(program);
            }
        }
    }

    private static int compile(final Entry entry, final Variant variant, final int stage, final String source) {
        final int shader = GLSMPrograms.glCreateShader(stage);
        GLSMPrograms.glShaderSource(shader, source);
        GLSMPrograms.glCompileShader(shader);
        if (GLSMPrograms.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_TRUE) {
            return shader;
        }
        fail(entry, variant, stage == GL20.GL_VERTEX_SHADER
            ? "vertex stage failed to compile" : "fragment stage failed to compile",
            GLSMPrograms.glGetShaderInfoLog(shader));
        // The failed shader object is deleted here because 0 is returned, and link() only cleans
        // up handles it has received.
        GLSMPrograms.glDeleteShader(shader);
        return 0;
    }

    private static void setSampler(final int program, final String name, final int unit) {
        final int location = GLSMPrograms.glGetUniformLocation(program, name);
        // A location of -1 means the sampler is not declared or was optimized out, which is
        // allowed; the unit is only set when the shader uses the sampler.
        if (location >= 0) {
            GLSMPrograms.glUniform1i(location, unit);
        }
    }

    private static void fail(final Entry entry, final Variant variant,
                             final String reason, final String detail) {
        // FAILED is never reset except through reset(), so the variant stays disabled until
        // invalidateAll() runs; every bind until then counts as a fallback.
        variant.state = FAILED;
        linkFailures++;
        LOG.warn("TESR shader {} ({} variant) {}; variant disabled until the next resource reload: {}",
            entry.shader.name(), variant.label, reason, detail);
    }
}
