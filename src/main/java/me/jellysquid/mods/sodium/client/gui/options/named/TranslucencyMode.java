package me.jellysquid.mods.sodium.client.gui.options.named;

/** How translucent geometry is ordered: plain draw order, per-layer composite, or composite plus depth peeling. */
public enum TranslucencyMode {
    FAST(false),
    LAYERED(true),
    FANCY(true);

    private final boolean composites;

    TranslucencyMode(boolean composites) {
        this.composites = composites;
    }

    /** Whether translucent passes draw into layers composited at the end of the frame. */
    public boolean composites() {
        return composites;
    }
}
