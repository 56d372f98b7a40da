package com.pririto.angelica.glsm.ffp;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL41;

import static com.pririto.angelica.glsm.backend.BackendManager.RENDER_BACKEND;

/**
 * Vertex attributes of each vertex array object of one context. The fixed-function client arrays
 * (conventional slots: 0 vertex, 1 normal, 2 color, 3 secondary color, 4 fog coordinate, 5 index,
 * 6 edge flag, 7+ texcoord of client unit n-7) live on the generic attribute of the same number;
 * index and edge flag have no attribute. Arrays in client memory are only recorded and reach GL by
 * {@link #uploadClientArraysToVBO()} before a draw.
 */
public final class VAOManager {
    private static final int ATTRIBS = 16;
    /** Conventional slots without an attribute location. */
    private static final int NO_LOCATION = 1 << 5 | 1 << 6;

    /** One attribute pointer as the application set it. */
    public static final class Attrib {
        public int size, type, stride, vboId, divisor;
        public long offset;
        public ByteBuffer clientPointer;
        public boolean integer, normalized;

        void set(Attrib o) {
            size = o.size; type = o.type; stride = o.stride; vboId = o.vboId; divisor = o.divisor;
            offset = o.offset; clientPointer = o.clientPointer; integer = o.integer; normalized = o.normalized;
        }

        boolean sameAs(Attrib o) {
            return size == o.size && type == o.type && stride == o.stride && vboId == o.vboId && divisor == o.divisor
                && offset == o.offset && clientPointer == o.clientPointer && integer == o.integer && normalized == o.normalized;
        }
    }

    /** State of one vertex array object. */
    private static final class Vao {
        final Attrib[] attribs = new Attrib[ATTRIBS + 2]; // + index and edge flag
        int enabledGeneric, enabledConventional, ebo, clientVertexFlags;

        void set(Vao o) {
            for (int i = 0; i < attribs.length; i++) {
                if (o.attribs[i] == null) attribs[i] = null;
                else (attribs[i] == null ? attribs[i] = new Attrib() : attribs[i]).set(o.attribs[i]);
            }
            enabledGeneric = o.enabledGeneric;
            enabledConventional = o.enabledConventional;
            clientVertexFlags = o.clientVertexFlags;
        }

        int enabledMask() { return enabledGeneric | enabledConventional & ~NO_LOCATION & 0xFFFF; }
    }

    /** What glPushClientAttrib(GL_CLIENT_VERTEX_ARRAY_BIT) saves. */
    public static final class ClientArrays {
        public int boundVAO, boundVBO, boundEBO, clientActiveTextureUnit;
        final Vao arrays = new Vao();
    }

    public final Int2ObjectOpenHashMap<Object> vaoMap = new Int2ObjectOpenHashMap<>();
    /** GL_ELEMENT_ARRAY_BUFFER of the bound vertex array. */
    public int boundEBO;
    private Vao current = new Vao();
    private boolean initialized;
    private int uploadVbo;

    {
        vaoMap.put(0, current); // the context's own vertex array until a default one is made
    }

    public boolean isInitialized() { return initialized; }

    public void init(int defaultVAO) {
        vaoMap.put(defaultVAO, current);
        initialized = true;
    }

    /** Attribute location of a conventional slot; negative when it has none. */
    public static int conventionalLocation(int conv) {
        return conv < 0 || conv >= ATTRIBS || (NO_LOCATION >> conv & 1) != 0 ? -1 : conv;
    }

    private static final int INTS = 0x3F, FLOATS = 1 << 6 | 1 << 10 | 1 << 11; // BYTE..UINT; FLOAT, DOUBLE, HALF

    private static boolean typeIn(int type, int mask) {
        return type >= GL11.GL_BYTE && type <= GL41.GL_FIXED && (mask >> (type - GL11.GL_BYTE) & 1) != 0;
    }

