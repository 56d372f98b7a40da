/*
 * Records fixed-function client-array pointers and generic vertex-attribute pointers in the
 * context's VAO manager, and forwards them to the render backend. Each GL-style entry point
 * validates its arguments and stores the state through a manager setter. Buffer-offset pointers
 * reach the backend only when that setter returns true; client-memory pointers are only stored,
 * and prepareClientArrays uploads them before a draw. Client arrays live in conventional slots: 0
 * to 6 for vertex, normal, color, secondary color, fog coordinate, index and edge flag, and 7 plus
 * the client active texture unit for texcoords. Interleaved formats expand into enable and pointer
 * calls, and VAO binding and deletion run under the draw lock.
 */
package com.pririto.angelica.glsm;

import com.gtnewhorizon.gtnhlib.bytebuf.MemoryUtilities;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormatElement;
import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.ffp.VAOManager;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;

import static com.gtnewhorizon.gtnhlib.bytebuf.MemoryUtilities.memAddress;
import static com.gtnewhorizon.gtnhlib.bytebuf.MemoryUtilities.memByteBuffer;
import static com.pririto.angelica.glsm.backend.BackendManager.RENDER_BACKEND;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class GLSMVertexInput {
    private GLSMVertexInput() {}

    public static int getBoundEBO() {
        // Reads the element buffer tracked by the VAO manager; the backend is not queried.
        return GLStateManager.ctx().vaos.boundEBO;
    }

    // Client-array glGet field selectors (high bits; the conventional slot is the low byte)
    static final int FIELD_SIZE = 0x000;
    static final int FIELD_TYPE = 0x100;
    static final int FIELD_STRIDE = 0x200;
    static final int FIELD_BINDING = 0x300;
    /**
     * Each selector is a multiple of 0x100, so OR-ing in a slot below 256 keeps both parts apart.
     * For example, texcoord unit 1 stride is 8 | 0x200 = 0x208, and clientArrayParam takes it
     * apart again as 0x208 & 0xFF = 8 and 0x208 & ~0xFF = 0x200.
     */
    static final int FIELD_POINTER = 0x400;

    /** Conventional texcoord attribute slot for the current client texture unit. */
    private static int texCoordConventional(GLContextState glCtx) {
        // Unit 0 maps to slot 7 and unit 2 to slot 9. The low-byte packing used by
        // clientArrayField holds only while this value stays below 256.
        return 7 + glCtx.clientActiveTextureUnit;
    }

    /**
     * If any enabled client-array pointer lives in client memory, upload the client arrays
     * into a VBO before drawing.
     */
    static void prepareClientArrays(GLContextState glCtx) {
        VAOManager vaos = glCtx.vaos;
        // The check lets a draw skip the upload when none of the enabled arrays uses client
        // memory.
        if (vaos.hasAnyClientSideEnabledAttrib()) {
            vaos.uploadClientArraysToVBO();
        }
    }

    // ── Validation (warn-once-and-ignore) ─────────────
    //
    // An illegal size/type is warned about once and the call is ignored, leaving the slot's
    // state untouched.

    private static boolean isLegalClientArray(int conv, int size, int type, int stride) {
        // The manager decides legality per conventional slot. All client arrays share the warning
        // key prefix "client-array".
        return isLegalPointer(VAOManager.isLegalConventional(conv, size, type), "client-array", "client array", conv, size, type, stride);
    }

    private static boolean isLegalVertexAttrib(int index, int size, int type, int stride, boolean integer) {
        return isLegalPointer(VAOManager.isLegalGeneric(index, size, type, integer), "vertex-attrib", "vertex attribute", index, size, type, stride);
    }

    /**
     * Stride warnings are keyed by kind only, while illegal-pointer warnings are keyed by kind and
     * slot. So an illegal generic attribute 3 warns once under "vertex-attrib-3", and attribute 4
     * warns separately.
     */
    private static boolean isLegalPointer(boolean legal, String key, String what, int slot, int size, int type, int stride) {
        // A negative stride only warns; the call still goes through.
        if (stride < 0) GLStateManager.warnOnceTrace(key + "-stride", "Negative {} stride {}", what, stride);
        if (legal) return true;
        GLStateManager.warnOnceTrace(key + "-" + slot, "Ignoring {} {} with illegal size {} / type 0x{}", what, slot, size, Integer.toHexString(type));
        return false;
    }

    private static boolean isValidVertexAttribIndex(int index, String function) {
        // Accepts indices 0 through 15 only; negative indices are rejected along with 16 and
        // above.
        if (index >= 0 && index < 16) return true;
        GLStateManager.warnOnceTrace(function, "{}({}) is outside the {} supported vertex attributes; ignoring", function, index, 16);
        return false;
    }

    // ── Client-array pointer routing helpers ─────────────
    // Client-array state is recorded in the VAO manager's conventional slots. Buffer-offset
    // pointers are forwarded to the backend when the manager reports a change; client-memory
    // pointers are only recorded.
    private static void ffpClientArrayPointer(int conv, int size, int type,
                                                  boolean normalized, int stride,
                                                  long offset) {
        // Runs before validation, so it is reached even by calls that are then ignored.
        GLStateManager.rejectExitCapture();
        if (!isLegalClientArray(conv, size, type, stride)) return;
        final GLContextState glCtx = GLStateManager.ctx();
        // The manager stores the offset together with the currently bound array buffer. A true
        // result means the backend pointer must be issued, at the attribute location the manager
        // assigns to this slot.
        if (glCtx.vaos.setConventional(conv, size, type, normalized, stride, offset, glCtx.boundVBO)) {
            BackendManager.RENDER_BACKEND.vertexAttribPointer(VAOManager.conventionalLocation(conv), size, type, normalized, stride, offset);
        }
    }

    private static void ffpClientArrayPointer(int conv, int size, int type,
                                                  boolean normalized, int stride,
                                                  ByteBuffer pointer) {
        GLStateManager.rejectExitCapture();
        if (!isLegalClientArray(conv, size, type, stride)) return;
        final GLContextState glCtx = GLStateManager.ctx();
        // Only recorded; the setter's result is not used and no backend call is made here. The
        // client memory is uploaded later through prepareClientArrays.
        glCtx.vaos.setConventional(conv, size, type, normalized, stride, pointer);
    }

    // ── glGet client-array introspection ─────────────

    /**
     * Maps a client-array GL enum (size/type/stride/pointer/buffer binding) to a tagged
     * selector, or {@code -1} when the enum is not a client-array parameter. The
     * conventional slot is the low byte, the field the bits above it.
     */
    static int clientArrayField(GLContextState glCtx, int pname) {
        // A pname with no entry here returns -1, including size queries for normal, fog
        // coordinate, index and edge-flag arrays. For example, GL_COLOR_ARRAY_TYPE yields 2 |
        // 0x100 = 0x102.
        return switch (pname) {
            case GL11.GL_VERTEX_ARRAY_SIZE -> FIELD_SIZE;
            // FIELD_SIZE is zero, so the bare slot number is the same selector as slot |
            // FIELD_SIZE.
            case GL11.GL_COLOR_ARRAY_SIZE -> 2;
            case GL14.GL_SECONDARY_COLOR_ARRAY_SIZE -> 3;
            case GL11.GL_TEXTURE_COORD_ARRAY_SIZE -> texCoordConventional(glCtx) | FIELD_SIZE;

            case GL11.GL_VERTEX_ARRAY_TYPE -> FIELD_TYPE;
            case GL11.GL_NORMAL_ARRAY_TYPE -> 1 | FIELD_TYPE;
            case GL11.GL_COLOR_ARRAY_TYPE -> 2 | FIELD_TYPE;
            case GL14.GL_SECONDARY_COLOR_ARRAY_TYPE -> 3 | FIELD_TYPE;
            case GL14.GL_FOG_COORDINATE_ARRAY_TYPE -> 4 | FIELD_TYPE;
            case GL11.GL_INDEX_ARRAY_TYPE -> 5 | FIELD_TYPE;
            case GL11.GL_TEXTURE_COORD_ARRAY_TYPE -> texCoordConventional(glCtx) | FIELD_TYPE;

            case GL11.GL_VERTEX_ARRAY_STRIDE -> FIELD_STRIDE;
            case GL11.GL_NORMAL_ARRAY_STRIDE -> 1 | FIELD_STRIDE;
            case GL11.GL_COLOR_ARRAY_STRIDE -> 2 | FIELD_STRIDE;
            case GL14.GL_SECONDARY_COLOR_ARRAY_STRIDE -> 3 | FIELD_STRIDE;
            case GL14.GL_FOG_COORDINATE_ARRAY_STRIDE -> 4 | FIELD_STRIDE;
            case GL11.GL_INDEX_ARRAY_STRIDE -> 5 | FIELD_STRIDE;
            case GL11.GL_EDGE_FLAG_ARRAY_STRIDE -> 6 | FIELD_STRIDE;
            case GL11.GL_TEXTURE_COORD_ARRAY_STRIDE -> texCoordConventional(glCtx) | FIELD_STRIDE;

            case GL15.GL_VERTEX_ARRAY_BUFFER_BINDING -> FIELD_BINDING;
            case GL15.GL_NORMAL_ARRAY_BUFFER_BINDING -> 1 | FIELD_BINDING;
            case GL15.GL_COLOR_ARRAY_BUFFER_BINDING -> 2 | FIELD_BINDING;
            case GL15.GL_SECONDARY_COLOR_ARRAY_BUFFER_BINDING -> 3 | FIELD_BINDING;
            case GL15.GL_FOG_COORDINATE_ARRAY_BUFFER_BINDING -> 4 | FIELD_BINDING;
            case GL15.GL_INDEX_ARRAY_BUFFER_BINDING -> 5 | FIELD_BINDING;
            case GL15.GL_EDGE_FLAG_ARRAY_BUFFER_BINDING -> 6 | FIELD_BINDING;
            case GL15.GL_TEXTURE_COORD_ARRAY_BUFFER_BINDING -> texCoordConventional(glCtx) | FIELD_BINDING;

            case GL11.GL_VERTEX_ARRAY_POINTER -> FIELD_POINTER;
            case GL11.GL_NORMAL_ARRAY_POINTER -> 1 | FIELD_POINTER;
            case GL11.GL_COLOR_ARRAY_POINTER -> 2 | FIELD_POINTER;
            case GL14.GL_SECONDARY_COLOR_ARRAY_POINTER -> 3 | FIELD_POINTER;
            case GL14.GL_FOG_COORDINATE_ARRAY_POINTER -> 4 | FIELD_POINTER;
            case GL11.GL_INDEX_ARRAY_POINTER -> 5 | FIELD_POINTER;
            case GL11.GL_EDGE_FLAG_ARRAY_POINTER -> 6 | FIELD_POINTER;
            case GL11.GL_TEXTURE_COORD_ARRAY_POINTER -> texCoordConventional(glCtx) | FIELD_POINTER;
            default -> -1;
        };
    }

    /**
     * Reads one client-array field value from the conventional slots. Unset slots report
     * defaults: size 4 (3 for secondary color), type GL_FLOAT, stride 0, buffer 0.
     * {@code key} is the {@link #clientArrayField} result.
     */
    static int clientArrayParam(GLContextState glCtx, int key) {
        final int conv = key & 0xFF;
        final VAOManager.Attrib a = glCtx.vaos.conventional(conv);
        // A slot counts as specified only when it exists and has a nonzero size; a recorded size
        // of 0 falls back to the defaults below.
        final boolean specified = a != null && a.size != 0;

        // Binding and pointer selectors both fall to the default branch and return the recorded
        // buffer id. For example, key 0x003 on an unset secondary-color slot gives 3, and key
        // 0x203 on the same slot gives stride 0.
        return switch (key & ~0xFF) {
            case FIELD_SIZE -> specified ? a.size : (conv == 3 ? 3 : 4);
            case FIELD_TYPE -> specified ? a.type : GL11.GL_FLOAT;
            case FIELD_STRIDE -> specified ? a.stride : 0;
            default -> specified ? a.vboId : 0;
        };
    }

    /**
     * Client-array pointer query. Returns a buffer over the stored client pointer (or the
     * buffer offset when no client pointer is set), or {@code null} for a non-pointer pname,
     * an unset slot or a zero address.
     */
    public static ByteBuffer glGetPointer(int pname, long result_size) {
        GLStateManager.rejectExitCapture();
        final GLContextState glCtx = GLStateManager.ctx();
        final int key = clientArrayField(glCtx, pname);
        // A -1 from clientArrayField masks to 0xFFFFFF00, which never equals FIELD_POINTER, so
        // unknown pnames also return null here.
        if ((key & ~0xFF) != FIELD_POINTER) return null;

        final VAOManager.Attrib a = glCtx.vaos.conventional(key & 0xFF);
        if (a == null) return null;

        // Without a client pointer, the recorded buffer offset is used directly as the address
        // value.
        final long address = a.clientPointer != null ? memAddress(a.clientPointer) : a.offset;

        // result_size is narrowed to int and becomes the capacity of the view wrapped over that
        // address.
        return address == 0L ? null : memByteBuffer(address, (int) result_size);
    }

    public static void glEdgeFlagPointer(int stride, ByteBuffer pointer) {
        // Edge flags use slot 6 and are always one unsigned byte, not normalized.
        ffpClientArrayPointer(6, 1, GL11.GL_UNSIGNED_BYTE, false,
            stride, pointer);
    }

    public static void glEdgeFlagPointer(int stride, long pointer_buffer_offset) {
        ffpClientArrayPointer(6, 1, GL11.GL_UNSIGNED_BYTE, false,
            stride, pointer_buffer_offset);
    }

    public static void glFogCoordPointer(int stride, FloatBuffer data) {
        // Fog coordinates use slot 4 with one component; the buffer's class fixes the type.
        ffpClientArrayPointer(4, 1, GL11.GL_FLOAT, false,
            stride, memByteBuffer(data));
    }

    public static void glFogCoordPointer(int stride, DoubleBuffer data) {
        ffpClientArrayPointer(4, 1, GL11.GL_DOUBLE, false,
            stride, memByteBuffer(data));
    }

    public static void glFogCoordPointer(int type, int stride, long data_buffer_offset) {
        // In the buffer-offset form the caller supplies the fog-coordinate type.
        ffpClientArrayPointer(4, 1, type, false,
            stride, data_buffer_offset);
    }

    public static void glSecondaryColorPointer(int size, int stride, FloatBuffer data) {
        // Secondary color uses slot 3 and is always passed as normalized.
        ffpClientArrayPointer(3, size, GL11.GL_FLOAT, true,
            stride, memByteBuffer(data));
    }

    public static void glSecondaryColorPointer(int size, int stride, DoubleBuffer data) {
        ffpClientArrayPointer(3, size, GL11.GL_DOUBLE, true,
            stride, memByteBuffer(data));
    }

    public static void glSecondaryColorPointer(int size, boolean unsigned, int stride, ByteBuffer data) {
        // The unsigned flag is the only way to choose between signed and unsigned bytes in this
        // overload.
        final int type = unsigned ? GL11.GL_UNSIGNED_BYTE : GL11.GL_BYTE;
        ffpClientArrayPointer(3, size, type, true,
            stride, data);
    }

    public static void glSecondaryColorPointer(int size, int type, int stride, long data_buffer_offset) {
        ffpClientArrayPointer(3, size, type, true,
            stride, data_buffer_offset);
    }

    /**
     * Re-issues the divisor and, for a specified attribute backed by a live buffer, the
     * attribute pointer for one index. May leave that buffer bound to GL_ARRAY_BUFFER.
     */
    static void pointAttrib(GLContextState glCtx, int index) {
        final VAOManager vaos = glCtx.vaos;
        final VAOManager.Attrib a = vaos.attrib(index);
        if (a == null) return;

        // The divisor is re-issued even when the attribute has no size or no buffer, so it is
        // restored in every case the manager returns an entry.
        RENDER_BACKEND.vertexAttribDivisor(index, a.divisor);

        // Attributes recorded without a buffer (vboId 0), unsized ones, and ones whose buffer the
        // manager no longer reports live get no pointer call.
        if (a.size != 0 && a.vboId != 0 && vaos.isBufferLive(a)) {
            // The bind goes through GLSMBuffers so the tracked boundVBO follows it; repointAttrib
            // compares that value to decide whether to restore the binding.
            if (glCtx.boundVBO != a.vboId) GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, a.vboId);
            // Integer attributes use the I-pointer form, which has no normalized argument.
            if (a.integer) RENDER_BACKEND.vertexAttribIPointer(index, a.size, a.type, a.stride, a.offset);
            else RENDER_BACKEND.vertexAttribPointer(index, a.size, a.type, a.normalized, a.stride, a.offset);
        }
    }

    /**
     * Runs {@link #pointAttrib} and restores the GL_ARRAY_BUFFER binding only when it changed.
     */
    private static void repointAttrib(GLContextState glCtx, int index) {
        // Captured before pointAttrib can rebind GL_ARRAY_BUFFER to the attribute's own buffer.
        final int savedVBO = glCtx.boundVBO;
        pointAttrib(glCtx, index);
        // Restores the binding only when it changed, so an attribute already on the bound buffer
        // costs no extra bind.
        if (glCtx.boundVBO != savedVBO) GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, savedVBO);
    }

    public static void glVertexPointer(int size, int stride, IntBuffer pointer) {
        // Integer and short vertex data pass through the typed ByteBuffer overload with a type
        // taken from the buffer's class.
        glVertexPointer(size, GL11.GL_INT, stride, memByteBuffer(pointer));
    }

    public static void glVertexPointer(int size, int stride, ShortBuffer pointer) {
        glVertexPointer(size, GL11.GL_SHORT, stride, memByteBuffer(pointer));
    }

    public static void glVertexPointer(int size, int stride, FloatBuffer pointer) {
        // Vertex positions use slot 0 and are never normalized.
        ffpClientArrayPointer(0, size, GL11.GL_FLOAT, false,
            stride, memByteBuffer(pointer));
    }

    public static void glVertexPointer(int size, int stride, DoubleBuffer pointer) {
        ffpClientArrayPointer(0, size, GL11.GL_DOUBLE, false,
            stride, memByteBuffer(pointer));
    }

    public static void glVertexPointer(int size, int type, int stride, ByteBuffer pointer) {
        ffpClientArrayPointer(0, size, type, false,
            stride, pointer);
    }

    public static void glVertexPointer(int size, int type, int stride, long pointer_buffer_offset) {
        // Buffer-offset form: the offset is relative to the array buffer bound at this call.
        ffpClientArrayPointer(0, size, type, false,
            stride, pointer_buffer_offset);
    }

    public static void glColorPointer(int size, int stride, FloatBuffer pointer) {
        // Color uses slot 2; whether it is normalized comes from the COLOR usage, not from an
        // argument.
        ffpClientArrayPointer(2, size, GL11.GL_FLOAT,
            VertexFormatElement.Usage.COLOR.isNormalized(), stride, memByteBuffer(pointer));
    }

    public static void glColorPointer(int size, int stride, DoubleBuffer pointer) {
        ffpClientArrayPointer(2, size, GL11.GL_DOUBLE,
            VertexFormatElement.Usage.COLOR.isNormalized(), stride, memByteBuffer(pointer));
    }

    public static void glColorPointer(int size, int type, int stride, ByteBuffer pointer) {
        ffpClientArrayPointer(2, size, type,
            VertexFormatElement.Usage.COLOR.isNormalized(), stride, pointer);
    }

    public static void glColorPointer(int size, boolean unsigned, int stride, ByteBuffer pointer) {
        // Chooses signed or unsigned bytes from the flag, as the secondary-color byte overload
        // does.
        final int type = unsigned ? GL11.GL_UNSIGNED_BYTE : GL11.GL_BYTE;
        ffpClientArrayPointer(2, size, type,
            VertexFormatElement.Usage.COLOR.isNormalized(), stride, pointer);
    }

    public static void glColorPointer(int size, int type, int stride, long pointer_buffer_offset) {
        ffpClientArrayPointer(2, size, type,
            VertexFormatElement.Usage.COLOR.isNormalized(), stride, pointer_buffer_offset);
    }

    public static void glNormalPointer(int stride, FloatBuffer pointer) {
        // Overloads without a type argument delegate to a typed overload, with the type taken from
        // the buffer's class.
        glNormalPointer(GL11.GL_FLOAT, stride, pointer);
    }

    public static void glNormalPointer(int stride, ByteBuffer pointer) {
        glNormalPointer(GL11.GL_BYTE, stride, pointer);
    }

    public static void glNormalPointer(int stride, IntBuffer pointer) {
        glNormalPointer(GL11.GL_INT, stride, pointer);
    }

    public static void glNormalPointer(int stride, DoubleBuffer pointer) {
        glNormalPointer(GL11.GL_DOUBLE, stride, pointer);
    }

    public static void glNormalPointer(int type, int stride, ByteBuffer pointer) {
        // Normals use slot 1, always have three components, and take normalization from the NORMAL
        // usage.
        ffpClientArrayPointer(1, 3, type,
            VertexFormatElement.Usage.NORMAL.isNormalized(), stride, pointer);
    }

    public static void glNormalPointer(int type, int stride, FloatBuffer pointer) {
        ffpClientArrayPointer(1, 3, GL11.GL_FLOAT,
            VertexFormatElement.Usage.NORMAL.isNormalized(), stride, memByteBuffer(pointer));
    }

    public static void glNormalPointer(int type, int stride, ShortBuffer pointer) {
        ffpClientArrayPointer(1, 3, GL11.GL_SHORT,
            VertexFormatElement.Usage.NORMAL.isNormalized(), stride, memByteBuffer(pointer));
    }

    public static void glNormalPointer(int type, int stride, IntBuffer pointer) {
        ffpClientArrayPointer(1, 3, GL11.GL_INT,
            VertexFormatElement.Usage.NORMAL.isNormalized(), stride, memByteBuffer(pointer));
    }

    public static void glNormalPointer(int type, int stride, DoubleBuffer pointer) {
        ffpClientArrayPointer(1, 3, GL11.GL_DOUBLE,
            VertexFormatElement.Usage.NORMAL.isNormalized(), stride, memByteBuffer(pointer));
    }

    public static void glNormalPointer(int type, int stride, long pointer_buffer_offset) {
        // The caller's type goes through unchanged in the buffer-offset form.
        ffpClientArrayPointer(1, 3, type,
            VertexFormatElement.Usage.NORMAL.isNormalized(), stride, pointer_buffer_offset);
    }

    // ── Texture coordinate pointer ───────────────────────────────────

    public static void glTexCoordPointer(int size, int type, int stride, ByteBuffer pointer) {
        // The slot comes from the client active texture unit at call time. Changing the unit later
        // does not move a pointer that is already recorded.
        ffpClientArrayPointer(texCoordConventional(GLStateManager.ctx()), size, type,
            false, stride, pointer);
    }

    public static void glTexCoordPointer(int size, int stride, FloatBuffer pointer) {
        // Delegates to the typed FloatBuffer overload with GL_FLOAT.
        glTexCoordPointer(size, GL11.GL_FLOAT, stride, pointer);
    }

    public static void glTexCoordPointer(int size, int stride, IntBuffer pointer) {
        glTexCoordPointer(size, GL11.GL_INT, stride, pointer);
    }

    public static void glTexCoordPointer(int size, int stride, ShortBuffer pointer) {
        glTexCoordPointer(size, GL11.GL_SHORT, stride, pointer);
    }

    public static void glTexCoordPointer(int size, int stride, DoubleBuffer pointer) {
        glTexCoordPointer(size, GL11.GL_DOUBLE, stride, pointer);
    }

    public static void glTexCoordPointer(int size, int type, int stride, FloatBuffer pointer) {
        ffpClientArrayPointer(texCoordConventional(GLStateManager.ctx()), size, GL11.GL_FLOAT,
            false, stride, memByteBuffer(pointer));
    }

    public static void glTexCoordPointer(int size, int type, int stride, ShortBuffer pointer) {
        ffpClientArrayPointer(texCoordConventional(GLStateManager.ctx()), size, GL11.GL_SHORT,
            false, stride, memByteBuffer(pointer));
    }

    public static void glTexCoordPointer(int size, int type, int stride, IntBuffer pointer) {
        ffpClientArrayPointer(texCoordConventional(GLStateManager.ctx()), size, GL11.GL_INT,
            false, stride, memByteBuffer(pointer));
    }

    public static void glTexCoordPointer(int size, int type, int stride, DoubleBuffer pointer) {
        ffpClientArrayPointer(texCoordConventional(GLStateManager.ctx()), size, GL11.GL_DOUBLE,
            false, stride, memByteBuffer(pointer));
    }

    public static void glTexCoordPointer(int size, int type, int stride, long pointer_buffer_offset) {
        // The offset is relative to the array buffer bound at this call, recorded in the current
        // unit's texcoord slot.
        ffpClientArrayPointer(texCoordConventional(GLStateManager.ctx()), size, type,
            false, stride, pointer_buffer_offset);
    }

    // ═════════════════════════════════════════════════════════════════
    // glEnableClientState / glDisableClientState
    // ═════════════════════════════════════════════════════════════════

    public static void glEnableClientState(int cap) {
        GLStateManager.rejectExitCapture();
        // Caps that do not name a client array make setClientArrayCap return false, and that
        // result is dropped, so such caps are ignored here.
        setClientArrayCap(GLStateManager.ctx(), cap, true);
    }

    public static void glDisableClientState(int cap) {
        GLStateManager.rejectExitCapture();
        // Shares the toggle path with enabling; only the flag differs.
        setClientArrayCap(GLStateManager.ctx(), cap, false);
    }

    /**
     * Shared client-array toggle. Maps the cap to its conventional slot and sets its enable state.
     * @return true when the cap named a client-array state, false when not handled here.
     */
    static boolean setClientArrayCap(GLContextState glCtx, int cap, boolean enabled) {
        final int conv = clientStateToConventional(glCtx, cap);
        // Returns false without touching any state, so callers can route the cap elsewhere.
        if (conv < 0) return false;
        setClientArrayEnabled(glCtx, conv, enabled);
        return true;
    }

    /** Updates the slot's enable state, re-points the attribute when the manager asks for it,
     *  syncs the GL enable and mirrors the change into the client vertex flags. */
    private static void setClientArrayEnabled(GLContextState glCtx, int conv, boolean enabled) {
        final VAOManager vaos = glCtx.vaos;
        // A true result means the manager wants the attribute's pointer and divisor issued again.
        final boolean repoint = vaos.setConventionalEnabled(conv, enabled);
        // A negative location means the slot has no attribute, and only the vertex flags are
        // updated.
        final int index = VAOManager.conventionalLocation(conv);
        if (index >= 0) {
            // Re-pointing runs before the enable is synced, so the pointer is in place by the time
            // the array is enabled.
            if (repoint) repointAttrib(glCtx, index);
            // Emits the enable state the manager tracks for the location, not the enabled argument
            // directly.
            syncAttribEnable(glCtx, index);
        }
        // Mirror to the client vertex-flag set.
        final int flag = conventionalVertexFlag(conv);
        // Slots without a vertex flag stop here after the attribute update.
        if (flag == 0) return;
        if (enabled) vaos.enableClientVertexFlag(flag);
        else vaos.disableClientVertexFlag(flag);
    }

    /**
     * Emits the GL enable/disable for an attribute according to the tracked enable state.
     */
    static void syncAttribEnable(GLContextState glCtx, int index) {
        // The tracked enable state decides the call, so it can differ from the most recent enable
        // or disable request.
        if (glCtx.vaos.isAttribEnabled(index)) RENDER_BACKEND.enableVertexAttribArray(index);
        else RENDER_BACKEND.disableVertexAttribArray(index);
    }

    // ═════════════════════════════════════════════════════════════════
    // glVertexAttribPointer family
    // ═════════════════════════════════════════════════════════════════

    public static void glVertexAttribPointer(int index, int size, int type,
                                             boolean normalized, int stride, long offset) {
        GLStateManager.rejectExitCapture();
        if (!isLegalVertexAttrib(index, size, type, stride, false)) return;
        final GLContextState glCtx = GLStateManager.ctx();
        // Same pattern as client arrays: the offset is stored with the current array buffer, and
        // the backend is called only when the manager reports a change.
        if (glCtx.vaos.setAttribute(index, size, type, normalized, stride, offset, glCtx.boundVBO)) {
            RENDER_BACKEND.vertexAttribPointer(index, size, type, normalized, stride, offset);
        }
    }

    public static void glVertexAttribPointer(int index, int size, boolean normalized,
                                             int stride, FloatBuffer pointer) {
        // Fixes the type to GL_FLOAT, then continues through the typed FloatBuffer overload to the
        // ByteBuffer form.
        glVertexAttribPointer(index, size, GL11.GL_FLOAT, normalized, stride, pointer);
    }

    public static void glVertexAttribPointer(int index, int size, int type,
                                             boolean normalized, int stride, FloatBuffer pointer) {
        // Typed buffer overloads keep the caller's type and only turn the buffer into a byte view.
        glVertexAttribPointer(index, size, type, normalized, stride, memByteBuffer(pointer));
    }

    public static void glVertexAttribPointer(int index, int size, int type,
                                             boolean normalized, int stride, DoubleBuffer pointer) {
        glVertexAttribPointer(index, size, type, normalized, stride, memByteBuffer(pointer));
    }

    public static void glVertexAttribPointer(int index, int size, int type,
                                             boolean normalized, int stride, IntBuffer pointer) {
        glVertexAttribPointer(index, size, type, normalized, stride, memByteBuffer(pointer));
    }

    public static void glVertexAttribPointer(int index, int size, int type,
                                             boolean normalized, int stride, ShortBuffer pointer) {
        glVertexAttribPointer(index, size, type, normalized, stride, memByteBuffer(pointer));
    }

    public static void glVertexAttribPointer(int index, int size, int type,
                                             boolean normalized, int stride, ByteBuffer pointer) {
        GLStateManager.rejectExitCapture();
        if (!isLegalVertexAttrib(index, size, type, stride, false)) return;
        // Client-memory generic attributes are only recorded; no backend pointer call is made.
        GLStateManager.ctx().vaos.setAttribute(index, size, type, normalized, stride, pointer);
    }

    // ── Integer-attrib pointer ───────────────────────────────────────
    // Integer-typed generic vertex attributes go through glVertexAttribIPointer.

    public static void glVertexAttribIPointer(int index, int size, int type, int stride,
                                              long offset) {
        GLStateManager.rejectExitCapture();
        // The integer flag selects the manager's integer legality check for this size and type.
        if (!isLegalVertexAttrib(index, size, type, stride, true)) return;
        final GLContextState glCtx = GLStateManager.ctx();
        // Stores the attribute as integer-typed, so pointAttrib later re-issues it through the
        // I-pointer form.
        if (glCtx.vaos.setIntegerAttribute(index, size, type, stride, offset, glCtx.boundVBO)) {
            RENDER_BACKEND.vertexAttribIPointer(index, size, type, stride, offset);
        }
    }

    public static void glVertexAttribIPointer(int index, int size, int type, int stride,
                                              ByteBuffer pointer) {
        GLStateManager.rejectExitCapture();
        if (!isLegalVertexAttrib(index, size, type, stride, true)) return;
        // The integer variant for client memory, likewise only recorded.
        GLStateManager.ctx().vaos.setIntegerAttribute(index, size, type, stride, pointer);
    }

    public static void glVertexAttribIPointer(int index, int size, int type, int stride,
                                              IntBuffer pointer) {
        // Int and short buffers become byte views, and the caller's type is kept.
        glVertexAttribIPointer(index, size, type, stride, memByteBuffer(pointer));
    }

    public static void glVertexAttribIPointer(int index, int size, int type, int stride,
                                              ShortBuffer pointer) {
        glVertexAttribIPointer(index, size, type, stride, memByteBuffer(pointer));
    }

    // ── Divisors, vertex bindings and attribute arrays ───────────────

    public static void glVertexAttribDivisor(int index, int divisor) {
        GLStateManager.rejectExitCapture();
        // The backend divisor is set only when the manager reports a change.
        if (GLStateManager.ctx().vaos.setDivisor(index, divisor)) {
            RENDER_BACKEND.vertexAttribDivisor(index, divisor);
        }
    }

    public static void glVertexAttribDivisorARB(int index, int divisor) {
        // The ARB entry point is a plain alias.
        glVertexAttribDivisor(index, divisor);
    }

    public static void glBindVertexBuffer(int bindingindex, int buffer, long offset, int stride) {
        GLStateManager.rejectExitCapture();
        // Separate-format calls go straight to the backend, and the VAO manager's per-attribute
        // records are not updated by them.
        RENDER_BACKEND.bindVertexBuffer(bindingindex, buffer, offset, stride);
    }

    public static void glVertexAttribFormat(int attribindex, int size, int type, boolean normalized, int relativeoffset) {
        GLStateManager.rejectExitCapture();
        RENDER_BACKEND.vertexAttribFormat(attribindex, size, type, normalized, relativeoffset);
    }

    public static void glVertexAttribIFormat(int attribindex, int size, int type, int relativeoffset) {
        GLStateManager.rejectExitCapture();
        RENDER_BACKEND.vertexAttribIFormat(attribindex, size, type, relativeoffset);
    }

    public static void glVertexAttribBinding(int attribindex, int bindingindex) {
        GLStateManager.rejectExitCapture();
        RENDER_BACKEND.vertexAttribBinding(attribindex, bindingindex);
    }

    public static void glEnableVertexAttribArray(int index) {
        GLStateManager.rejectExitCapture();
        // Out-of-range indices are ignored after a one-time warning.
        if (!isValidVertexAttribIndex(index, "glEnableVertexAttribArray")) return;
        final GLContextState glCtx = GLStateManager.ctx();
        // A true result re-issues the attribute's pointer and divisor and then restores the
        // array-buffer binding.
        if (glCtx.vaos.enableAttribute(index)) repointAttrib(glCtx, index);
        // Enabling is always forwarded, even when the manager already had the attribute enabled.
        RENDER_BACKEND.enableVertexAttribArray(index);
    }

    public static void glDisableVertexAttribArray(int index) {
        GLStateManager.rejectExitCapture();
        if (!isValidVertexAttribIndex(index, "glDisableVertexAttribArray")) return;
        final GLContextState glCtx = GLStateManager.ctx();
        if (glCtx.vaos.disableAttribute(index)) repointAttrib(glCtx, index);
        // The slot may still be enabled through its client-array state.
        if (!glCtx.vaos.isAttribEnabled(index)) RENDER_BACKEND.disableVertexAttribArray(index);
    }

    /** Maps a client-state cap to its conventional slot, or {@code -1} when it is not one. */
    static int clientStateToConventional(GLContextState glCtx, int cap) {
        // Texcoord slots depend on the client active texture unit, unlike every other cap.
        return switch (cap) {
            case GL11.GL_VERTEX_ARRAY -> 0;
            case GL11.GL_NORMAL_ARRAY -> 1;
            case GL11.GL_COLOR_ARRAY -> 2;
            case GL14.GL_SECONDARY_COLOR_ARRAY -> 3;
            case GL14.GL_FOG_COORDINATE_ARRAY -> 4;
            case GL11.GL_INDEX_ARRAY -> 5;
            case GL11.GL_EDGE_FLAG_ARRAY -> 6;
            case GL11.GL_TEXTURE_COORD_ARRAY -> texCoordConventional(glCtx);
            default -> -1;
        };
    }

    /** Client vertex flag for a conventional slot, or 0 when the slot has none. */
    private static int conventionalVertexFlag(int conv) {
        // Normal maps to 4, color to 2, texcoord slot 7 to 1 and slot 8 to 8; every other slot,
        // including vertex and higher texcoord units, has no flag.
        return switch (conv) {
            case 1 -> 4;
            case 2 -> 2;
            case 7 -> 1;
            case 8 -> 8;
            default -> 0;
        };
    }

    // ═════════════════════════════════════════════════════════════════
    // glInterleavedArrays
    // ═════════════════════════════════════════════════════════════════

    public static void glInterleavedArrays(int format, int stride, long pointer) {
        // A null base means each component's offset is added to this pointer value as a buffer
        // offset.
        interleavedArrays(format, stride, pointer, null);
    }

    /** Points one interleaved component either at a buffer offset or at a slice of the client buffer. */
    private static void interleavedPointer(int conv, int size, int type, boolean normalized, int stride, long pointer,
                                           ByteBuffer base, int offset) {
        if (base == null) {
            // For buffer offsets, the component position is pointer plus its byte offset within
            // the vertex.
            ffpClientArrayPointer(conv, size, type, normalized, stride, pointer + offset);
        } else {
            ffpClientArrayPointer(conv, size, type, normalized, stride,
                MemoryUtilities.memSlice(base, offset, base.remaining() - offset));
        }
    }

    private static void interleavedArrays(int format, int stride, long pointer, ByteBuffer base) {
        GLStateManager.rejectExitCapture();
        boolean tflag = false;
        boolean cflag = false;
        boolean nflag = false;
        int tcomps = 0;
        int ccomps = 0;
        int vcomps = 0;
        int ctype = 0;
        int toffset = 0;
        int coffset = 0;
        int noffset = 0;
        int voffset = 0;
        int defstride;
        // Each format sets component counts and byte offsets within one vertex, and a default
        // stride equal to the packed vertex size. Texcoords, when present, always sit at offset 0.
        // For example, GL_T2F_C4UB_V3F has 8 bytes of texcoords, 4 color bytes at 8, and vertex
        // floats at 12, for 24 bytes in total.
        switch (format) {
            case GL11.GL_V2F:
                vcomps = 2;
                defstride = 8;
                break;
            case GL11.GL_V3F:
                vcomps = 3;
                defstride = 12;
                break;
            case GL11.GL_C4UB_V2F:
                cflag = true;
                ccomps = 4;
                vcomps = 2;
                ctype = GL11.GL_UNSIGNED_BYTE;
                voffset = 4;
                defstride = 12;
                break;
            case GL11.GL_C4UB_V3F:
                cflag = true;
                ccomps = 4;
                vcomps = 3;
                ctype = GL11.GL_UNSIGNED_BYTE;
                voffset = 4;
                defstride = 16;
                break;
            case GL11.GL_C3F_V3F:
                cflag = true;
                ccomps = 3;
                vcomps = 3;
                ctype = GL11.GL_FLOAT;
                voffset = 12;
                defstride = 24;
                break;
            case GL11.GL_N3F_V3F:
                nflag = true;
                vcomps = 3;
                voffset = 12;
                defstride = 24;
                break;
            case GL11.GL_C4F_N3F_V3F:
                cflag = true;
                nflag = true;
                ccomps = 4;
                vcomps = 3;
                ctype = GL11.GL_FLOAT;
                noffset = 16;
                voffset = 28;
                defstride = 40;
                break;
            case GL11.GL_T2F_V3F:
                tflag = true;
                tcomps = 2;
                vcomps = 3;
                voffset = 8;
                defstride = 20;
                break;
            case GL11.GL_T4F_V4F:
                tflag = true;
                tcomps = 4;
                vcomps = 4;
                voffset = 16;
                defstride = 32;
                break;
            case GL11.GL_T2F_C4UB_V3F:
                tflag = true;
                cflag = true;
                tcomps = 2;
                ccomps = 4;
                vcomps = 3;
                ctype = GL11.GL_UNSIGNED_BYTE;
                coffset = 8;
                voffset = 12;
                defstride = 24;
                break;
            case GL11.GL_T2F_C3F_V3F:
                tflag = true;
                cflag = true;
                tcomps = 2;
                ccomps = 3;
                vcomps = 3;
                ctype = GL11.GL_FLOAT;
                coffset = 8;
                voffset = 20;
                defstride = 32;
                break;
            case GL11.GL_T2F_N3F_V3F:
                tflag = true;
                nflag = true;
                tcomps = 2;
                vcomps = 3;
                noffset = 8;
                voffset = 20;
                defstride = 32;
                break;
            case GL11.GL_T2F_C4F_N3F_V3F:
                // Offsets accumulate as follows: 8 bytes of texcoords, 16 bytes of float color
                // ending at 24 where the normal starts, 12 normal bytes ending at 36 where the
                // vertex starts, and 12 vertex bytes for a stride of 48.
                tflag = true;
                cflag = true;
                nflag = true;
                tcomps = 2;
                ccomps = 4;
                vcomps = 3;
                ctype = GL11.GL_FLOAT;
                coffset = 8;
                noffset = 24;
                voffset = 36;
                defstride = 48;
                break;
            case GL11.GL_T4F_C4F_N3F_V4F:
                // With four-component texcoords and vertices the layout becomes texcoord 0 to 16,
                // color 16 to 32, normal 32 to 44 and vertex 44 to 60.
                tflag = true;
                cflag = true;
                nflag = true;
                tcomps = 4;
                ccomps = 4;
                vcomps = 4;
                ctype = GL11.GL_FLOAT;
                coffset = 16;
                noffset = 32;
                voffset = 44;
                defstride = 60;
                break;
            default:
                // An unknown format returns before any client state is enabled, disabled or
                // pointed.
                return;
        }
        // Zero means tightly packed, so the format's packed size is used; any nonzero stride is
        // kept as given.
        if (stride == 0) stride = defstride;
        if (tflag) {
            // Goes through the public toggle, so the enable and pointer calls each repeat the
            // exit-capture check.
            glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
            // Interleaved texcoords are always floats and go to the current client unit's slot.
            interleavedPointer(texCoordConventional(GLStateManager.ctx()), tcomps, GL11.GL_FLOAT, false, stride, pointer, base, 0);
        } else {
            glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        }
        if (cflag) {
            glEnableClientState(GL11.GL_COLOR_ARRAY);
            interleavedPointer(2, ccomps, ctype, VertexFormatElement.Usage.COLOR.isNormalized(), stride, pointer, base, coffset);
        } else {
            glDisableClientState(GL11.GL_COLOR_ARRAY);
        }
        if (nflag) {
            glEnableClientState(GL11.GL_NORMAL_ARRAY);
            // Interleaved normals are always three floats.
            interleavedPointer(1, 3, GL11.GL_FLOAT, VertexFormatElement.Usage.NORMAL.isNormalized(), stride, pointer, base, noffset);
        } else {
            glDisableClientState(GL11.GL_NORMAL_ARRAY);
        }
        // Arrays no interleaved format holds are disabled: secondary color, fog coordinate, index
        // and edge flag.
        glDisableClientState(GL14.GL_SECONDARY_COLOR_ARRAY);
        glDisableClientState(GL14.GL_FOG_COORDINATE_ARRAY);
        glDisableClientState(GL11.GL_INDEX_ARRAY);
        glDisableClientState(GL11.GL_EDGE_FLAG_ARRAY);
        // Every interleaved format has positions, so the vertex array is enabled unconditionally
        // and pointed last.
        glEnableClientState(GL11.GL_VERTEX_ARRAY);
        interleavedPointer(0, vcomps, GL11.GL_FLOAT, false, stride, pointer, base, voffset);
    }

    public static void glInterleavedArrays(int format, int stride, ByteBuffer pointer) {
        // Passes a zero pointer that interleavedPointer ignores, because the non-null base selects
        // slicing.
        interleavedArrays(format, stride, 0L, pointer);
    }

    public static void glInterleavedArrays(int format, int stride, FloatBuffer pointer) {
        // Other buffer types become byte views, and the offsets stay in bytes whatever the element
        // type is.
        interleavedArrays(format, stride, 0L, memByteBuffer(pointer));
    }

    public static void glInterleavedArrays(int format, int stride, DoubleBuffer pointer) {
        interleavedArrays(format, stride, 0L, memByteBuffer(pointer));
    }

    public static void glInterleavedArrays(int format, int stride, IntBuffer pointer) {
        interleavedArrays(format, stride, 0L, memByteBuffer(pointer));
    }

    public static void glInterleavedArrays(int format, int stride, ShortBuffer pointer) {
        interleavedArrays(format, stride, 0L, memByteBuffer(pointer));
    }

    // ═════════════════════════════════════════════════════════════════
    // Vertex array objects
    // ═════════════════════════════════════════════════════════════════

    public static void glBindVertexArray(int array) {
        GLStateManager.rejectExitCapture();
        final GLContextState glCtx = GLStateManager.ctx();
        // The display list records the id as passed, before 0 is replaced by the default VAO; the
        // bind below still runs.
        if (DisplayListManager.isRecording()) DisplayListManager.recordBindVAO(array);
        // VAO 0 maps to the context's default VAO.
        bindVertexArrayInternal(glCtx, array == 0 ? glCtx.defaultVAO : array);
    }

    static void bindVertexArrayInternal(GLContextState glCtx, int array) {
        // The lock is released only when this call's acquire returned true.
        final boolean locked = GLStateManager.acquireDrawLock();
        try {
            // A bind of the already-bound VAO does nothing. Otherwise the tracked id is updated
            // first, then the manager is notified, then the backend binds.
            if (glCtx.boundVAO != array) {
                glCtx.boundVAO = array;
                glCtx.vaos.onBindVertexArrayPre(array);
                RENDER_BACKEND.bindVertexArray(array);
            }
        } finally {
            if (locked) GLStateManager.releaseDrawLock();
        }
    }

    public static void glDeleteVertexArrays(int array) {
        GLStateManager.rejectExitCapture();
        final GLContextState glCtx = GLStateManager.ctx();
        final boolean locked = GLStateManager.acquireDrawLock();
        try {
            // The manager learns of the deletion first. A VAO that is currently bound is then
            // swapped for the default one before the backend deletes it.
            glCtx.vaos.onDeleteVertexArray(array);
            if (array == glCtx.boundVAO) bindVertexArrayInternal(glCtx, glCtx.defaultVAO);
            RENDER_BACKEND.deleteVertexArrays(array);
        } finally {
            if (locked) GLStateManager.releaseDrawLock();
        }
    }

    public static int glGenVertexArrays() {
        // Requires a context, instead of the exit-capture check used by the other entry points.
        GLStateManager.requireContext("glGenVertexArrays");
        return RENDER_BACKEND.genVertexArrays();
    }

    public static boolean glIsVertexArray(int array) {
        GLStateManager.rejectExitCapture();
        // Answered by the backend, not by tracked state.
        return RENDER_BACKEND.isVertexArray(array);
    }

    public static void glBindVertexArrayAPPLE(int array) {
        // The APPLE entry point aliases the core bind, including the mapping of 0 to the default
        // VAO.
        glBindVertexArray(array);
    }

    public static int getBoundVAO() {
        // After a bind of 0 this reports the default VAO's id, because that mapping is stored as
        // the tracked value.
        return GLStateManager.ctx().boundVAO;
    }

}
