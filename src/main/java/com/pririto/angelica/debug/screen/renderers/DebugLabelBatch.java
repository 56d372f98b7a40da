package com.pririto.angelica.debug.screen.renderers;

import com.gtnewhorizon.gtnhlib.bytebuf.MemoryUtilities;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.DefaultVertexFormat;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormat;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormatElement;
import com.pririto.angelica.client.font.BatchingFontRenderer;
import com.pririto.angelica.client.font.FontProvider;
import com.pririto.angelica.client.font.GlyphSettings;
import com.pririto.angelica.config.AngelicaConfig;
import com.pririto.angelica.debug.render.DebugGeometry;
import com.pririto.angelica.debug.render.DebugProgram;
import com.pririto.angelica.debug.render.DebugPrograms;
import com.pririto.angelica.debug.render.NativeScratch;
import com.pririto.angelica.glsm.GLSMCurrentAttribs;
import com.pririto.angelica.glsm.GLSMDepthStencilAlpha;
import com.pririto.angelica.glsm.GLSMFog;
import com.pririto.angelica.glsm.GLSMLighting;
import com.pririto.angelica.glsm.GLSMMatrices;
import com.pririto.angelica.glsm.GLSMPrograms;
import com.pririto.angelica.glsm.GLSMTextures;
import com.pririto.angelica.glsm.states.Color4;
import com.pririto.angelica.glsm.streaming.TessellatorStreamingDrawer;
import com.pririto.angelica.mixins.interfaces.FontRendererAccessor;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.OpenGlHelper;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

import static org.lwjgl.opengl.GL11.GL_QUADS;

/**
 * Renders numeric labels as textured quads from the {@link BatchingFontRenderer} glyph atlas, one draw per glyph
 * texture. Digit metrics are read from the batcher's {@link FontProvider} and cached until the font settings change.
 *
 * <p>Without a batcher (e.g. {@code enableFontRenderer=false}) labels fall back to {@link FontRenderer#func_78276_b},
 * drawn one by one under a lower label limit.
 */
final class DebugLabelBatch {

    /**
     * Upper bound on labels drawn per begin/end run on the batched path; add stops once this many
     * have passed the visibility test.
     */
    static final int MAX_LABELS = 8192;
    /**
     * Smaller cap for the fallback path, where each label is a separate vanilla font draw with its
     * own model-view upload.
     */
    static final int MAX_FALLBACK_LABELS = 256;

    /** Largest value with a precomputed string: labels show {@code 0..99}. */
    static final int MAX_VALUE = 99;

    /** World units per font pixel. */
    static final float SCALE = 1.0F / 50.0F;
    /**
     * Minimum eye-space depth a label may have; anything closer or behind the camera is dropped
     * before the projection divides by depth.
     */
    static final float NEAR = 0.05F;
    /** The smallest apparent label height, in pixels, that is still drawn. */
    static final float MIN_PIXELS = 4.0F;
    /** Fraction of the depth added to the frustum bounds, so labels near the screen edge are kept. */
    static final float FRUSTUM_MARGIN = 0.1F;

    /**
     * Ten digit glyphs; also the bucket array size, since ten glyphs can use at most ten distinct
     * textures.
     */
    private static final int DIGITS = 10;
    /**
     * Vertex-format flag index shared by the format lookup and drawPacked in end; the two must
     * name the same format.
     */
    private static final int FLAGS = 3;
    private static final VertexFormat FORMAT = DefaultVertexFormat.ALL_FORMATS[FLAGS];
    private static final int STRIDE = FORMAT.getVertexSize();
    private static final int TEXTURE_OFFSET = DebugGeometry.offsetOf(FORMAT, VertexFormatElement.Usage.PRIMARY_UV);
    private static final int COLOR_OFFSET = DebugGeometry.offsetOf(FORMAT, VertexFormatElement.Usage.COLOR);
    /**
     * Each glyph is one GL_QUADS quad of four vertices.
     */
    private static final int QUAD_BYTES = 4 * STRIDE;
    private static final int INITIAL_BYTES = 16 * 1024;

    /**
     * Precomputed so the fallback path builds no strings per label; indexed by value, so values
     * must stay within 0..MAX_VALUE.
     */
    private static final String[] NUMBERS = numbers();

