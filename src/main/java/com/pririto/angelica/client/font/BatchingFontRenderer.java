package com.pririto.angelica.client.font;

import com.gtnewhorizon.gtnhlib.bytebuf.MemoryUtilities;
import com.pririto.angelica.config.AngelicaConfig;
import com.pririto.angelica.config.FontConfig;

/**
 * Lays text and rectangles out as quads (six 24-byte vertices each: position, uv, RGBA) into a
 * {@link TextMesh}, and draws meshes in few calls: one per run of quads sharing a texture. A mesh
 * captured with {@link #beginCapture}/{@link #endCapture} can be replayed while the glyph settings
 * hold; everything drawn outside a capture is collected and drawn at {@link #endBatch}, or at once
 * outside a batch.
 */
public class BatchingFontRenderer {

    static final int QUAD_BYTES = 144;
    private static final int LAYER_RECT = 0, LAYER_SHADOW = 1, LAYER_TEXT = 2;

    private final FontProvider ascii;
    private final FontProvider unicode;
    private final float lineHeight;
    /** Collects what is drawn outside a capture. */
    private final TextMesh loose = new TextMesh();
    private TextMesh capture;
    private boolean batching;
    private int layer = LAYER_TEXT;

    /**
     * @param ascii the glyphs of the normal font; @param unicode those of the unicode mode;
     * @param lineHeight the font's glyph height in pixels.
     */
    public BatchingFontRenderer(FontProvider ascii, FontProvider unicode, float lineHeight) {
        this.ascii = ascii;
        this.unicode = unicode;
        this.lineHeight = lineHeight;
        FontProviderCache.providersChanged();
    }

    /** Drawn text changes colour over time, so captured meshes must not be replayed. */
    public static boolean recolorActive() {
        return AngelicaConfig.enableRainbow;
    }

    /** Drops anything cached about a vertex buffer that is about to be deleted. */
    static void forgetVertexSource(int glBufferId) {
        TextMeshDrawer.forget(glBufferId);
    }

    public float getGlyphScaleX() {
        return GlyphScale.current().x();
    }

    public float getGlyphScaleY() {
        return GlyphScale.current().y();
    }

    public FontProvider glyphProvider(char c, boolean unicodeFlag) {
        return unicodeFlag ? unicode : ascii;
    }

    /** Top of a glyph whose line starts at {@code y}: scaled glyphs keep their bottom on the line's baseline. */
    public static float glyphTop(FontProvider provider, float y, float lineHeight, float scaleY) {
        return y + lineHeight - glyphHeight(provider, lineHeight, scaleY);
    }

    public static float glyphHeight(FontProvider provider, float lineHeight, float scaleY) {
        return lineHeight * scaleY;
    }

    public float glyphAdvance(FontProvider provider, char c, boolean bold, float scaleX) {
        if (c == ' ') return provider.getGlyphW(c) * scaleX * FontConfig.whitespaceScale;
        return provider.getGlyphW(c) * scaleX + FontConfig.glyphSpacing + (bold ? 1.0F : 0.0F);
    }

    public float advance(char c, boolean bold, boolean unicodeFlag) {
        return glyphAdvance(glyphProvider(c, unicodeFlag), c, bold, getGlyphScaleX());
    }

    /** Width of {@code [start, end)}, format codes taking no room. */
    public float measure(CharSequence text, int start, int end, boolean unicodeFlag) {
        float width = 0;
        boolean bold = false;
        for (int i = start; i < end; i++) {
            final char c = text.charAt(i);
            if (c == '\u00A7' && i + 1 < end) {
                final long code = FormatCodes.parse(text, i + 1, end);
                if (FormatCodes.kind(code) == 4) bold = true;
                else if (FormatCodes.endsStyles(code)) bold = false;
                i += 1 + FormatCodes.extraChars(code);
            } else {
                width += advance(c, bold, unicodeFlag);
            }
        }
        return width;
    }

    public void beginBatch() {
        batching = true;
    }

