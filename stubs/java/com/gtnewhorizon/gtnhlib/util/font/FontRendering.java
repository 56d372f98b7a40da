// Stand-in for GTNHLib's FontRendering: the text preprocessor's switch for whether a hex colour
// code also ends the active styles, as a plain colour code does.
package com.gtnewhorizon.gtnhlib.util.font;

public final class FontRendering {

    public static boolean hexColorResetsStyles = true;

    private FontRendering() {}

    public static boolean hexColorResetsStyles() {
        return hexColorResetsStyles;
    }
}
