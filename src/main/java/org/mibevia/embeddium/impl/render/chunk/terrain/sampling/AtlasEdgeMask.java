package org.mibevia.embeddium.impl.render.chunk.terrain.sampling;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.mibevia.embeddium.impl.common.util.NativeBuffer;
import org.mibevia.embeddium.impl.gl.GlObject;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.taumc.celeritas.lwjgl.LWJGLServiceProvider;

/**
 * Per-cell edge-continuity mask for a block texture atlas. Each texel corresponds to an atlas cell
 * of {@code 1 << mipLevels} texels. It records the
 * {@link #BORDER_LEFT}/{@link #BORDER_RIGHT}/{@link #BORDER_TOP}/{@link #BORDER_BOTTOM} bits where
 * the cell sits on the edge of its sprite's content and does not continue into an adjacent cell of
 * the same sprite, plus the {@link #FALLBACK} bit for cells that are inside no single sprite's aligned
 * content (unowned, shared between sprites or straddling sprite boundaries). Cells away from any edge
 * carry no bits.
 */
public final class AtlasEdgeMask extends GlObject {
    public static final int BORDER_LEFT = 0x01;
    public static final int BORDER_RIGHT = 0x02;
    public static final int BORDER_TOP = 0x04;
    public static final int BORDER_BOTTOM = 0x08;
    public static final int FALLBACK = 0x10;

    private static final int NO_OWNER = -1;

    private final int atlasWidth;
    private final int atlasHeight;
    private final int mipLevels;
    private final int cellsX;
    private final int cellsY;
    private byte[] pendingData;

    private AtlasEdgeMask(int atlasWidth, int atlasHeight, int mipLevels, int cellsX, int cellsY, byte[] data) {
        this.atlasWidth = atlasWidth;
        this.atlasHeight = atlasHeight;
        this.mipLevels = mipLevels;
        this.cellsX = cellsX;
        this.cellsY = cellsY;
        this.pendingData = data;
        this.setHandle(LWJGLServiceProvider.LWJGL.glGenTextures());
    }

    /**
     * Build an edge mask from the source texture's sprite rectangles. Returns null when
     * {@code mipLevels} is below 1 or the atlas has no positive size.
     */
    @Nullable
    public static AtlasEdgeMask create(int atlasWidth, int atlasHeight, int mipLevels, int[] spriteRects) {
        if (mipLevels < 1 || atlasWidth <= 0 || atlasHeight <= 0) {
            return null;
        }

        int cellMask = (1 << mipLevels) - 1;
        // Dimensions are rounded up to whole cells. For example, width 100 with mipLevels 4 gives
        // cellMask 15 and (100 + 15) >> 4 = 7 cells, so the last cell covers texels 96 to 111.
        int cellsX = (atlasWidth + cellMask) >> mipLevels;
        int cellsY = (atlasHeight + cellMask) >> mipLevels;
        return new AtlasEdgeMask(atlasWidth, atlasHeight, mipLevels, cellsX, cellsY,
                computeCellFlags(cellsX, cellsY, mipLevels, spriteRects));
    }

