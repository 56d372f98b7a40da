package com.pririto.angelica.client.font;

import com.gtnewhorizon.gtnhlib.util.font.FontRendering;

/**
 * Decodes one {@code §} format code into a packed long: kind in bits 0-3 (0 unknown, 1 palette
 * colour, 2 hex colour {@code §#RRGGBB}, 3-7 the styles k-o, 15 reset), extra characters after the
 * code letter in bits 4-11, and bit 12 set when the code ends the active styles.
 */
public final class FormatCodes {

    private static final long ENDS_STYLES = 1L << 12;

    private FormatCodes() {}

    /** @param index the character after {@code §}; {@code end} bounds the text. */
    public static long parse(CharSequence text, int index, int end) {
        if (index >= end) return 0;
        final char c = Character.toLowerCase(text.charAt(index));
        if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) return 1 | ENDS_STYLES;
        if (c >= 'k' && c <= 'o') return 3 + (c - 'k');
        if (c == 'r') return 15 | ENDS_STYLES;
        if (c == '#' && index + 7 <= end) {
            for (int i = index + 1; i < index + 7; i++) {
                if (Character.digit(text.charAt(i), 16) < 0) return 0;
            }
            return 2 | (6 << 4) | (FontRendering.hexColorResetsStyles() ? ENDS_STYLES : 0);
        }
        return 0;
    }

    public static int kind(long code) {
        return (int) (code & 15);
    }

    public static int extraChars(long code) {
        return (int) ((code >> 4) & 255);
    }

    public static boolean endsStyles(long code) {
        return (code & ENDS_STYLES) != 0;
    }

    /** The ARGB-less RGB of a colour code starting at {@code index} (the character after {@code §}). */
    public static int rgb(CharSequence text, int index, long code, boolean shadow) {
        int rgb;
        if (kind(code) == 2) {
            rgb = Integer.parseInt(text.subSequence(index + 1, index + 7).toString(), 16);
        } else {
            final int i = Character.digit(text.charAt(index), 16);
            // The palette of the 16 chat colours.
            final int base = (i >> 3 & 1) * 85;
            rgb = ((i >> 2 & 1) * 170 + base) << 16 | ((i >> 1 & 1) * 170 + base) << 8 | ((i & 1) * 170 + base);
            if (i == 6) rgb += 85 << 16;
        }
        return shadow ? (rgb & 0xFCFCFC) >> 2 : rgb;
    }
}
