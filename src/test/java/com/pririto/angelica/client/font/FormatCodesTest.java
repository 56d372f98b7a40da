/*
 * Measures formatted strings with a batcher whose two font sources report every glyph as 6 wide,
 * then compares each result with a hand-worked width.
 */
package com.pririto.angelica.client.font;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FormatCodesTest {

    /** Widths through the batcher: codes take no room, bold adds a pixel until a colour or reset ends it. */
    @Test
    void codesInMeasuredText() {
        // Only the glyph width matters to measure here, so every texture coordinate is zero and
        // every glyph uses texture 1.
        final FontProvider sixWide = new FontProvider() {
            public float getUStart(char c) { return 0; }
            public float getVStart(char c) { return 0; }
            public float getUSize(char c) { return 0; }
            public float getVSize(char c) { return 0; }
            public float getGlyphW(char c) { return 6; }
            public int getTexture(char c) { return 1; }
        };
        final BatchingFontRenderer r = new BatchingFontRenderer(sixWide, sixWide, 8);
        // Each width is 6 per drawn glyph plus 1 per bold glyph: §lA§rB is 7 + 6 = 13, §lA§oB
        // keeps bold for both (14), §#FF8000A counts only the A (6), §#FF80A is expected as five
        // drawn glyphs (30), and upper-case §L still adds the bold pixel (7).
        final String[] texts = {"AB", "\u00a7lAB", "\u00a7lA\u00a7rB", "\u00a7lA\u00a7cB", "\u00a7lA\u00a7oB", "\u00a7#FF8000A", "\u00a7#FF80A", "\u00a7LA"};
        final float[] widths = {12, 14, 13, 13, 14, 6, 30, 7};
        for (int i = 0; i < texts.length; i++) assertEquals(widths[i], r.measure(texts[i], 0, texts[i].length(), false), texts[i]);
    }
}
