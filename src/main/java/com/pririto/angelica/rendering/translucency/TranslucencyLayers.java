package com.pririto.angelica.rendering.translucency;

import static org.lwjgl.opengl.GL11.GL_ALL_ATTRIB_BITS;
import static org.lwjgl.opengl.GL11.GL_ALWAYS;
import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_LESS;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_NONE;
import static org.lwjgl.opengl.GL11.GL_ONE;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_RGBA8;
import static org.lwjgl.opengl.GL11.GL_SCISSOR_BIT;
import static org.lwjgl.opengl.GL11.GL_STENCIL_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.GL_ZERO;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;

import com.pririto.angelica.glsm.DepthEcho;
import com.pririto.angelica.glsm.GLSMAttribStack;
import com.pririto.angelica.glsm.GLSMBlend;
import com.pririto.angelica.glsm.GLSMDepthStencilAlpha;
import com.pririto.angelica.glsm.GLSMDraws;
import com.pririto.angelica.glsm.GLSMFramebuffer;
import com.pririto.angelica.glsm.GLSMPrograms;
import com.pririto.angelica.glsm.GLSMQueries;
import com.pririto.angelica.glsm.GLSMRasterizer;
import com.pririto.angelica.glsm.GLSMTextures;
import com.pririto.angelica.glsm.GLSMVertexInput;
import com.pririto.angelica.glsm.RenderSystem;
import com.pririto.angelica.glsm.StateSet;
import com.pririto.angelica.glsm.hooks.BatchStateGuard;
import com.pririto.angelica.glsm.stacks.ColorMaskStack;
import com.pririto.angelica.glsm.texture.DepthBufferFormat;
import com.pririto.angelica.glsm.texture.TextureInfoCache;
import com.pririto.angelica.proxy.ClientProxy;
import com.pririto.angelica.render.PanoramaRenderer;

import net.coderbot.iris.Iris;
import net.coderbot.iris.gl.framebuffer.GlFramebuffer;
import net.coderbot.iris.pipeline.FixedFunctionWorldRenderingPipeline;
import net.coderbot.iris.rendertarget.IRenderTargetExt;
import net.minecraft.client.Minecraft;
import net.minecraft.client.shader.Framebuffer;

import org.mibevia.embeddium.impl.gl.shader.GlProgram;
import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;

/**
 * Per-{@link TranslucentLayer} compositing. Each layer draws into a scratch target seeded from the
 * main framebuffer's depth; {@link #composite} merges them onto the main target.
 */
public final class TranslucencyLayers {
    private static final int LAYERS = TranslucentLayer.values().length;
    private static final int FIRST_LAYER_UNIT = 1; // unit 0 belongs to the depth snapshot
    /**
     * Texture units are laid out as 0 for the depth snapshot, then LAYERS colour units, then
     * LAYERS depth units, then the terrain-behind unit, then the split depth unit. With three
     * layers that gives colour on 1–3, depth on 4–6, behind on 7 and split depth on 8.
     * CompositeProgram binds its samplers from the same constants, so changing this layout changes
     * both sides together.
     */
    private static final int TERRAIN_BEHIND_UNIT = FIRST_LAYER_UNIT + 2 * LAYERS;
    private static final int SPLIT_DEPTH_UNIT = TERRAIN_BEHIND_UNIT + 1;
    private static final int[] SINGLE_BUFFER = {0};
    private static final int[] SPLIT_BUFFERS = {0, 1};
    private static final int[] BEHIND_BUFFER = {1};

    public static final TranslucencyLayers INSTANCE = new TranslucencyLayers(new MinecraftTarget());

    /** Source of the main framebuffer, its depth texture and its size. */
    interface MainTarget {
        int framebuffer();
        int depthTexture();
        int width();
        int height();
        int depthVersion();
    }

    private final MainTarget main;

    private final Target[] layers = new Target[LAYERS];
    /** Copy of the main depth buffer, sampled by the composite. */
    private Target depthSnapshot;

    private int width;
    private int height;
    /** Depth version the targets were built against; {@code -1} until one has been seen. */
    private int depthVersion = -1;
    private DepthBufferFormat depthFormat;

