package com.pririto.angelica.api.debug;

/** Kind of a debug-screen entry. */
public enum DebugEntryCategory {

    /** Text-type entries. */
    SCREEN_TEXT("angelica.debug.options.category.text"),

    /** Renderer entries. */
    RENDERER("angelica.debug.options.category.renderer");

    /** Translation key for the category's label. */
    public final String translationKey;

    /**
     * The key is stored as given and exposed through the public final field.
     */
    DebugEntryCategory(final String translationKey) {
        this.translationKey = translationKey;
    }
}