    public void endBatch() {
        batching = false;
        flushLoose();
    }

    public void beginCapture(TextMesh mesh) {
        RetainedTextStore.release(mesh);
        mesh.quadCount = 0;
        mesh.commands = 0;
        mesh.captured = false;
        mesh.animated = false;
        capture = mesh;
    }

    /** Seals the capture and draws it. */
    public void endCapture() {
        final TextMesh mesh = capture;
        capture = null;
        mesh.settings = GlyphSettings.current();
        mesh.captured = true;
        TextMeshDrawer.draw(mesh);
    }

    public void abortCapture() {
        capture.commands = 0;
        capture.quadCount = 0;
        capture = null;
    }

    /** Draws a captured mesh again; false when it is stale and must be captured anew. */
    public boolean replay(TextMesh mesh, GlyphSettings settings) {
        if (!mesh.isValid(settings) || mesh.isAnimated()) return false;
        TextMeshDrawer.draw(mesh);
        return true;
    }

    /** Draws a string with its format codes; returns the pen position after it. */
    public float drawString(float x, float y, int argb, boolean shadow, boolean unicodeFlag, CharSequence text, int start, int length) {
        if ((argb & 0xFC000000) == 0) argb |= 0xFF000000;
        if (shadow) {
            final float off = unicodeFlag ? FontConfig.fontShadowOffsetUC : FontConfig.fontShadowOffset;
            layer = LAYER_SHADOW;
            pass(x + off, y + off, argb, true, unicodeFlag, text, start, start + length);
        }
        layer = LAYER_TEXT;
        final float end = pass(x, y, argb, false, unicodeFlag, text, start, start + length);
        if (!batching && capture == null) flushLoose();
        return end;
    }

