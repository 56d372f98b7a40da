package com.pririto.angelica.common;

import net.minecraft.tileentity.TileEntity;

/**
 * Test tile for the translucent tile-renderer checks; {@code variant} picks the layout its renderer draws.
 * Renderers bind by class, so each test renderer has a subclass of its own.
 */
public class TileTesrTranslucentTest extends TileEntity {
    private final int variant;

    public TileTesrTranslucentTest() {
        this(0);
    }

    public TileTesrTranslucentTest(int variant) {
        this.variant = variant;
    }

    public int variant() {
        return variant;
    }

    public static final class Model extends TileTesrTranslucentTest {
        public Model(int variant) {
            super(variant);
        }
    }

    public static final class Decal extends TileTesrTranslucentTest {
    }

    public static final class Glow extends TileTesrTranslucentTest {
    }
}