    private final float[] glyphU = new float[DIGITS];
    private final float[] glyphV = new float[DIGITS];
    private final float[] glyphUSize = new float[DIGITS];
    private final float[] glyphVSize = new float[DIGITS];
    private final float[] glyphWidth = new float[DIGITS];
    private final float[] glyphTop = new float[DIGITS];
    private final float[] glyphHeight = new float[DIGITS];
    private final float[] glyphAdvance = new float[DIGITS];
    private final int[] glyphBucket = new int[DIGITS];
    private final int[] bucketTexture = new int[DIGITS];
    /**
     * One growable native buffer per bucket, allocated up front and released only by free.
     */
    private final NativeScratch[] bucketScratch = new NativeScratch[DIGITS];
    private final int[] bucketBytes = new int[DIGITS];
    private final Matrix4f labelMatrix = new Matrix4f();
    private final Matrix4f projection = new Matrix4f();
    private final Matrix4f fallbackModelView = new Matrix4f();
    private final float[] fallbackColor = new float[4];

    /**
     * Settings the cached glyph metrics were built from; compared in begin to decide whether to
     * rebuild them.
     */
    private GlyphSettings metricsSettings;
    private boolean metricsValid;
    private boolean metricsUnicode;
    private float metricsLineHeight;
    /**
     * Number of distinct glyph textures in use; buckets at or above this index are stale.
     */
    private int bucketCount;

    /**
     * Labels accepted since begin; compared against limit so a run never exceeds its cap.
     */
    private int visible;
    private int limit;
    private float projectionX;
    private float projectionY;
    private int viewportHeight;
    private float lineHeight;
    private FontRenderer font;
    private BatchingFontRenderer batcher;

    DebugLabelBatch() {
        for (int digit = 0; digit < DIGITS; digit++) {
            bucketScratch[digit] = new NativeScratch(INITIAL_BYTES);
        }
    }

    /** {"0".."99"}. */
    private static String[] numbers() {
        final String[] out = new String[MAX_VALUE + 1];
        for (int i = 0; i <= MAX_VALUE; i++) {
            out[i] = Integer.toString(i);
        }
        return out;
    }

    /** Digits a value occupies: 1 or 2, for the {@code 0..99} range. */
    static int digitCount(int value) {
        // Values of 10 or more take two digits; values above 99 are not handled and would index
        // past the glyph arrays.
        return value >= DIGITS ? 2 : 1;
    }

    /** Digit {@code index} of the canonical rendering of {@code value}. */
    static int digitAt(int value, int index) {
        if (value < DIGITS) {
            return value;
        }
        // Index 0 is the tens digit and index 1 the units, e.g. 47 gives 4 then 7.
        return index == 0 ? value / DIGITS : value % DIGITS;
    }

    /** Advance width of the whole string. */
    static float stringWidth(int value, float[] advance) {
        // Example: with advances of 6 for every digit, 47 is 12 wide and 7 is 6 wide.
        if (value >= DIGITS) return advance[value / DIGITS] + advance[value % DIGITS];
        else return advance[value];
    }

    /** Advance-space x at which digit {@code index} is drawn, the string being centred on the origin. */
    static float digitLeft(int value, int index, float[] advance) {
        // Centres the string: for width 12 the first digit starts at -6 and the second at -6 plus
        // the first digit's advance.
        final float left = -stringWidth(value, advance) * 0.5F;
        return index == 0 ? left : left + advance[value / DIGITS];
    }

    /**
     * Whether a label can reach the screen. Rejects labels behind or too close to the camera, labels whose apparent
     * height has fallen below {@link #MIN_PIXELS}, and labels outside the frustum widened by {@link #FRUSTUM_MARGIN}.
     */
    static boolean isVisible(
        float eyeX, float eyeY, float eyeZ,
        float halfWidth, float height,
        float projectionX, float projectionY,
        int viewportHeight
    ) {
        final float depth = -eyeZ;
        if (depth < NEAR) return false;

        // Projected pixel height is height * m11 * viewportHeight / 2 / depth; this compares
        // without dividing, so a height of 0.18 under m11 = 1 on a 1080 viewport still passes at a
        // depth of 24.
        if (height * projectionY * viewportHeight * 0.5F < MIN_PIXELS * depth) return false;

        // 0.1 pads the bound so the cull stays conservative toward keeping a label, never toward dropping one.
        final float reach = depth * (1.0F + FRUSTUM_MARGIN);
        // The visible half-width at this depth is depth / m00; the label's own half-width is added
        // so labels straddling the edge are kept.
        final float limitX = reach / projectionX + halfWidth;
        if (eyeX > limitX || eyeX < -limitX) return false;

        final float limitY = reach / projectionY + height;
        return eyeY <= limitY && eyeY >= -limitY;
    }