    public static boolean isLegalConventional(int conv, int size, int type) {
        final int signedAbove = 1 << 2 | 1 << 4 | FLOATS; // SHORT, INT, floats
        return switch (conv) {
            case 0 -> size >= 2 && size <= 4 && typeIn(type, signedAbove);
            case 1 -> size == 3 && typeIn(type, 1 | signedAbove);
            case 2, 3 -> (size == 3 || size == 4 && conv == 2 || size == GL12.GL_BGRA && type == GL11.GL_UNSIGNED_BYTE) && typeIn(type, INTS | FLOATS);
            case 4 -> size == 1 && typeIn(type, FLOATS);
            case 5 -> size == 1 && typeIn(type, 1 << 1 | signedAbove);
            case 6 -> size == 1 && type == GL11.GL_UNSIGNED_BYTE;
            default -> conv > 6 && conv < ATTRIBS && size >= 1 && size <= 4 && typeIn(type, signedAbove);
        };
    }

    public static boolean isLegalGeneric(int index, int size, int type, boolean integer) {
        if (index < 0 || index >= ATTRIBS) return false;
        if (integer) return size >= 1 && size <= 4 && typeIn(type, INTS);
        return (size >= 1 && size <= 4 || size == GL12.GL_BGRA && type == GL11.GL_UNSIGNED_BYTE) && typeIn(type, INTS | FLOATS | 1 << 12);
    }

    /** The pointer recorded for a conventional slot, null when it was never set. */
    public Attrib conventional(int conv) {
        final int location = conventionalLocation(conv);
        return location >= 0 ? current.attribs[location] : conv == 5 || conv == 6 ? current.attribs[ATTRIBS + conv - 5] : null;
    }

    public Attrib attrib(int index) { return index >= 0 && index < ATTRIBS ? current.attribs[index] : null; }

    private Attrib slot(int i) {
        final Attrib a = current.attribs[i];
        return a != null ? a : (current.attribs[i] = new Attrib());
    }

    private static int slotOf(int conv) {
        final int location = conventionalLocation(conv);
        return location >= 0 ? location : ATTRIBS + conv - 5;
    }

    /** Records a pointer; true when it differs from the recorded one. */
    private boolean point(int slot, int size, int type, boolean normalized, int stride, long offset, int vbo, ByteBuffer client, boolean integer) {
        final Attrib a = slot(slot);
        final boolean changed = a.size != size || a.type != type || a.normalized != normalized || a.stride != stride
            || a.offset != offset || a.vboId != vbo || a.clientPointer != client || a.integer != integer;
        a.size = size; a.type = type; a.normalized = normalized; a.stride = stride;
        a.offset = offset; a.vboId = vbo; a.clientPointer = client; a.integer = integer;
        return changed;
    }

    /** True when the buffer-offset pointer changed and the slot has an attribute to point. */
    public boolean setConventional(int conv, int size, int type, boolean normalized, int stride, long offset, int vbo) {
        return point(slotOf(conv), size, type, normalized, stride, offset, vbo, null, false) && conventionalLocation(conv) >= 0;
    }

    public void setConventional(int conv, int size, int type, boolean normalized, int stride, ByteBuffer pointer) {
        point(slotOf(conv), size, type, normalized, stride, 0L, 0, pointer, false);
    }

    public boolean setAttribute(int index, int size, int type, boolean normalized, int stride, long offset, int vbo) {
        return point(index, size, type, normalized, stride, offset, vbo, null, false);
    }

    public void setAttribute(int index, int size, int type, boolean normalized, int stride, ByteBuffer pointer) {
        point(index, size, type, normalized, stride, 0L, 0, pointer, false);
    }

    public boolean setIntegerAttribute(int index, int size, int type, int stride, long offset, int vbo) {
        return point(index, size, type, false, stride, offset, vbo, null, true);
    }

    public void setIntegerAttribute(int index, int size, int type, int stride, ByteBuffer pointer) {
        point(index, size, type, false, stride, 0L, 0, pointer, true);
    }

    public boolean setDivisor(int index, int divisor) {
        final Attrib a = slot(index);
        if (a.divisor == divisor) return false;
        a.divisor = divisor;
        return true;
    }

    public boolean isBufferLive(Attrib a) { return a.vboId != 0 && RENDER_BACKEND.isBuffer(a.vboId); }

    /**
     * Conventional and generic enables share the attribute's one pointer, so toggling either never
     * needs the pointer re-sent; always false.
     */
    public boolean setConventionalEnabled(int conv, boolean enabled) {
        current.enabledConventional = enabled ? current.enabledConventional | 1 << conv : current.enabledConventional & ~(1 << conv);
        return false;
    }

