// Stand-in for the terrain renderer's LocalSectionIndex: a section's place in its 8x4x8-section region as one byte.
package org.mibevia.embeddium.impl.render.chunk;

public final class LocalSectionIndex {
    private LocalSectionIndex() {}

    public static int pack(int x, int y, int z) {
        return x | z << 3 | y << 6;
    }

    public static int unpackX(int index) {
        return index & 7;
    }

    public static int unpackY(int index) {
        return index >> 6 & 3;
    }

    public static int unpackZ(int index) {
        return index >> 3 & 7;
    }
}