    /**
     * Pins the batcher, font and projection for a run of {@link #add} calls, and refreshes the glyph metrics only when
     * they would actually have changed. On the batched path it raises {@link #limit} to {@link #MAX_LABELS}; the
     * fallback lowers it to {@link #MAX_FALLBACK_LABELS}.
     */
    void begin(FontRenderer fontRenderer, Matrix4fc projection, int viewportHeight) {
        this.font = fontRenderer;
        this.projection.set(projection);
        this.projectionX = projection.m00();
        this.projectionY = projection.m11();
        this.viewportHeight = viewportHeight;
        // Line height minus one pixel, matching the glyph height used for both metrics and
        // culling.
        this.lineHeight = fontRenderer.field_78288_b - 1.0F;
        this.visible = 0;
        if (AngelicaConfig.enableFontRenderer && fontRenderer instanceof FontRendererAccessor fontRendererAccessor) {
            this.batcher = fontRendererAccessor.angelica$getBatcher();
        } else {
            this.batcher = null;
        }
        if (this.batcher == null) {
            this.limit = MAX_FALLBACK_LABELS;
            // Forces a full metric rebuild the next time the batched path is taken, since the
            // fallback overwrites glyphAdvance.
            this.metricsValid = false;
            // The fallback only needs the digit advances, for centring; no glyph buckets are used.
            this.bucketCount = 0;
            for (int d = 0; d < DIGITS; d++) {
                this.glyphAdvance[d] = fontRenderer.func_78263_a((char) ('0' + d));
            }
            // Saves GL state before any fallback draw changes it; end restores it.
            pinFallback();
            return;
        }
        this.limit = MAX_LABELS;
        final boolean unicode = fontRenderer.func_82883_a();
        final GlyphSettings settings = GlyphSettings.current();
        // The line height is part of the key because glyphTop and glyphHeight are derived from it.
        if (this.metricsValid && unicode == this.metricsUnicode && this.lineHeight == this.metricsLineHeight && settings.sameMetricsAs(this.metricsSettings)) {
            return; // font width, size and rendering settings are all unchanged: keep the cached glyph metrics
        }
        this.metricsSettings = settings;
        this.metricsValid = false;
        // Buckets are rebuilt from scratch because the glyph textures can change along with the
        // metrics.
        this.bucketCount = 0;
        final float scaleX = this.batcher.getGlyphScaleX();
        final float scaleY = this.batcher.getGlyphScaleY();
        for (int d = 0; d < DIGITS; d++) {
            final char glyph = (char) ('0' + d);
            final FontProvider provider = this.batcher.glyphProvider(glyph, unicode);
            this.glyphU[d] = provider.getUStart(glyph);
            this.glyphV[d] = provider.getVStart(glyph);
            this.glyphUSize[d] = provider.getUSize(glyph);
            this.glyphVSize[d] = provider.getVSize(glyph);
            // Glyph width in font pixels after scaling, minus one pixel of spacing.
            this.glyphWidth[d] = provider.getGlyphW(glyph) * scaleX - 1.0F;
            this.glyphTop[d] = BatchingFontRenderer.glyphTop(provider, 0.0F, this.lineHeight, scaleY);
            this.glyphHeight[d] = BatchingFontRenderer.glyphHeight(provider, this.lineHeight, scaleY);
            this.glyphAdvance[d] = this.batcher.glyphAdvance(provider, glyph, false, scaleX);
            // Digits that share an atlas texture share a bucket, so end issues one draw per
            // texture rather than one per digit.
            this.glyphBucket[d] = bucketFor(provider.getTexture(glyph));
        }
        this.metricsUnicode = unicode;
        this.metricsLineHeight = this.lineHeight;
        this.metricsValid = true;
    }