    /**
     * Bit i is set once layer i has been cleared and seeded this frame. Both composite and the
     * terrain split read it, and it must fit in an int, which limits LAYERS to 31.
     */
    private int drawnMask;

    /** The current answer to {@link #active()}, taken once per frame and held until {@link #beginFrame()}. */
    private boolean decided;
    private boolean active;

    private TranslucentLayer open;
    /** Whether alpha writes were off when the layer opened and were turned on for it. */
    private boolean alphaMasked;

    /** Whether the current terrain draw writes into the split buffers — see {@link #beginTerrainSplit}. */
    private boolean splitting;
    /** Whether the terrain layer's behind buffer was cleared and drawn into this frame — see {@link #beginTerrainSplit}. */
    private boolean behindDrawn;
    /** Depth target the echoed block entity draws go to; merged into the block entity layer's depth. */
    private Target glowDepth;
    private boolean replayingGlows;

    private CompositeProgram program;
    /** {@link #program} plus the terrain-behind texture, used only on a frame that split terrain. */
    private CompositeProgram behindProgram;
    private GlProgram<Object> glowMergeProgram;
    private int vao;
    private StateSet clearState;
    private StateSet compositeState;
    private StateSet clearDepthState;

    /** Constructed once: the fullscreen passes hand these to {@link #fullscreenPass}, which runs per frame. */
    private final Runnable compositePass = this::drawComposite;
    private final Runnable glowMergePass = this::drawGlowMerge;

    TranslucencyLayers(MainTarget main) {
        this.main = main;
    }

    /** Starts a new frame; {@link #active()} is decided again at its next call. */
    public void beginFrame() {
        decided = false;
        resetFrame();
    }

    /** Starts a new frame with {@link #active()} fixed to the given value. */
    void beginFrame(boolean active) {
        this.active = active;
        decided = true;
        resetFrame();
    }

    private void resetFrame() {
        drawnMask = 0;
        behindDrawn = false;
        DepthEcho.takeEchoed();
    }

    /**
     * Whether layered compositing is in effect this frame. Decided once, at the first ask, and held
     * until the frame ends.
     */
    public boolean active() {
        if (!decided) {
            active = ClientProxy.options().performance.translucencyMode.composites()
                && Iris.enabled
                && Iris.getPipelineManager().getPipelineNullable() instanceof FixedFunctionWorldRenderingPipeline;
            decided = true;
        }
        return active;
    }

    /**
     * Opens {@code layer} if {@link #active}, else leaves the frame untouched, and reports which it
     * chose. Call {@link #end} only when this returns {@code true}.
     */
    public boolean beginIfActive(TranslucentLayer layer) {
        if (!active()) return false;
        begin(layer);
        return true;
    }

    public void begin(TranslucentLayer layer) {
        if (open != null) throw new IllegalStateException("Translucency layer " + open + " is still open");

        BatchStateGuard.beforeChange();
        savedDraw = GLSMFramebuffer.getDrawFramebuffer();
        savedRead = GLSMFramebuffer.getReadFramebuffer();

        syncSize();

        // Fold the echoed glow depth into the block entity layer before terrain reads it.
        if (layer == TranslucentLayer.TERRAIN) mergeGlowDepth();

        Target target = layer(layer);
        // The first opening of a layer since the last composite clears its colour and copies main
        // depth into it. Later openings in the same frame draw on top of what is already there.
        int bit = 1 << layer.ordinal();
        if ((drawnMask & bit) == 0) {
            drawnMask |= bit;
            prepare(target);
            // The glow depth is cleared together with the first opening of its layer.
            if (layer == TranslucentLayer.BLOCK_ENTITIES) clearDepth(glowDepth());
        }
        target.framebuffer.bind();

        // Echo the block entity layer's depth writes into the glow depth target.
        if (layer == TranslucentLayer.BLOCK_ENTITIES) {
            DepthEcho.arm(glowDepth.framebuffer.getId(), target.framebuffer.getId());
        }

        this.open = layer;

        GLSMBlend.setLayerBlending(true);
        ColorMaskStack mask = GLSMBlend.getColorMask();
        // Alpha writes are forced on because the composite blends with premultiplied alpha read
        // from the layer colour. A layer drawn with alpha masked would keep the cleared alpha of
        // zero and vanish.
        alphaMasked = !mask.alpha;
        if (alphaMasked) GLSMBlend.glColorMask(mask.red, mask.green, mask.blue, true);
    }