    public boolean isConventionalEnabled(int conv) { return (current.enabledConventional >> conv & 1) != 0; }

    /** See {@link #setConventionalEnabled}; always false. */
    public boolean enableAttribute(int index) {
        current.enabledGeneric |= 1 << index;
        return false;
    }

    public boolean disableAttribute(int index) {
        current.enabledGeneric &= ~(1 << index);
        return false;
    }

    /** Enabled as a generic attribute or as the client array living on it. */
    public boolean isAttribEnabled(int index) { return (current.enabledMask() >> index & 1) != 0; }

    public void enableClientVertexFlag(int flag) { current.clientVertexFlags |= flag; }
    public void disableClientVertexFlag(int flag) { current.clientVertexFlags &= ~flag; }

    public boolean hasAnyClientSideEnabledAttrib() {
        for (int bits = current.enabledMask(); bits != 0; bits &= bits - 1) {
            final Attrib a = current.attribs[Integer.numberOfTrailingZeros(bits)];
            if (a != null && a.clientPointer != null) return true;
        }
        return false;
    }

    /**
     * Copies every enabled client-memory array (its remaining bytes) into one streaming buffer and
     * points its attribute there. The application's GL_ARRAY_BUFFER binding is kept.
     */
    public void uploadClientArraysToVBO() {
        final int enabled = current.enabledMask();
        long total = 0;
        for (int bits = enabled; bits != 0; bits &= bits - 1) {
            final Attrib a = current.attribs[Integer.numberOfTrailingZeros(bits)];
            if (a != null && a.clientPointer != null) total += (a.clientPointer.remaining() + 15) & ~15;
        }
        final int previous = RENDER_BACKEND.getInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        if (uploadVbo == 0) uploadVbo = RENDER_BACKEND.genBuffers();
        RENDER_BACKEND.bindBuffer(GL15.GL_ARRAY_BUFFER, uploadVbo);
        RENDER_BACKEND.bufferData(GL15.GL_ARRAY_BUFFER, total, GL15.GL_STREAM_DRAW); // orphaned each draw
        long offset = 0;
        for (int bits = enabled; bits != 0; bits &= bits - 1) {
            final int index = Integer.numberOfTrailingZeros(bits);
            final Attrib a = current.attribs[index];
            if (a == null || a.clientPointer == null) continue;
            RENDER_BACKEND.bufferSubData(GL15.GL_ARRAY_BUFFER, offset, a.clientPointer);
            if (a.integer) RENDER_BACKEND.vertexAttribIPointer(index, a.size, a.type, a.stride, offset);
            else RENDER_BACKEND.vertexAttribPointer(index, a.size, a.type, a.normalized, a.stride, offset);
            offset += (a.clientPointer.remaining() + 15) & ~15;
        }
        RENDER_BACKEND.bindBuffer(GL15.GL_ARRAY_BUFFER, previous);
    }

    public void onBindVertexArrayPre(int array) {
        current.ebo = boundEBO;
        current = (Vao) vaoMap.computeIfAbsent(array, k -> new Vao());
        boundEBO = current.ebo;
    }

    public void onDeleteVertexArray(int array) {
        // Array 0 is no object; a deleted bound array is replaced by the caller binding the default one.
        if (array != 0) vaoMap.remove(array);
    }

    public void saveClientArrays(ClientArrays saved) { saved.arrays.set(current); }

    public boolean isSavedVboLive(ClientArrays saved) { return saved.boundVBO == 0 || RENDER_BACKEND.isBuffer(saved.boundVBO); }

    public boolean isSavedEboLive(ClientArrays saved) { return saved.boundEBO == 0 || RENDER_BACKEND.isBuffer(saved.boundEBO); }

    /** Puts the saved arrays back; low 16 bits: attributes whose pointer changed, high 16: whose enable changed. */
    public int restoreClientArrays(ClientArrays saved) {
        final Vao from = saved.arrays;
        int changed = (current.enabledMask() ^ from.enabledMask()) << 16;
        for (int i = 0; i < ATTRIBS; i++) {
            final Attrib now = current.attribs[i], then = from.attribs[i];
            if (now == null ? then != null : then == null || !now.sameAs(then)) changed |= 1 << i;
        }
        current.set(from);
        return changed;
    }
}
