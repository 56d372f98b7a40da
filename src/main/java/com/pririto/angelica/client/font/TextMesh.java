/*
 * Holds one captured piece of text geometry: the glyph settings it was built under, a native
 * vertex buffer of quads, and a list of draw commands, each covering a range with its texture,
 * layer and unicode flag. isValid decides whether the capture can be replayed, and the region
 * fields record its lease in RetainedTextStore. free must be used to dispose of it, since it
 * releases that lease before the native memory.
 */
package com.pririto.angelica.client.font;

import com.gtnewhorizon.gtnhlib.bytebuf.MemoryUtilities;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A retainable capture of built text geometry, valid for replay while the glyph settings it was
 * captured under still match.
 */
public final class TextMesh {

    private static final int INITIAL_COMMANDS = 8;

    GlyphSettings settings;
    ByteBuffer vertices;
    long address;
    int quadCount;

    // Parallel arrays, one entry per draw command.
    int[] commandStart = new int[INITIAL_COMMANDS];
    int[] commandCount = new int[INITIAL_COMMANDS];
    int[] commandTexture = new int[INITIAL_COMMANDS];
    int[] commandLayer = new int[INITIAL_COMMANDS];
    boolean[] commandUnicode = new boolean[INITIAL_COMMANDS];
    int commands;

    boolean captured;
    boolean animated;

    // Lease into the shared RetainedTextStore; -1 while not resident.
    int regionStart = -1;
    int regionQuads;
    int regionGeneration;
    long lastUsedNanos;

    public boolean isValid(GlyphSettings live) {
        // Replay requires a completed capture, no active recolor, and settings equal to the live
        // ones.
        return captured && !BatchingFontRenderer.recolorActive() && live.equals(this.settings);
    }

    public boolean isAnimated() {
        return animated;
    }

    void reserveVertexBytes(int bytes) {
        if (vertices == null) {
            vertices = MemoryUtilities.memAlloc(Math.max(bytes, 1));
        } else if (vertices.capacity() < bytes) {
            // Grows to at least double the old capacity, so repeated small increases do not
            // reallocate each time.
            vertices = MemoryUtilities.memRealloc(vertices, Math.max(bytes, vertices.capacity() * 2));
        } else {
            return;
        }
        // The raw address is refreshed after every allocation because realloc may move the memory.
        this.address = MemoryUtilities.memAddress0(vertices);
    }

    public void free() {
        RetainedTextStore.release(this);
        MemoryUtilities.memFree(vertices);
        vertices = null;
        address = 0;
        captured = false;
    }

    void addCommand(int start, int count, int texture, boolean unicode, int layer) {
        if (commands == commandStart.length) {
            int n = commands * 2;
            commandStart = Arrays.copyOf(commandStart, n);
            commandCount = Arrays.copyOf(commandCount, n);
            commandTexture = Arrays.copyOf(commandTexture, n);
            commandLayer = Arrays.copyOf(commandLayer, n);
            commandUnicode = Arrays.copyOf(commandUnicode, n);
        }
        commandStart[commands] = start;
        commandCount[commands] = count;
        commandTexture[commands] = texture;
        commandLayer[commands] = layer;
        commandUnicode[commands] = unicode;
        commands++;
    }
}