    /** Rasterize sprite rectangles ({@code x, y, width, height}) into per-cell border flags. */
    static byte[] computeCellFlags(int cellsX, int cellsY, int mipLevels, int[] spriteRects) {
        int cellMask = (1 << mipLevels) - 1;
        int[] owners = new int[cellsX * cellsY];
        boolean[] fallback = new boolean[cellsX * cellsY];
        Arrays.fill(owners, NO_OWNER);

        // Rectangles are read four ints at a time; trailing values that do not make a full group
        // of four are ignored.
        for (int sprite = 0; sprite < spriteRects.length / 4; sprite++) {
            int x = spriteRects[sprite * 4];
            int y = spriteRects[sprite * 4 + 1];
            int width = spriteRects[sprite * 4 + 2];
            int height = spriteRects[sprite * 4 + 3];
            // Empty or negative-size rectangles claim no cells.
            if (width <= 0 || height <= 0) {
                continue;
            }

            // Cells fully covered by the sprite's content: the sprite starts on a cell boundary
            // and its last row/column does not extend into a shared partial cell.
            boolean aligned = (x & cellMask) == 0 && (y & cellMask) == 0;
            boolean partialX = ((x + width) & cellMask) != 0;
            boolean partialY = ((y + height) & cellMask) != 0;
            // Negative origins are clamped to cell 0.
            int cx0 = Math.max(0, x >> mipLevels);
            int cy0 = Math.max(0, y >> mipLevels);
            // The end index is rounded up so that a partial last cell is included, and it is
            // clamped so that rectangles extending past the atlas stay within the grid.
            int cx1 = Math.min(cellsX, (x + width + cellMask) >> mipLevels);
            int cy1 = Math.min(cellsY, (y + height + cellMask) >> mipLevels);

            for (int cy = cy0; cy < cy1; cy++) {
                for (int cx = cx0; cx < cx1; cx++) {
                    int cell = cy * cellsX + cx;
                    if (owners[cell] == NO_OWNER) {
                        owners[cell] = sprite;
                    } else {
                        // A second sprite touching an owned cell makes the cell shared. The first
                        // owner is kept, but the fallback bit overrides it when the flags are
                        // written out.
                        fallback[cell] = true;
                    }
                    // A sprite that starts off a cell boundary, or ends partway through a cell,
                    // shares those cells with whatever is next to it, so they are marked fallback
                    // even when this sprite is their only owner.
                    if (!aligned || (partialX && cx == cx1 - 1) || (partialY && cy == cy1 - 1)) {
                        fallback[cell] = true;
                    }
                }
            }
        }

        byte[] data = new byte[cellsX * cellsY];
        for (int cy = 0; cy < cellsY; cy++) {
            for (int cx = 0; cx < cellsX; cx++) {
                int cell = cy * cellsX + cx;
                if (owners[cell] == NO_OWNER || fallback[cell]) {
                    data[cell] = FALLBACK;
                    continue;
                }
                int flags = 0;
                if (!continuesSprite(owners, fallback, cellsX, cellsY, cell, cx - 1, cy)) {
                    flags |= BORDER_LEFT;
                }
                if (!continuesSprite(owners, fallback, cellsX, cellsY, cell, cx + 1, cy)) {
                    flags |= BORDER_RIGHT;
                }
                if (!continuesSprite(owners, fallback, cellsX, cellsY, cell, cx, cy - 1)) {
                    flags |= BORDER_TOP;
                }
                if (!continuesSprite(owners, fallback, cellsX, cellsY, cell, cx, cy + 1)) {
                    flags |= BORDER_BOTTOM;
                }
                data[cell] = (byte) flags;
            }
        }
        return data;
    }

    private static boolean continuesSprite(int[] owners, boolean[] fallback, int cellsX, int cellsY,
                                           int cell, int nx, int ny) {
        // Cells on the grid boundary always get the border bit for that side.
        if (nx < 0 || ny < 0 || nx >= cellsX || ny >= cellsY) {
            return false;
        }
        int neighbor = ny * cellsX + nx;
        // A neighbour continues the sprite only when it has the same owner and is not fallback.
        // Two unowned cells both hold NO_OWNER, but this code is never reached for an unowned cell
        // because such cells are written as FALLBACK first.
        return owners[neighbor] == owners[cell] && !fallback[neighbor];
    }

    /** Upload the pending mask data to the currently bound 2D texture. */
    public void upload() {
        // Data is consumed once: after the first call pendingData is null, and later calls do
        // nothing.
        byte[] bytes = this.pendingData;
        if (bytes == null) {
            return;
        }
        this.pendingData = null;

        var buffer = new NativeBuffer(bytes.length);
        try {
            ByteBuffer bb = buffer.getDirectBuffer();
            bb.put(bytes);
            // The position is rewound so that glTexImage2D reads from the start of the buffer and
            // not from the end left by put.
            bb.position(0);

            LWJGLServiceProvider.LWJGL.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            // Unpack state is reset before the upload so that leftover row-length or skip settings
            // from earlier uploads cannot shift or crop the cellsX by cellsY byte grid.
            LWJGLServiceProvider.LWJGL.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            LWJGLServiceProvider.LWJGL.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            // Alignment 1 is required because a row is cellsX bytes and need not be a multiple of
            // 4; with the default of 4, any width that isn't a multiple of 4 would be read with
            // padding that isn't there.
            LWJGLServiceProvider.LWJGL.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);

            LWJGLServiceProvider.LWJGL.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            LWJGLServiceProvider.LWJGL.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            // Only level 0 is allocated, so limiting MAX_LEVEL keeps the texture complete without
            // mipmaps.
            LWJGLServiceProvider.LWJGL.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);

            LWJGLServiceProvider.LWJGL.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8UI, this.cellsX, this.cellsY,
                    0, GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_BYTE, bb);

            // Alignment is put back to 4, its GL default, so later uploads that expect the default
            // still work. The other three unpack values are left at 0, which are also their
            // defaults.
            LWJGLServiceProvider.LWJGL.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        } finally {
            buffer.free();
        }
    }

    public int atlasWidth() {
        return this.atlasWidth;
    }

    public int atlasHeight() {
        return this.atlasHeight;
    }

    public int mipLevels() {
        return this.mipLevels;
    }

    /** The atlas cell size in texels. */
    public int cellSize() {
        return 1 << this.mipLevels;
    }

    public int cellsX() {
        return this.cellsX;
    }

    public int cellsY() {
        return this.cellsY;
    }

    @Override
    protected void destroyInternal() {
        LWJGLServiceProvider.LWJGL.glDeleteTextures(this.handle());
    }
}
