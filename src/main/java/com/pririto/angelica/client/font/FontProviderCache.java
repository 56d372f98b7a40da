package com.pririto.angelica.client.font;

/** Counts rebuilds of the glyph providers, so anything keyed on glyph metrics can tell they changed. */
public final class FontProviderCache {

    private static int generation;

    private FontProviderCache() {}

    public static int generation() {
        return generation;
    }

    /** A renderer took new glyph providers. */
    static void providersChanged() {
        generation++;
    }
}
