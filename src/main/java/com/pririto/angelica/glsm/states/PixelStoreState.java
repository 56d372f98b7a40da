package com.pririto.angelica.glsm.states;

import com.pririto.angelica.glsm.backend.BackendManager;

import org.lwjgl.opengl.GL11;

/**
 * Immutable pixel-store parameters of one direction (pack or unpack); snapshots are shared by
 * reference, a change makes a new instance.
 */
public final class PixelStoreState {
    public static final PixelStoreState DEFAULT = new PixelStoreState(0, 0, 0, 4);
    // GL_PACK_ROW_LENGTH; the skip rows/pixels and alignment follow, unpack names are 0x10 lower.
    private static final int PACK_ROW_LENGTH = GL11.GL_PACK_ROW_LENGTH;

    private final int rowLength, skipRows, skipPixels, alignment;

    public PixelStoreState(int rowLength, int skipRows, int skipPixels, int alignment) {
        this.rowLength = rowLength;
        this.skipRows = skipRows;
        this.skipPixels = skipPixels;
        this.alignment = alignment;
    }

    public int rowLength() { return rowLength; }
    public int skipRows() { return skipRows; }
    public int skipPixels() { return skipPixels; }
    public int alignment() { return alignment; }

    private int value(int i) {
        return i == 0 ? rowLength : i == 1 ? skipRows : i == 2 ? skipPixels : alignment;
    }

    /** Sends to the backend only the parameters that differ between {@code current} and {@code target}. */
    public static void applyDiff(PixelStoreState current, PixelStoreState target, boolean pack) {
        if (current == target) return;
        for (int i = 0; i < 4; i++) {
            if (current.value(i) != target.value(i)) {
                BackendManager.RENDER_BACKEND.pixelStorei(PACK_ROW_LENGTH + i - (pack ? 0 : 0x10), target.value(i));
            }
        }
    }
}