    public void end() {
        BatchStateGuard.beforeChange();

        DepthEcho.disarm();

        if (alphaMasked) {
            ColorMaskStack mask = GLSMBlend.getColorMask();
            GLSMBlend.glColorMask(mask.red, mask.green, mask.blue, false);
        }
        GLSMBlend.setLayerBlending(false);

        // The bindings captured in begin are restored here, so begin and end must pair up. A
        // second begin before end throws rather than overwriting the saved bindings.
        GLSMFramebuffer.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, savedDraw);
        GLSMFramebuffer.glBindFramebuffer(GL_READ_FRAMEBUFFER, savedRead);
        this.open = null;
    }

    /** Whether a layer is open, so the Mixin should divert Minecraft's framebuffer binds into it. */
    public boolean redirectsMainBind() { return open != null; }

    /** The framebuffer Minecraft's main-framebuffer binds should be diverted to. */
    public int openFramebuffer() {
        // Zero is returned when no layer is open, which leaves the default framebuffer bound.
        return open != null ? layers[open.ordinal()].framebuffer.getId() : 0;
    }

    /** Binds the open layer's target, or the glow depth target while glows are replayed. */
    public void bindOpenLayer() {
        (replayingGlows ? glowDepth : layers[open.ordinal()]).framebuffer.bind();
    }

    /**
     * Binds the glow depth target and starts replaying echoed draws into it.
     *
     * @return whether the replay began; call {@link #endGlowReplay} only if it did.
     */
    public boolean beginGlowReplay() {
        // The replay only makes sense while echoing is armed, which begin does only for the block
        // entity layer. Without this check, glowDepth could still be null.
        if (!DepthEcho.armed()) return false;
        BatchStateGuard.beforeChange();
        glowDepth.framebuffer.bind();
        replayingGlows = true;
        DepthEcho.beginReplay();
        return true;
    }

    public void endGlowReplay() {
        BatchStateGuard.beforeChange();
        DepthEcho.endReplay();
        replayingGlows = false;
        // This rebinds the open layer, so it must be called while the layer that started the
        // replay is still open.
        layers[open.ordinal()].framebuffer.bind();
    }

    /**
     * Sets the split uniforms on {@code program}. While the terrain layer is open and block entities
     * were drawn this frame, terrain also draws into a second colour attachment (the behind buffer)
     * and the block entity layer's depth is bound for the shader to test against.
     */
    public void beginTerrainSplit(int program) {
        // Split only happens when block entities were already drawn this frame. Otherwise there is
        // no block entity depth to test against, and the shader is told so through u_SplitEnabled.
        splitting = open == TranslucentLayer.TERRAIN
            && (drawnMask & (1 << TranslucentLayer.BLOCK_ENTITIES.ordinal())) != 0;
        GLSMPrograms.glUniform1i(GLSMPrograms.glGetUniformLocation(program, "u_SplitEnabled"), splitting ? 1 : 0);
        if (!splitting) return;

        GLSMPrograms.glUniform1i(GLSMPrograms.glGetUniformLocation(program, "u_SplitDepth"), SPLIT_DEPTH_UNIT);

        Target terrain = layers[TranslucentLayer.TERRAIN.ordinal()];
        if (!behindDrawn) {
            // The behind buffer is cleared once per frame, before its first split draw.
            behindDrawn = true;
            terrain.attachBehind(width, height);
            // Only the behind buffer is selected for the clear, so the terrain colour already
            // drawn in attachment 0 survives it.
            terrain.framebuffer.drawBuffers(BEHIND_BUFFER);
            clear(terrain);
        }
        // The active texture unit is saved and restored so the split depth bind does not disturb
        // the caller's unit.
        int unit = GLSMTextures.getActiveTextureUnit();
        bindTexture(SPLIT_DEPTH_UNIT, layers[TranslucentLayer.BLOCK_ENTITIES.ordinal()].depth);
        GLSMTextures.glActiveTexture(GL_TEXTURE0 + unit);
        terrain.framebuffer.drawBuffers(SPLIT_BUFFERS);
    }

    public void endTerrainSplit() {
        if (!splitting) return;
        splitting = false;
        layers[TranslucentLayer.TERRAIN.ordinal()].framebuffer.drawBuffers(SINGLE_BUFFER);
        // Unbind the split depth so it does not stay on its unit.
        int unit = GLSMTextures.getActiveTextureUnit();
        bindTexture(SPLIT_DEPTH_UNIT, 0);
        GLSMTextures.glActiveTexture(GL_TEXTURE0 + unit);
    }

    /**
     * Merges the layers onto the main target. Resets {@link #drawnMask} when done, so only layers
     * opened since the last call are composited.
     */
    public void composite() {
        // Nothing drawn since the last composite.
        if (drawnMask == 0) return;
        BatchStateGuard.beforeChange();
        syncSize();
        // A resize drops every layer and resets the mask.
        if (drawnMask == 0) return;

        try {
            // Fold pending glow depth into the block entity layer first.
            mergeGlowDepth();
            fullscreenPass(compositePass);
        } finally {
            // Reset even if compositing throws.
            drawnMask = 0;
            behindDrawn = false;
        }
    }

    private void drawComposite() {
        // Snapshot the main depth so the composite can sample it while writing to the main target.
        Target snapshot = depthSnapshot();
        // A copy is taken because the main target is the draw target of this pass. Sampling its
        // own depth attachment while writing it would be a feedback loop.
        blit(main.framebuffer(), snapshot.framebuffer.getId(), GL_DEPTH_BUFFER_BIT);

        GLSMFramebuffer.glBindFramebuffer(GL_FRAMEBUFFER, main.framebuffer());
        GLSMBlend.enableBlend();
        // The colour uses premultiplied-alpha over, so the destination is scaled by 1 − source
        // alpha. The alpha factors are (0, 1), which leaves the main target's alpha unchanged.
        GLSMBlend.tryBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ZERO, GL_ONE);
        // Every fragment is accepted here. Occlusion against the main depth is left to the shader,
        // which samples the snapshot.
        GLSMDepthStencilAlpha.glDepthFunc(GL_ALWAYS);

        bindTexture(0, snapshot.depth);
        for (int i = 0; i < LAYERS; i++) {
            // Layers not drawn this frame are skipped. Their units may then hold stale bindings,
            // and the shader ignores them through u_LayerMask.
            if ((drawnMask & (1 << i)) == 0) continue;
            bindTexture(FIRST_LAYER_UNIT + i, layers[i].color);
            bindTexture(FIRST_LAYER_UNIT + LAYERS + i, layers[i].depth);
        }
        if (behindDrawn) bindTexture(TERRAIN_BEHIND_UNIT, layers[TranslucentLayer.TERRAIN.ordinal()].behind);

        // The behind variant is used only when the behind buffer was cleared and drawn this frame.
        // Otherwise its contents are undefined.
        CompositeProgram active = behindDrawn ? behindProgram : program;
        GLSMPrograms.glUseProgram(active.program.handle());
        GLSMPrograms.glUniform1i(active.maskUniform, drawnMask);
    }

    private void mergeGlowDepth() {
        // takeEchoed is called first on purpose, so the echoed flag is consumed even when the
        // block entity layer was not drawn.
        if (DepthEcho.takeEchoed() && (drawnMask & (1 << TranslucentLayer.BLOCK_ENTITIES.ordinal())) != 0) {
            fullscreenPass(glowMergePass);
        }
    }

    private void drawGlowMerge() {
        // Depth-only pass: writes the glow depth into the block entity layer where it is nearer.
        layers[TranslucentLayer.BLOCK_ENTITIES.ordinal()].framebuffer.bind();
        GLSMBlend.disableBlend();
        GLSMBlend.glColorMask(false, false, false, false);
        // GL_LESS keeps only the nearer depth, so the merge is a per-pixel minimum of the two
        // depths.
        GLSMDepthStencilAlpha.glDepthFunc(GL_LESS);
        bindTexture(0, glowDepth.depth);
        GLSMPrograms.glUseProgram(glowMergeProgram.handle());
    }

    /** A triangle covering NDC, clipped to the window by the viewport. */
    private void fullscreenPass(Runnable setup) {
        int draw = GLSMFramebuffer.getDrawFramebuffer();
        int read = GLSMFramebuffer.getReadFramebuffer();
        int program = GLSMPrograms.getActiveProgram();
        // The caller's draw and read framebuffers, program and VAO are captured here. They are
        // restored in finally because the pushed StateSet is not relied on to cover them.
        int vao = GLSMQueries.glGetInteger(GL_VERTEX_ARRAY_BINDING);

        // Programs and the VAO are created lazily on first use, so a GL context must be current by
        // then.
        if (this.program == null) initProgram();
        int saved = GLSMAttribStack.pushState(compositeState);
        try {
            GLSMRasterizer.disableScissorTest();
            GLSMRasterizer.disableCull();
            GLSMDepthStencilAlpha.enableDepthTest();
            GLSMDepthStencilAlpha.glDepthMask(true);

            setup.run();
            // The viewport is set after setup so it always matches the targets' size, whatever
            // setup bound.
            GLSMRasterizer.glViewport(0, 0, width, height);

            GLSMVertexInput.glBindVertexArray(this.vao);
            GLSMDraws.glDrawArrays(GL_TRIANGLES, 0, 3);
        } finally {
            GLSMVertexInput.glBindVertexArray(vao);
            GLSMPrograms.glUseProgram(program);
            GLSMFramebuffer.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, draw);
            GLSMFramebuffer.glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
            GLSMAttribStack.popStateTo(saved);
        }
    }

    public void destroy() {
        destroyTargets();
        // program being null means initProgram never ran, so the other programs and the VAO do not
        // exist either.
        if (program == null) return;
        program.program.delete();
        behindProgram.program.delete();
        glowMergeProgram.delete();
        GLSMVertexInput.glDeleteVertexArrays(vao);
        program = null;
        behindProgram = null;
        glowMergeProgram = null;
    }

    private void initProgram() {
        program = new CompositeProgram("angelica:translucency_composite", ShaderConstants.EMPTY);
        behindProgram = new CompositeProgram(
            "angelica:translucency_composite_behind", ShaderConstants.builder().add("TERRAIN_BEHIND").build());

        glowMergeProgram = PanoramaRenderer.loadProgram(
            "angelica:translucency_glow_depth", "angelica:panorama_blur",
            "angelica:translucency_glow_depth", ctx -> ctx);
        int merge = glowMergeProgram.handle();
        GLSMPrograms.glUseProgram(merge);
        GLSMPrograms.glUniform1i(GLSMPrograms.glGetUniformLocation(merge, "u_GlowDepth"), 0);
        GLSMPrograms.glUseProgram(0);

        // Core profile requires a bound VAO to draw; the triangle is generated from gl_VertexID.
        vao = GLSMVertexInput.glGenVertexArrays();

        compositeState = StateSet.forMask(GL_ALL_ATTRIB_BITS);
    }

    private void prepare(Target target) {
        clear(target);
        // Stencil is copied along with depth only when the depth format carries it. Blitting
        // stencil into a format without it would fail.
        blit(main.framebuffer(), target.framebuffer.getId(), depthFormat.isCombinedStencil()
            ? GL_DEPTH_BUFFER_BIT | GL_STENCIL_BUFFER_BIT : GL_DEPTH_BUFFER_BIT);
    }

    /** Clears the target's bound colour buffers to transparent black; depth is left to {@link #blit}. */
    private void clear(Target target) {
        if (clearState == null) {
            // These state masks are fixed bit sets chosen to cover the state this clear changes,
            // so popStateTo can restore it.
            clearState = StateSet.forMask(GL_COLOR_BUFFER_BIT | GL_SCISSOR_BIT);
        }
        int saved = GLSMAttribStack.pushState(clearState);
        try {
            GLSMRasterizer.disableScissorTest();
            GLSMBlend.glColorMask(true, true, true, true);
            // The framebuffer is bound after the state push, and popStateTo does not rebind it.
            // Callers rebind whatever target they need afterwards.
            target.framebuffer.bind();
            GLSMBlend.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            GLSMFramebuffer.glClear(GL_COLOR_BUFFER_BIT);
        } finally {
            GLSMAttribStack.popStateTo(saved);
        }
    }

    private void clearDepth(Target target) {
        if (clearDepthState == null) {
            clearDepthState = StateSet.forMask(GL_DEPTH_BUFFER_BIT | GL_SCISSOR_BIT);
        }
        int saved = GLSMAttribStack.pushState(clearDepthState);
        try {
            GLSMRasterizer.disableScissorTest();
            GLSMDepthStencilAlpha.glDepthMask(true);
            // Clearing to 1.0, the far plane, means any echoed depth write will win the GL_LESS
            // merge.
            GLSMDepthStencilAlpha.glClearDepth(1.0);
            target.framebuffer.bind();
            GLSMFramebuffer.glClear(GL_DEPTH_BUFFER_BIT);
        } finally {
            GLSMAttribStack.popStateTo(saved);
        }
    }

    /** NEAREST, as depth blits require. */
    private void blit(int from, int to, int mask) {
        GLSMFramebuffer.glBindFramebuffer(GL_READ_FRAMEBUFFER, from);
        GLSMFramebuffer.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, to);
        // Source and destination are the same size. syncSize keeps the targets matched to the main
        // framebuffer before every blit.
        GLSMFramebuffer.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, mask, GL_NEAREST);
    }

    private static void bindTexture(int unit, int texture) {
        GLSMTextures.glActiveTexture(GL_TEXTURE0 + unit);
        GLSMTextures.glBindTexture(GL_TEXTURE_2D, texture);
    }

    private void syncSize() {
        // Targets are rebuilt when the main framebuffer's size or depth buffer changes.
        if (main.width() == width && main.height() == height && main.depthVersion() == depthVersion) return;
        // The targets are only dropped here. Each one is rebuilt lazily at its next use, with the
        // new size and depth format.
        destroyTargets();
        width = main.width();
        height = main.height();
        depthVersion = main.depthVersion();
        depthFormat = DepthBufferFormat.fromGlEnumOrDefault(
            TextureInfoCache.INSTANCE.getInfo(main.depthTexture()).getInternalFormat());
    }

    private Target layer(TranslucentLayer layer) {
        int i = layer.ordinal();
        if (layers[i] == null) layers[i] = new Target(width, height, depthFormat, true);
        return layers[i];
    }

    private Target glowDepth() {
        if (glowDepth == null) glowDepth = new Target(width, height, depthFormat, false);
        return glowDepth;
    }

    private Target depthSnapshot() {
        if (depthSnapshot == null) depthSnapshot = new Target(width, height, depthFormat, false);
        return depthSnapshot;
    }

    private void destroyTargets() {
        for (int i = 0; i < LAYERS; i++) {
            if (layers[i] != null) layers[i].destroy();
            layers[i] = null;
        }
        if (depthSnapshot != null) depthSnapshot.destroy();
        depthSnapshot = null;
        if (glowDepth != null) glowDepth.destroy();
        glowDepth = null;
        // Disarming stops DepthEcho from writing into the glow framebuffer id that was just
        // destroyed.
        DepthEcho.disarm();
        resetFrame();
    }

    /** Framebuffer bindings saved while a layer is open, restored by {@link #end}. */
    private int savedDraw;
    private int savedRead;

    private static final class Target {
        final GlFramebuffer framebuffer;
        final int color;
        final int depth;

        Target(int width, int height, DepthBufferFormat depthFormat, boolean withColor) {
            depth = texture(width, height, depthFormat.getGlInternalFormat(), depthFormat.getGlFormat(), depthFormat.getGlType());

            framebuffer = new GlFramebuffer();
            framebuffer.addDepthAttachment(depth);

            if (withColor) {
                color = texture(width, height, GL_RGBA8, GL_RGBA, GL_UNSIGNED_BYTE);
                framebuffer.addColorAttachment(0, color);
                framebuffer.drawBuffers(SINGLE_BUFFER);
                framebuffer.readBuffer(0);
            } else {
                color = 0;
                framebuffer.noDrawBuffers();
                // Depth-only target: no colour buffer to read from either.
                RenderSystem.readBuffer(framebuffer.getId(), GL_NONE);
            }
        }

        /**
         * The behind attachment is zero until attachBehind creates it, and it is rebuilt only with
         * a new Target after a resize.
         */
        int behind;

        /** Adds the second colour attachment the terrain split draws into; created on first use. */
        void attachBehind(int width, int height) {
            if (behind != 0) return;
            behind = texture(width, height, GL_RGBA8, GL_RGBA, GL_UNSIGNED_BYTE);
            framebuffer.addColorAttachment(1, behind);
        }

        private static int texture(int width, int height, int internalFormat, int format, int type) {
            // The caller's 2D texture binding is restored afterwards, so creating a target does
            // not change the bound texture.
            int previous = GLSMQueries.glGetInteger(GL_TEXTURE_BINDING_2D);
            int texture = GLSMTextures.glGenTextures();
            GLSMTextures.glBindTexture(GL_TEXTURE_2D, texture);
            // Exact texel reads only.
            GLSMTextures.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            GLSMTextures.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            GLSMTextures.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            GLSMTextures.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // With a null buffer the storage is allocated but its contents stay undefined until
            // the target is cleared or blitted.
            GLSMTextures.glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, null);
            GLSMTextures.glBindTexture(GL_TEXTURE_2D, previous);
            return texture;
        }

        void destroy() {
            framebuffer.destroy();
            if (color != 0) GLSMTextures.glDeleteTextures(color);
            if (behind != 0) GLSMTextures.glDeleteTextures(behind);
            GLSMTextures.glDeleteTextures(depth);
        }
    }

    /** A composite shader variant with its sampler units set and the layer mask uniform looked up. */
    private static final class CompositeProgram {
        final GlProgram<Object> program;
        final int maskUniform;

        CompositeProgram(String id, ShaderConstants constants) {
            program = PanoramaRenderer.loadProgram(
                id, "angelica:panorama_blur", "angelica:translucency_composite", constants, ctx -> ctx);
            int handle = program.handle();
            GLSMPrograms.glUseProgram(handle);
            GLSMPrograms.glUniform1i(GLSMPrograms.glGetUniformLocation(handle, "u_Depth"), 0);
            for (int i = 0; i < LAYERS; i++) {
                GLSMPrograms.glUniform1i(
                    GLSMPrograms.glGetUniformLocation(handle, "u_Layer" + i), FIRST_LAYER_UNIT + i);
                GLSMPrograms.glUniform1i(
                    GLSMPrograms.glGetUniformLocation(handle, "u_LayerDepth" + i), FIRST_LAYER_UNIT + LAYERS + i);
            }
            GLSMPrograms.glUniform1i(
                GLSMPrograms.glGetUniformLocation(handle, "u_TerrainBehind"), TERRAIN_BEHIND_UNIT);
            // maskUniform may come back as -1 if the shader leaves u_LayerMask out, and
            // glUniform1i then does nothing.
            maskUniform = GLSMPrograms.glGetUniformLocation(handle, "u_LayerMask");
            GLSMPrograms.glUseProgram(0);
        }
    }

    /** Reads the main framebuffer from Minecraft on every call. */
    private static final class MinecraftTarget implements MainTarget {
        /**
         * The framebuffer is read on every call because Minecraft can replace it, for example on
         * resize.
         */
        private static Framebuffer fb() { return Minecraft.func_71410_x().func_147110_a(); }
        public int framebuffer() { return fb().field_147616_f; }
        public int depthTexture() { return ((IRenderTargetExt) fb()).iris$getDepthTextureId(); }
        public int width() { return fb().field_147621_c; }
        public int height() { return fb().field_147618_d; }
        public int depthVersion() { return ((IRenderTargetExt) fb()).iris$getDepthBufferVersion(); }
    }
}
