package com.pririto.angelica.api.debug;

/** Description of a group a provider registers. */
public final class DebugGroupSpec {

    /** Order used when none is set. */
    public static final int DEFAULT_ORDER = 500;

    private final String id;

    private String titleKey;
    /**
     * -1 means unset; accent() masks to 24 bits, so a set value is never -1.
     */
    private int accent = -1;
    private int side = DebugGroupHandle.LEFT;
    private int order = DEFAULT_ORDER;

    public DebugGroupSpec(final String id) {
        this.id = id;
    }

    /**
     * Optional title: a translation key or a literal string.
     */
    public DebugGroupSpec title(final String keyOrLiteral) {
        this.titleKey = keyOrLiteral;
        return this;
    }

    /** Accent colour (0xRGB) for the title; -1 when unset. */
    public DebugGroupSpec accent(final int rgb) {
        // High bits are dropped: 0xFF112233 is stored as 0x112233.
        this.accent = rgb & 0xFFFFFF;
        return this;
    }

    /**
     * Which column the group renders into: {@link DebugGroupHandle#LEFT} (default) or {@link DebugGroupHandle#RIGHT}.
     */
    public DebugGroupSpec side(final int side) {
        // Stored unchecked; values other than LEFT or RIGHT are kept as given.
        this.side = side;
        return this;
    }

    /**
     * Order within its side. Unspecified groups use {@link #DEFAULT_ORDER}.
     */
    public DebugGroupSpec order(final int order) {
        this.order = order;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public int getAccent() {
        return accent;
    }

    public int getSide() {
        return side;
    }

    public int getOrder() {
        return order;
    }
}
