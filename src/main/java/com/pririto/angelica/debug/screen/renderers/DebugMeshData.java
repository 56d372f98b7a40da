/*
 * Records debug geometry as float vertices relative to an integer anchor, so large world
 * coordinates keep their precision. Filled quads go into one native buffer and lines into
 * per-bucket buffers, where a bucket is a line width combined with the always-on-top flag;
 * numbered labels are kept separately. begin must be called before each rebuild: it rewinds every
 * buffer without freeing it and reseeds the hash. Every primitive also feeds a 64-bit FNV-1a hash,
 * so two builds from the same calls in the same order give the same hash() value.
 */
package com.pririto.angelica.debug.screen.renderers;

import com.gtnewhorizon.gtnhlib.bytebuf.MemoryUtilities;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.DefaultVertexFormat;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormat;
import com.pririto.angelica.debug.render.DebugGeometry;
import com.pririto.angelica.debug.render.NativeScratch;

import java.util.Arrays;

final class DebugMeshData {

    /**
     * Each constant's pixel width is 1, 2 or 4, and its ordinal chooses the line bucket.
     */
    enum LineWidth {
        THIN(1), MEDIUM(2), THICK(4);
        final float pixels;

        LineWidth(float pixels) {
            this.pixels = pixels;
        }
    }

    static final VertexFormat PLAIN = DefaultVertexFormat.ALL_FORMATS[2];
    /**
     * Bytes per vertex; every reserved block and every vertex count is measured in multiples of
     * this.
     */
    static final int STRIDE = PLAIN.getVertexSize();

    static final int WIDTH_COUNT = LineWidth.values().length;
    static final int BUCKET_COUNT = 2 * WIDTH_COUNT;
    static final int FILL_SECTION = 0;

    private static final int INITIAL_BYTES = 4096;
    /**
     * Section 0 holds fills and sections 1 to BUCKET_COUNT hold lines, so with three widths there
     * are seven sections.
     */
    private static final int SECTION_COUNT = 1 + BUCKET_COUNT;

    private static final long FNV_OFFSET = 0xCBF29CE484222325L;
    private static final long FNV_PRIME = 0x100000001B3L;
    private static final int TAG_QUAD = 0x51554144;
    private static final int TAG_LINE = 0x4C494E45;
    private static final int TAG_LABEL = 0x4C41424C;

    private final NativeScratch[] sections = new NativeScratch[SECTION_COUNT];
    /**
     * Bytes written so far into each section, which is less than or equal to that buffer's
     * capacity.
     */
    private final int[] used = new int[SECTION_COUNT];
    final DebugLabels labels = new DebugLabels();

    private int anchorX, anchorY, anchorZ;
    private boolean onTop;
    private long hash = FNV_OFFSET;

    DebugMeshData() {
        for (int i = 0; i < SECTION_COUNT; i++) {
            sections[i] = new NativeScratch(INITIAL_BYTES);
        }
    }

    /**
     * Thin, medium and thick take buckets 0 to 2, and the on-top variants take 3 to 5; for
     * example, THICK on top is 2 + 3 = 5.
     */
    static int bucket(LineWidth width, boolean onTop) {
        return width.ordinal() + (onTop ? WIDTH_COUNT : 0);
    }

    /**
     * The offset of 1 skips the fill section, so bucket 5 is stored in section 6.
     */
    static int lineSection(int bucket) {
        return 1 + bucket;
    }