    /** The bucket of a glyph texture, created on first sight. */
    private int bucketFor(int texture) {
        for (int bucket = 0; bucket < this.bucketCount; bucket++) {
            if (this.bucketTexture[bucket] == texture) return bucket;
        }
        // At most DIGITS buckets can be created, because begin resets bucketCount before the ten
        // digits are assigned.
        final int bucket = this.bucketCount++;
        this.bucketTexture[bucket] = texture;
        this.bucketBytes[bucket] = 0;
        return bucket;
    }

    /**
     * Appends every visible label of {@code labels}, positioned relative to {@code modelView}. Glyph quads are grouped
     * by texture; labels that fail {@link #isVisible} are skipped, and nothing is added past {@link #limit}.
     */
    void add(DebugLabels labels, Matrix4fc modelView) {
        // Once the cap is reached, later meshes in the same run add nothing.
        if (this.visible >= this.limit) return;
        final float[] pos = labels.pos;
        final int[] value = labels.value;
        final int[] color = labels.color;
        final int count = labels.count;
        final float m00 = modelView.m00();
        final float m01 = modelView.m01();
        final float m02 = modelView.m02();
        final float m10 = modelView.m10();
        final float m11 = modelView.m11();
        final float m12 = modelView.m12();
        final float m20 = modelView.m20();
        final float m21 = modelView.m21();
        final float m22 = modelView.m22();
        final float m30 = modelView.m30();
        final float m31 = modelView.m31();
        final float m32 = modelView.m32();
        final float[] advance = this.glyphAdvance;
        final float height = this.lineHeight * SCALE;
        for (int i = 0, p = 0; i < count; i++, p += 3) {
            final float x = pos[p];
            final float y = pos[p + 1];
            final float z = pos[p + 2];
            final float eyeZ = m02 * x + m12 * y + m22 * z + m32;
            // Early depth rejection before the rest of the transform; isVisible repeats this check
            // for its other callers.
            if (-eyeZ < NEAR) continue;
            final float eyeX = m00 * x + m10 * y + m20 * z + m30;
            final float eyeY = m01 * x + m11 * y + m21 * z + m31;
            final int v = value[i];
            // The half-width comes from the digit advances, which the fallback path also fills, so
            // culling works on both paths.
            final float halfWidth = stringWidth(v, advance) * SCALE * 0.5F;
            if (!isVisible(eyeX, eyeY, eyeZ, halfWidth, height, this.projectionX, this.projectionY, this.viewportHeight)) continue;
            if (this.batcher == null) {
                drawFallback(v, color[i], eyeX, eyeY, eyeZ);
            } else {
                final int n = digitCount(v);
                for (int k = 0; k < n; k++) {
                    glyph(digitAt(v, k), eyeX + digitLeft(v, k, advance) * SCALE, eyeY, eyeZ, color[i]);
                }
            }
            // The count rises only for labels that passed culling, and the loop stops exactly at
            // the limit.
            if (++this.visible >= this.limit) return;
        }
    }

    /** Writes one digit as one eye-space quad into its texture's bucket; {@code eyeY} is the label's anchor. */
    private void glyph(int digit, float left, float eyeY, float z, int color) {
        final int bucket = this.glyphBucket[digit];
        final int offset = this.bucketBytes[bucket];
        // The bucket's byte count grows before ensure, so the buffer always covers the quad about
        // to be written.
        this.bucketBytes[bucket] = offset + QUAD_BYTES;
        final NativeScratch scratch = this.bucketScratch[bucket];
        scratch.ensure(this.bucketBytes[bucket]);
        // The address is read after ensure, because ensure may reallocate the buffer.
        long p = scratch.address() + offset;

        final float right = left + this.glyphWidth[digit] * SCALE;
        // Eye-space Y increases upward while font Y increases downward, so glyph offsets are
        // subtracted.
        final float top = eyeY - this.glyphTop[digit] * SCALE;
        final float bottom = top - this.glyphHeight[digit] * SCALE;
        final float u0 = this.glyphU[digit];
        final float v0 = this.glyphV[digit];
        final float u1 = u0 + this.glyphUSize[digit];
        final float v1 = v0 + this.glyphVSize[digit];

        // Vertices are written counter-clockwise from the top-left, with V increasing toward the
        // bottom edge.
        vertex(p, left, top, z, u0, v0, color);
        vertex(p + STRIDE, left, bottom, z, u0, v1, color);
        vertex(p + STRIDE * 2L, right, bottom, z, u1, v1, color);
        vertex(p + STRIDE * 3L, right, top, z, u1, v0, color);
    }