    public void fillRect(int x1, int y1, int x2, int y2, int argb) {
        layer = LAYER_RECT;
        quad(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), 0, 0, 0, 0, 0, argb, 0, false);
        layer = LAYER_TEXT;
        if (!batching && capture == null) flushLoose();
    }

    /** Binds a glyph texture on unit 0 for callers drawing glyph quads themselves. */
    public void bindGlyphTexture(int texture) {
        TextMeshDrawer.bindTexture(texture);
    }

    private float pass(float x, float y, int argb, boolean shadow, boolean unicodeFlag, CharSequence text, int start, int end) {
        final int alpha = argb & 0xFF000000;
        int color = shadow ? alpha | (argb & 0xFCFCFC) >> 2 : argb;
        boolean bold = false, italic = false, strike = false, underline = false, random = false;
        final float scaleX = getGlyphScaleX(), scaleY = getGlyphScaleY();
        float pen = x;
        for (int i = start; i < end; i++) {
            final char c = text.charAt(i);
            if (c == '\u00A7' && i + 1 < end) {
                final long code = FormatCodes.parse(text, i + 1, end);
                switch (FormatCodes.kind(code)) {
                    case 1, 2 -> color = alpha | FormatCodes.rgb(text, i + 1, code, shadow);
                    case 3 -> random = true;
                    case 4 -> bold = true;
                    case 5 -> strike = true;
                    case 6 -> underline = true;
                    case 7 -> italic = true;
                    case 15 -> color = shadow ? alpha | (argb & 0xFCFCFC) >> 2 : argb;
                    default -> {}
                }
                if (FormatCodes.endsStyles(code)) bold = italic = strike = underline = random = false;
                i += 1 + FormatCodes.extraChars(code);
                continue;
            }
            char glyph = c;
            if (random) {
                glyph = sameWidthGlyph(c, unicodeFlag);
                target().animated = true;
            }
            final FontProvider provider = glyphProvider(glyph, unicodeFlag);
            final float advance = glyphAdvance(provider, glyph, bold, scaleX);
            final int rgb = recolorActive() ? rainbow(pen) | alpha : color;
            if (glyph != ' ') {
                final float top = glyphTop(provider, y, lineHeight, scaleY);
                final float w = provider.getGlyphW(glyph) * scaleX - 1.0F;
                final float h = glyphHeight(provider, lineHeight, scaleY);
                final float u = provider.getUStart(glyph), v = provider.getVStart(glyph);
                final float us = provider.getUSize(glyph), vs = provider.getVSize(glyph);
                final float skew = italic ? 1.0F : 0.0F;
                quad(pen, top, pen + w, top + h, u, v, u + us, v + vs, skew, rgb, provider.getTexture(glyph), unicodeFlag);
                if (bold) quad(pen + 1, top, pen + 1 + w, top + h, u, v, u + us, v + vs, skew, rgb, provider.getTexture(glyph), unicodeFlag);
            }
            if (strike) quad(pen, y + lineHeight / 2 - 0.5F, pen + advance, y + lineHeight / 2 + 0.5F, 0, 0, 0, 0, 0, rgb, 0, false);
            if (underline) quad(pen - 1, y + lineHeight, pen + advance, y + lineHeight + 1, 0, 0, 0, 0, 0, rgb, 0, false);
            pen += advance;
        }
        return pen;
    }

    private char sameWidthGlyph(char c, boolean unicodeFlag) {
        final float w = glyphProvider(c, unicodeFlag).getGlyphW(c);
        for (int tries = 0; tries < 32; tries++) {
            final char r = (char) (33 + (int) (Math.random() * 94));
            if (glyphProvider(r, unicodeFlag).getGlyphW(r) == w) return r;
        }
        return c;
    }

    private static int rainbow(float x) {
        final float hue = (System.nanoTime() / 2.0E9F + x / 100.0F) % 1.0F;
        return java.awt.Color.HSBtoRGB(hue, 0.8F, 1.0F) & 0xFFFFFF;
    }

    private TextMesh target() {
        return capture != null ? capture : loose;
    }

    /** Appends one quad (two triangles); the top edge is shifted right by {@code skew}. */
    private void quad(float x1, float y1, float x2, float y2, float u1, float v1, float u2, float v2, float skew, int argb,
        int texture, boolean unicodeFlag) {
        final TextMesh mesh = target();
        final int q = mesh.quadCount;
        mesh.reserveVertexBytes((q + 1) * QUAD_BYTES);
        // RGBA bytes in memory order, as a little-endian int.
        final int rgba = (argb >>> 24) << 24 | (argb & 0xFF) << 16 | (argb & 0xFF00) | (argb >> 16 & 0xFF);
        long a = mesh.address + (long) q * QUAD_BYTES;
        a = vertex(a, x1 + skew, y1, u1, v1, rgba);
        a = vertex(a, x1, y2, u1, v2, rgba);
        a = vertex(a, x2, y2, u2, v2, rgba);
        a = vertex(a, x2, y2, u2, v2, rgba);
        a = vertex(a, x2 + skew, y1, u2, v1, rgba);
        vertex(a, x1 + skew, y1, u1, v1, rgba);
        mesh.quadCount = q + 1;
        final int last = mesh.commands - 1;
        if (last >= 0 && mesh.commandTexture[last] == texture && mesh.commandLayer[last] == layer
            && mesh.commandUnicode[last] == unicodeFlag && mesh.commandStart[last] + mesh.commandCount[last] == q) {
            mesh.commandCount[last]++;
        } else {
            mesh.addCommand(q, 1, texture, unicodeFlag, layer);
        }
    }

    private static long vertex(long a, float x, float y, float u, float v, int rgba) {
        MemoryUtilities.memPutFloat(a, x);
        MemoryUtilities.memPutFloat(a + 4, y);
        MemoryUtilities.memPutFloat(a + 8, 0.0F);
        MemoryUtilities.memPutFloat(a + 12, u);
        MemoryUtilities.memPutFloat(a + 16, v);
        MemoryUtilities.memPutInt(a + 20, rgba);
        return a + 24;
    }

    private void flushLoose() {
        if (loose.quadCount == 0) return;
        TextMeshDrawer.drawInline(loose);
        loose.quadCount = 0;
        loose.commands = 0;
    }
}