    /**
     * Resets the write counts but keeps the native buffers for reuse, and the hash starts from the
     * anchor, so moving the anchor alone changes the hash.
     */
    void begin(int anchorX, int anchorY, int anchorZ) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorZ = anchorZ;
        Arrays.fill(used, 0);
        labels.count = 0;
        onTop = false;
        hash = FNV_OFFSET;
        mix(anchorX);
        mix(anchorY);
        mix(anchorZ);
    }

    void free() {
        for (int i = 0; i < SECTION_COUNT; i++) {
            sections[i].free();
            used[i] = 0;
        }
        labels.free();
    }

    /**
     * The bucket uses the current on-top flag, so alwaysOnTop must be set before the lines it
     * should affect are added.
     */
    void line(LineWidth width, double x0, double y0, double z0, double x1, double y1, double z1, int argb) {
        int bucket = bucket(width, onTop);
        long p = reserve(lineSection(bucket), 2 * STRIDE);
        mix(TAG_LINE);
        mix(bucket);
        vertex(p, x0, y0, z0, argb);
        vertex(p + STRIDE, x1, y1, z1, argb);
    }

    void quad(double x0, double y0, double z0, double x1, double y1, double z1,
            double x2, double y2, double z2, double x3, double y3, double z3, int argb) {
        long p = reserve(FILL_SECTION, 4 * STRIDE);
        mix(TAG_QUAD);
        vertex(p, x0, y0, z0, argb);
        vertex(p + STRIDE, x1, y1, z1, argb);
        vertex(p + 2 * STRIDE, x2, y2, z2, argb);
        vertex(p + 3 * STRIDE, x3, y3, z3, argb);
    }

    void label(double x, double y, double z, int value, int argb) {
        float fx = (float) (x - anchorX), fy = (float) (y - anchorY), fz = (float) (z - anchorZ);
        // Labels are kept between 0 and 99, so -5 becomes 0 and 150 becomes 99.
        int clamped = value < 0 ? 0 : Math.min(value, 99);
        labels.add(fx, fy, fz, clamped, argb);
        mix(TAG_LABEL);
        mix(Float.floatToRawIntBits(fx));
        mix(Float.floatToRawIntBits(fy));
        mix(Float.floatToRawIntBits(fz));
        mix(clamped);
        mix(argb);
    }

    void alwaysOnTop(boolean onTop) {
        this.onTop = onTop;
    }

    /**
     * Draws twelve edges, which is 24 vertices: four round the y0 face, four round the y1 face,
     * then four vertical edges.
     */
    void lineBox(LineWidth width, double x0, double y0, double z0, double x1, double y1, double z1, int argb) {
        line(width, x0, y0, z0, x1, y0, z0, argb);
        line(width, x1, y0, z0, x1, y0, z1, argb);
        line(width, x1, y0, z1, x0, y0, z1, argb);
        line(width, x0, y0, z1, x0, y0, z0, argb);
        line(width, x0, y1, z0, x1, y1, z0, argb);
        line(width, x1, y1, z0, x1, y1, z1, argb);
        line(width, x1, y1, z1, x0, y1, z1, argb);
        line(width, x0, y1, z1, x0, y1, z0, argb);
        line(width, x0, y0, z0, x0, y1, z0, argb);
        line(width, x1, y0, z0, x1, y1, z0, argb);
        line(width, x1, y0, z1, x1, y1, z1, argb);
        line(width, x0, y0, z1, x0, y1, z1, argb);
    }

    /**
     * Draws the outline of the rectangle from (x0, z0) to (x1, z1) at height y.
     */
    void ring(LineWidth width, double x0, double y, double z0, double x1, double z1, int argb) {
        line(width, x0, y, z0, x0, y, z1, argb);
        line(width, x0, y, z1, x1, y, z1, argb);
        line(width, x1, y, z1, x1, y, z0, argb);
        line(width, x1, y, z0, x0, y, z0, argb);
    }

    void fillBox(double x0, double y0, double z0, double x1, double y1, double z1, int argb) {
        face(0, x0, y0, z0, x1, y1, z1, 0, argb);
        face(1, x0, y0, z0, x1, y1, z1, 0, argb);
        face(4, x0, y0, z0, x1, y1, z1, 0, argb);
        face(5, x0, y0, z0, x1, y1, z1, 0, argb);
        face(2, x0, y0, z0, x1, y1, z1, 0, argb);
        face(3, x0, y0, z0, x1, y1, z1, 0, argb);
    }

    /**
     * Side 0 is the y0 face, side 1 y1, side 2 z0, side 3 z1 and side 4 x0. Any other value takes
     * the x1 face, and offset moves the face outward along its axis.
     */
    void face(int side, double x0, double y0, double z0, double x1, double y1, double z1, double offset, int argb) {
        switch (side) {
            case 0:
                quad(x1, y0 - offset, z0, x1, y0 - offset, z1, x0, y0 - offset, z1, x0, y0 - offset, z0, argb);
                break;
            case 1:
                quad(x0, y1 + offset, z0, x0, y1 + offset, z1, x1, y1 + offset, z1, x1, y1 + offset, z0, argb);
                break;
            case 2:
                quad(x0, y0, z0 - offset, x0, y1, z0 - offset, x1, y1, z0 - offset, x1, y0, z0 - offset, argb);
                break;
            case 3:
                quad(x1, y0, z1 + offset, x1, y1, z1 + offset, x0, y1, z1 + offset, x0, y0, z1 + offset, argb);
                break;
            case 4:
                quad(x0 - offset, y0, z0, x0 - offset, y0, z1, x0 - offset, y1, z1, x0 - offset, y1, z0, argb);
                break;
            default:
                quad(x1 + offset, y1, z0, x1 + offset, y1, z1, x1 + offset, y0, z1, x1 + offset, y0, z0, argb);
                break;
        }
    }

    int anchorX() {
        return anchorX;
    }

    int anchorY() {
        return anchorY;
    }

    int anchorZ() {
        return anchorZ;
    }

    /**
     * Copies only the bytes written since begin, so destination must hold at least that many
     * bytes.
     */
    void copySection(int section, long destination) {
        MemoryUtilities.memCopy(sections[section].address(), destination, used[section]);
    }

    int fillBytes() {
        return used[FILL_SECTION];
    }

    int fillVertexCount() {
        return used[FILL_SECTION] / STRIDE;
    }

    long lineAddress(int bucket) {
        return sections[lineSection(bucket)].address();
    }

    int lineBytes(int bucket) {
        return used[lineSection(bucket)];
    }

    int lineVertexCount(int bucket) {
        return used[lineSection(bucket)] / STRIDE;
    }

    long hash() {
        return hash;
    }

    /**
     * The address is read after ensure, so the returned pointer refers to the buffer once it can
     * hold end bytes.
     */
    private long reserve(int section, int bytes) {
        int start = used[section];
        int end = start + bytes;
        NativeScratch scratch = sections[section];
        scratch.ensure(end);
        used[section] = end;
        return scratch.address() + start;
    }

    private void vertex(long p, double x, double y, double z, int argb) {
        float rx = (float) (x - anchorX);
        float ry = (float) (y - anchorY);
        float rz = (float) (z - anchorZ);
        DebugGeometry.putPosition(p, rx, ry, rz);
        // The colour follows the three position floats, which take 12 bytes.
        DebugGeometry.putColor(p + 12, argb);
        // Raw float bits are hashed, so 0.0 and -0.0 give different hashes.
        mix(Float.floatToRawIntBits(rx));
        mix(Float.floatToRawIntBits(ry));
        mix(Float.floatToRawIntBits(rz));
        mix(argb);
    }

    private void mix(int value) {
        // Masking stops a negative int from being sign-extended into the upper 32 bits, and the
        // multiply wraps modulo 2^64.
        hash = (hash ^ (value & 0xFFFFFFFFL)) * FNV_PRIME;
    }
}
