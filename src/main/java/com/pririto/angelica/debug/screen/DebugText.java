package com.pririto.angelica.debug.screen;

import com.pririto.angelica.client.font.BatchingFontRenderer;
import com.pririto.angelica.client.font.FormatCodes;
import com.pririto.angelica.glsm.GLSMDepthStencilAlpha;

import net.minecraft.client.gui.FontRenderer;

/**
 * The text model behind the debug overlay: inline format codes ({@code §}), style-preserving word wrap, and drawing with the primitives an
 * overlay needs (advance, measure, draw, rect).
 *
 * <p>
 * {@link Batched} implements it over the {@link BatchingFontRenderer}. Wrapped text is written into a slot-owned buffer instead of allocating a
 * new one.
 */
public abstract class DebugText {

    /** Minecraft's inline format character. */
    static final char FORMAT = '\u00A7';

    /** Mutable §-state carried across the text being scanned. */
    static final class Format {

        /** Where the most recent (current) colour code starts, and its length; 0 when nothing has been set. */
        int colorStart;
        int colorLength;
        /**
         * Bitmask of active styles, indexed by format kind; bit {@code k} set means the style code is active. Cleared wholesale by a code that ends
         * styling. Only the style bits ({@code k} 3–7) are set — colour codes are tracked separately via {@link #colorStart}.
         */
        int styles;

        void reset() {
            colorStart = 0;
            colorLength = 0;
            styles = 0;
        }

        void copyFrom(Format other) {
            colorStart = other.colorStart;
            colorLength = other.colorLength;
            styles = other.styles;
        }
    }

    /**
     * Scratch states reused by every wrap call, so an instance must not wrap two slots at once.
     */
    private final Format format = new Format();
    private final Format atSpace = new Format();

    /**
     * Records the format code starting at {@code index} into {@code state}, and returns its length. Decodes via {@link FormatCodes#parse} and
     * {@link FormatCodes#kind}; the length is {@code 2 + extraChars}.
     */
    static int applyFormat(CharSequence text, int index, int end, Format state) {
        long fmt = FormatCodes.parse(text, index + 1, end);
        // Codes may be longer than two characters; the extra characters are part of this code and
        // are skipped with it.
        int length = 2 + FormatCodes.extraChars(fmt);
        switch (FormatCodes.kind(fmt)) {
            case 1, 2 -> {
                state.colorStart = index;
                state.colorLength = length;
            }
            case 3, 4, 5, 6, 7 -> state.styles |= 1 << FormatCodes.kind(fmt);
            // Kind 15 clears the colour only; colorStart keeps its old value but is ignored while
            // the length is 0.
            case 15 -> state.colorLength = 0;
            default -> {}
        }
        // Codes that end styling clear every active style.
        if (FormatCodes.endsStyles(fmt)) {
            state.styles = 0;
        }
        return length;
    }

    /** Horizontal advance of a single character in the font's own units, bold or not. */
    protected abstract float advance(char c, boolean bold);

    /** Width of the run {@code [start, endExclusive)}. */
    public abstract float measure(CharSequence text, int start, int endExclusive);

    /** {@link #measure} rounded up to whole units. */
    public int width(CharSequence text, int start, int endExclusive) {
        return (int) Math.ceil(measure(text, start, endExclusive));
    }

    /** Draws the run {@code [start, endExclusive)} at {@code (x, y)}, honouring its inline format codes. */
    public abstract void draw(CharSequence text, int start, int endExclusive, float x, float y, int argbColor);

    /** A solid rect. */
    public abstract void rect(int x1, int y1, int x2, int y2, int argbColor);

    /** Copies {@code text} without its format codes. */
    static void appendStripped(StringBuilder out, CharSequence text) {
        int last = text.length() - 1;
        for (int i = 0; i <= last; i++) {
            char c = text.charAt(i);
            // A format character with nothing after it is a literal (wrapping treats it the same way);
            // a code's extra characters are skipped with it.
            if (c != FORMAT || i >= last) {
                out.append(c);
            } else {
                i += 1 + FormatCodes.extraChars(FormatCodes.parse(text, i + 1, last + 1));
            }
        }
    }