    private static void vertex(long p, float x, float y, float z, float u, float v, int color) {
        DebugGeometry.putPosition(p, x, y, z);
        MemoryUtilities.memPutFloat(p + TEXTURE_OFFSET, u);
        MemoryUtilities.memPutFloat(p + TEXTURE_OFFSET + 4, v);
        DebugGeometry.putColor(p + COLOR_OFFSET, color);
    }

    /**
     * Draws one label through the vanilla font renderer, centred on its eye-space anchor and scaled by {@link #SCALE}
     * with Y flipped so the text reads upright.
     */
    private void drawFallback(int value, int color, float eyeX, float eyeY, float eyeZ) {
        final String text = NUMBERS[value];
        // The negative Y scale flips font coordinates (Y down) into eye space (Y up).
        this.labelMatrix.translation(eyeX, eyeY, eyeZ).scale(SCALE, -SCALE, SCALE);
        GLSMMatrices.setModelViewMatrix(this.labelMatrix);
        // The left edge is rounded to whole font pixels because the vanilla renderer takes an
        // integer x.
        this.font.func_78276_b(text, -Math.round(stringWidth(value, this.glyphAdvance) * 0.5F), 0, color);
    }

    /** Saves the model view and colour, then sets the fixed-function state the vanilla font renderer needs. */
    private void pinFallback() {
        this.fallbackModelView.set(GLSMMatrices.getModelViewMatrix());
        final Color4 color = GLSMCurrentAttribs.getColor();
        this.fallbackColor[0] = color.getRed();
        this.fallbackColor[1] = color.getGreen();
        this.fallbackColor[2] = color.getBlue();
        this.fallbackColor[3] = color.getAlpha();
        GLSMPrograms.glUseProgram(0);
        GLSMLighting.disableLighting();
        GLSMFog.disableFog();
        GLSMDepthStencilAlpha.disableAlphaTest();
        // Texturing is turned off on the lightmap unit and on for the default unit, where the font
        // texture is bound.
        GLSMTextures.glActiveTexture(OpenGlHelper.field_77476_b);
        GLSMTextures.disableTexture();
        GLSMTextures.glActiveTexture(OpenGlHelper.field_77478_a);
        GLSMTextures.enableTexture();
        // Starts from white so the only colour applied is the one the font renderer sets from each
        // label's colour.
        GLSMCurrentAttribs.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** One draw per glyph texture; on the fallback path the saved model view and colour are restored. */
    void end() {
        try {
            if (this.batcher != null) {
                boolean bound = false;
                for (int bucket = 0; bucket < this.bucketCount; bucket++) {
                    final int bytes = this.bucketBytes[bucket];
                    // Empty buckets are skipped, and the program is bound only if at least one
                    // bucket has something to draw.
                    if (bytes == 0) continue;
                    if (!bound) {
                        final DebugProgram textured = DebugPrograms.textured();
                        textured.use();
                        textured.mvp(this.projection);
                        bound = true;
                    }
                    this.batcher.bindGlyphTexture(this.bucketTexture[bucket]);
                    // Vertex count is bytes / STRIDE, four per quad written.
                    TessellatorStreamingDrawer.drawPacked(this.bucketScratch[bucket].window(bytes), GL_QUADS, FLAGS, bytes / STRIDE);
                }
            }
        } finally {
            // A null font means begin was never called, so there is no saved state to restore.
            if (this.batcher == null && this.font != null) {
                GLSMMatrices.setModelViewMatrix(this.fallbackModelView);
                GLSMCurrentAttribs.glColor4f(this.fallbackColor[0], this.fallbackColor[1], this.fallbackColor[2], this.fallbackColor[3]);
            }
            for (int bucket = 0; bucket < this.bucketCount; bucket++) {
                this.bucketBytes[bucket] = 0;
            }
            // Clears the per-run references; add must not be called again until the next begin.
            this.batcher = null;
            this.font = null;
        }
    }

    void free() {
        for (int digit = 0; digit < DIGITS; digit++) {
            this.bucketScratch[digit].free();
            this.bucketBytes[digit] = 0;
        }
        this.bucketCount = 0;
        // The scratch buffers are released, so the metrics are marked invalid to force a rebuild
        // of the buckets on next use.
        this.metricsValid = false;
    }
}
