// Stand-in for the game's FontRenderer: a 16x16 glyph sheet of Latin-1 drawn from a JDK font
// (java.awt, works headless), section-sign colour/bold codes, widths, trimming and wrapping. As the
// mod's FontRenderer mixin does, it carries a batching renderer whose glyphs come from this sheet;
// the mixin's interface sits on the subclass {@link Batched} the game creates, since Java 17
// rejects an instanceof test that the static type already passes.
package net.minecraft.client.gui;

import com.pririto.angelica.glsm.GLSMCurrentAttribs;
import com.pririto.angelica.glsm.GLStateManager;
import com.pririto.angelica.client.font.BatchingFontRenderer;
import com.pririto.angelica.client.font.FontProvider;
import com.pririto.angelica.mixins.interfaces.FontRendererAccessor;
import com.pririto.angelica.glsm.GLSMBlend;
import com.pririto.angelica.glsm.GLSMEnable;
import com.pririto.angelica.glsm.GLSMTextures;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class FontRenderer implements FontProvider {
    private static final String CODES = "0123456789abcdefklmnor";
    /** FONT_HEIGHT */
    public int field_78288_b = 9;
    /** unicodeFlag */
    public boolean field_78293_l;
    private final int[] charWidth = new int[256];
    private final int[] colorCode = new int[32];
    private final BufferedImage sheet = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
    private int texture = -1;
    private BatchingFontRenderer batcher;

    public FontRenderer() {
        for (int i = 0; i < 32; i++) {
            int j = (i >> 3 & 1) * 85;
            int r = (i >> 2 & 1) * 170 + j, g = (i >> 1 & 1) * 170 + j, b = (i & 1) * 170 + j;
            if (i == 6) r += 85;
            if (i >= 16) {
                r /= 4;
                g /= 4;
                b /= 4;
            }
            colorCode[i] = (r & 255) << 16 | (g & 255) << 8 | b & 255;
        }
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.setColor(Color.WHITE);
        FontMetrics fm = g.getFontMetrics();
        for (int c = 32; c < 256; c++) {
            if (c >= 127 && c < 160) continue;
            g.drawString(String.valueOf((char) c), (c & 15) * 16, (c >> 4) * 16 + fm.getAscent() - 1);
            charWidth[c] = Math.round(fm.charWidth((char) c) / 2.0F) + 1;
        }
        charWidth[' '] = 4;
        g.dispose();
    }

    private void upload() {
        texture = GLSMTextures.glGenTextures();
        ByteBuffer buf = BufferUtils.createByteBuffer(256 * 256 * 4);
        for (int argb : sheet.getRGB(0, 0, 256, 256, null, 0, 256)) {
            buf.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
        }
        buf.flip();
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GLSMTextures.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, 256, 256, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
    }

    /** getCharWidth */
    public int func_78263_a(char c) {
        if (c == '\u00a7') return -1;
        return c < 256 ? charWidth[c] : 6;
    }

    /** getUnicodeFlag */
    public boolean func_82883_a() {
        return field_78293_l;
    }

    /** drawStringWithShadow */
    public int func_78261_a(String text, int x, int y, int color) {
        return func_85187_a(text, x, y, color, true);
    }

    /** drawString */
    public int func_78276_b(String text, int x, int y, int color) {
        return func_85187_a(text, x, y, color, false);
    }

    /** drawString with optional shadow; returns the end x */
    public int func_85187_a(String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (texture == -1) upload();
        GLSMEnable.glEnable(GL11.GL_TEXTURE_2D);
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GLSMEnable.glEnable(GL11.GL_BLEND);
        GLSMBlend.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        int end = x;
        if (shadow) render(text, x + 1, y + 1, (color & 0xFCFCFC) >> 2 | color & 0xFF000000, true);
        end = Math.max(end, render(text, x, y, color, false));
        GLSMCurrentAttribs.glColor4f(1, 1, 1, 1);
        return end + (shadow ? 1 : 0);
    }

    private int render(String text, float x, float y, int color, boolean shadow) {
        float alpha = (color >>> 24) / 255.0F;
        setColor(color & 0xFFFFFF, alpha);
        boolean bold = false;
        GLStateManager.syncFixedFunction(); // the mod's fixed-function draw hook: its shadowed matrices and attributes reach GL
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                int code = CODES.indexOf(Character.toLowerCase(text.charAt(++i)));
                if (code < 16) {
                    bold = false;
                    setColor(code < 0 ? color & 0xFFFFFF : colorCode[code + (shadow ? 16 : 0)], alpha);
                } else if (code == 17) {
                    bold = true;
                } else if (code == 21) {
                    bold = false;
                    setColor(color & 0xFFFFFF, alpha);
                }
                continue;
            }
            glyph(c, x, y);
            if (bold) glyph(c, x + 1, y);
            x += func_78263_a(c) + (bold ? 1 : 0);
        }
        GL11.glEnd();
        return (int) x;
    }

    private static void setColor(int rgb, float alpha) {
        // Outside a glBegin block the shadow's colour is what the draw hook sends; inside it GL's.
        GLSMCurrentAttribs.glColor4f((rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F, alpha);
        GL11.glColor4f((rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F, alpha);
    }

    private static void glyph(char c, float x, float y) {
        if (c >= 256) c = '?';
        float u = (c & 15) / 16.0F, v = (c >> 4) / 16.0F, s = 1 / 16.0F;
        GL11.glTexCoord2f(u, v);
        GL11.glVertex2f(x, y);
        GL11.glTexCoord2f(u, v + s);
        GL11.glVertex2f(x, y + 8);
        GL11.glTexCoord2f(u + s, v + s);
        GL11.glVertex2f(x + 8, y + 8);
        GL11.glTexCoord2f(u + s, v);
        GL11.glVertex2f(x + 8, y);
    }

    /** getStringWidth */
    public int func_78256_a(String text) {
        return text == null ? 0 : widthTo(text, text.length());
    }

    private int widthTo(String text, int end) {
        int width = 0;
        boolean bold = false;
        for (int i = 0; i < end; i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < end) {
                char code = Character.toLowerCase(text.charAt(++i));
                if (code == 'l') bold = true;
                else if (code == 'r' || CODES.indexOf(code) >= 0 && CODES.indexOf(code) < 16) bold = false;
                continue;
            }
            width += func_78263_a(c) + (bold ? 1 : 0);
        }
        return width;
    }

    /** trimStringToWidth: the longest prefix not wider than width */
    public String func_78269_a(String text, int width) {
        int end = 0;
        while (end < text.length() && widthTo(text, end + 1) <= width) end++;
        return text.substring(0, end);
    }

    /** listFormattedStringToWidth: word-wrapped lines, each starting with the codes in force */
    public List<String> func_78271_c(String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            String rest = para;
            String carry = "";
            do {
                String line = carry + rest;
                String fit = func_78269_a(line, width);
                if (fit.length() < line.length()) {
                    int space = fit.lastIndexOf(' ');
                    if (space > carry.length()) fit = fit.substring(0, space);
                    if (fit.length() <= carry.length()) fit = line.substring(0, Math.min(line.length(), carry.length() + 1));
                }
                lines.add(fit);
                rest = line.substring(fit.length()).stripLeading();
                carry = formats(fit);
            } while (!rest.isEmpty());
        }
        return lines;
    }

    /** The colour and style codes in force at the end of the text. */
    private static String formats(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = text.indexOf('\u00a7'); i >= 0 && i + 1 < text.length(); i = text.indexOf('\u00a7', i + 1)) {
            int code = CODES.indexOf(Character.toLowerCase(text.charAt(i + 1)));
            if (code < 16 || code == 21) out.setLength(0);
            if (code >= 0 && code != 21) out.append('\u00a7').append(text.charAt(i + 1));
        }
        return out.toString();
    }

    public BatchingFontRenderer angelica$getBatcher() {
        if (batcher == null) batcher = new BatchingFontRenderer(this, this, 8.0F);
        return batcher;
    }

    public float angelica$drawStringBatched(String text, int x, int y, int color, boolean shadow) {
        return angelica$getBatcher().drawString(x, y, color, shadow, field_78293_l, text, 0, text.length());
    }

    // The sheet as a glyph provider: 16x16 cells of 16 px, one GUI pixel being two sheet pixels.

    @Override
    public float getUStart(char c) {
        return ((c < 256 ? c : '?') & 15) / 16.0F;
    }

    @Override
    public float getVStart(char c) {
        return ((c < 256 ? c : '?') >> 4) / 16.0F;
    }

    @Override
    public float getUSize(char c) {
        return (func_78263_a(c) - 1) / 128.0F;
    }

    @Override
    public float getVSize(char c) {
        return 1 / 16.0F;
    }

    @Override
    public float getGlyphW(char c) {
        return func_78263_a(c);
    }

    @Override
    public int getTexture(char c) {
        if (texture == -1) upload();
        return texture;
    }

    public static class Batched extends FontRenderer implements FontRendererAccessor {
    }
}