    /**
     * Wraps the slot's text into rows no wider than {@code budget}, in the same units as {@link #measure}. Each continuation row starts with the
     * colour and styles in effect where the previous row ended.
     */
    final void wrap(DebugGroupContents.Slot slot, int budget) {
        CharSequence src = slot.text;
        StringBuilder out = slot.wrapped;
        int len = src.length();
        Format state = format;
        Format spaceState = atSpace;
        state.reset();
        out.setLength(0);

        int rowStart = 0;
        float pen = 0f;
        boolean rowHasContent = false;
        // Last breakable space on the current row: where it went into `out`/`src`, and the state a row starting after it carries.
        int spaceOut = -1;
        int spaceSrc = -1;
        float penAtSpace = 0f;

        int i = 0;
        while (i < len) {
            char c = src.charAt(i);
            // A trailing format character is not a code; it falls through and is drawn as a
            // literal.
            if (c == FORMAT && i + 1 < len) {
                int n = applyFormat(src, i, len, state);
                out.append(src, i, i + n);
                i += n;
                continue;
            }
            // Bit 4 is the bold style (kind 4), so advances are measured bold only while that
            // style is active.
            float adv = advance(c, (state.styles & 0x10) != 0);
            // A row always takes at least one character, so a single glyph wider than the budget
            // still advances instead of looping forever.
            if (rowHasContent && pen + adv > budget) {
                if (c == ' ') {
                    // The space is what ends the row: drop it.
                    slot.addRow(rowStart, out.length(), pen);
                    i++;
                } else if (spaceOut >= 0) {
                    // Rewind to the last space: the word it interrupted moves, whole, to the next line.
                    slot.addRow(rowStart, spaceOut, penAtSpace);
                    out.setLength(spaceOut);
                    state.copyFrom(spaceState);
                    // Resuming at the character after the space drops that space from the output;
                    // the interrupted word is re-scanned with the state saved at the space.
                    i = spaceSrc + 1;
                } else {
                    // One word wider than the panel: hard-break mid-word rather than emit an empty row.
                    slot.addRow(rowStart, out.length(), pen);
                }
                rowStart = out.length();
                // Continuation keeps the colour and styles in effect.
                if (state.colorLength > 0) {
                    // The colour code is copied from the source text, using the position recorded
                    // when it was parsed.
                    out.append(src, state.colorStart, state.colorStart + state.colorLength);
                }
                for (int k = 3; k <= 7; k++) {
                    if ((state.styles & (1 << k)) != 0) {
                        // Style kinds 3 to 7 are re-emitted as the codes 'k' to 'o', e.g. kind 4
                        // becomes "§l".
                        out.append(FORMAT).append((char) ('k' + k - 3));
                    }
                }
                pen = 0f;
                rowHasContent = false;
                // Only the space is forgotten; pen and state carry the re-emitted codes, which
                // take no width.
                spaceOut = -1;
                continue;
            }
            if (c == ' ' && rowHasContent) {
                spaceOut = out.length();
                spaceSrc = i;
                penAtSpace = pen;
                spaceState.copyFrom(state);
            }
            out.append(c);
            pen += adv;
            rowHasContent = true;
            i++;
        }
        // A slot always owns at least one row.
        if (rowHasContent || slot.rowCount == 0) {
            slot.addRow(rowStart, out.length(), pen);
        }
    }

    public static final class Batched extends DebugText {

        private final FontRenderer font;
        final BatchingFontRenderer batcher;
        private boolean depthWasEnabled;

        public Batched(FontRenderer font, BatchingFontRenderer batcher) {
            this.font = font;
            this.batcher = batcher;
        }

        @Override
        protected float advance(char c, boolean bold) {
            return batcher.advance(c, bold, font.func_82883_a());
        }

        @Override
        public float measure(CharSequence text, int start, int endExclusive) {
            return batcher.measure(text, start, endExclusive, font.func_82883_a());
        }

        @Override
        public void draw(CharSequence text, int start, int endExclusive, float x, float y, int argbColor) {
            batcher.drawString(x, y, argbColor, false, font.func_82883_a(), text, start, endExclusive - start);
        }

        /** Disables the depth test, remembering whether it was on for {@link #endRects}. */
        public void beginRects() {
            // Captured before disabling so endRects restores the exact prior state; beginRects and
            // endRects must be paired.
            depthWasEnabled = GLSMDepthStencilAlpha.getDepthTest().isEnabled();
            GLSMDepthStencilAlpha.disableDepthTest();
        }

        @Override
        public void rect(int x1, int y1, int x2, int y2, int argbColor) {
            batcher.fillRect(x1, y1, x2, y2, argbColor);
        }

        public void endRects() {
            if (depthWasEnabled) {
                GLSMDepthStencilAlpha.enableDepthTest();
            }
        }
    }

}
