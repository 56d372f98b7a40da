package com.pririto.angelica.client.font;

/** One glyph sheet: where each character sits in its texture and how far it advances. */
public interface FontProvider {

    float getUStart(char c);

    float getVStart(char c);

    float getUSize(char c);

    float getVSize(char c);

    /** Advance in font pixels, one pixel of spacing included. */
    float getGlyphW(char c);

    /** GL name of the texture holding the glyph. */
    int getTexture(char c);
}
