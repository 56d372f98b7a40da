package com.pririto.angelica.glsm;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Canonical GL11 type/count for the pnames GLSM answers from the GL11 getter
 * cache. Each descriptor packs the declared type in the low three bits and
 * (element count - 1) above {@link #COUNT_SHIFT}.
 *
 * The declared type drives the answer: multi-element pnames go through the
 * scratch fill, single-element ones through the typed accessor, and a type
 * the entry does not cover is a hard error rather than a truncated value.
 */
final class LegacyQueries {

    static final int BOOL   = 1;
    static final int INT    = 2;
    static final int FLOAT  = 3;
    static final int FLOATN = 4; // normalized float, converted to int by scaling with 2^31 - 1

    private static final int COUNT_SHIFT = 3;

    private LegacyQueries() {}

    /** 0 = pname has no entry here. */
    static int desc(int pname) {
        switch (pname) {
            // ---- 4-wide normalized -----------------------------------------
            case 0xB00: case 0xB53: case 0xB66: case 0x8459:
                return FLOATN | (3 << COUNT_SHIFT);

            // ---- 3-wide normalized -----------------------------------------
            case 0xB02:
                return FLOATN | (2 << COUNT_SHIFT);

            // ---- 4-wide float ----------------------------------------------
            case 0xB03:
                return FLOAT | (3 << COUNT_SHIFT);

            // ---- scalar booleans -------------------------------------------
            case 0xB10: case 0xB24: case 0xB42: case 0xB43:
            case 0xB50: case 0xB51: case 0xB52: case 0xB57: case 0xB60:
            case 0xBA1: case 0xBC0: case 0xBF1:
            case 0xC60: case 0xC61: case 0xC62: case 0xC63:
            case 0xD80:
            case 0xD90: case 0xD91: case 0xD92: case 0xD93: case 0xD94:
            case 0xD95: case 0xD96: case 0xD97: case 0xD98:
            case 0xDB0: case 0xDB1: case 0xDB2: case 0xDB3: case 0xDB4:
            case 0xDB5: case 0xDB6: case 0xDB7: case 0xDB8:
            case 0xDE0:
            case 0x4000: case 0x4001: case 0x4002: case 0x4003:
            case 0x4004: case 0x4005: case 0x4006: case 0x4007:
            case 0x803A: case 0x806F:
            case 0x8074: case 0x8075: case 0x8076: case 0x8077: case 0x8078: case 0x8079:
            case 0x8457: case 0x8458: case 0x845E:
            case 0x8513: case 0x8643: case 0x8861:
                return BOOL;

            // ---- scalar ints -----------------------------------------------
            case 0xB25: case 0xB26: case 0xB32:
            case 0xB54: case 0xB55: case 0xB56: case 0xB65:
            case 0xBA0: case 0xBC1:
            case 0xC40: case 0xC50: case 0xC51: case 0xC52: case 0xC53: case 0xC54:
            case 0x807A: case 0x807B: case 0x807C: case 0x807E: case 0x807F:
            case 0x8081: case 0x8082: case 0x8083: case 0x8085: case 0x8086:
            case 0x8088: case 0x8089: case 0x808A: case 0x808C:
            case 0x8192: case 0x81F8:
            case 0x8454: case 0x8455: case 0x845A: case 0x845B: case 0x845C:
            case 0x84E1: case 0x84EF: case 0x8871:
            case 0x8896: case 0x8897: case 0x8898: case 0x8899:
            case 0x889A: case 0x889B: case 0x889C: case 0x889D:
            case 0x8B8B: case 0x8CA0:
                return INT;

            // ---- scalar floats ---------------------------------------------
            case 0xB62: case 0xB63: case 0xB64:
            case 0x8126: case 0x8127: case 0x8128:
                return FLOAT;

            // ---- 16-wide matrices ------------------------------------------
            case 0xBA6: case 0xBA7: case 0xBA8:
                return FLOAT | (15 << COUNT_SHIFT);

            // ---- scalar normalized -----------------------------------------
            case 0xBC2:
                return FLOATN;

            // ---- 3-wide float ----------------------------------------------
            case 0x8129:
                return FLOAT | (2 << COUNT_SHIFT);

            default: return 0;
        }
    }

    /**
     * The low three bits hold the type, 1 to 4; a result of 0 here only comes from a pname with no
     * entry.
     */
    static int type(int desc)   { return desc & 0x7; }

    /**
     * The count is stored minus one, so a bare type such as BOOL means one element; 15 <<
     * COUNT_SHIFT means 16.
     */
    static int count(int desc)  { return (desc >> COUNT_SHIFT) + 1; }

    /** Normalized float to int: 2147483647 * f. */
    static int floatToInt(float f) { return (int) (2147483647D * f); }

    /** Rounds to the nearest int, halves away from zero. */
    static int lround(float f) {
        // Math.round rounds halves toward positive infinity, so negatives are mirrored to round
        // away from zero: -2.5 gives -3, not -2.
        return f < 0.0F ? -Math.round(-f) : Math.round(f);
    }

    /** Convert a cached float to an int: normalized (FLOATN) values are
     *  scaled by floatToInt, everything else is rounded. */
    static int toInt(int type, float f) {
        return type == FLOATN ? floatToInt(f) : lround(f);
    }

    /** Fill the context scratch with the float answer for a pname. */
    private static FloatBuffer fillScratch(GLContextState glCtx, int pname) {
        FloatBuffer q = glCtx.queryScratch;
        // Clearing resets position and limit so the fill always starts at index 0; the readers
        // below index absolutely from 0.
        q.clear();
        GLSMQueries.glGetFloat(pname, q);
        // The returned buffer is shared per context, so it is only valid until the next fill;
        // callers convert out of it right away.
        return q;
    }

    private static IllegalStateException uncached(int pname) {
        return new IllegalStateException(
            "Legacy pname 0x" + Integer.toHexString(pname) + " has no cached answer for its declared type");
    }

    static int getInteger(GLContextState glCtx, int pname, int desc) {
        int type = type(desc);
        // Multi-element pnames return only element 0 of the scratch fill, converted by the
        // declared type; for example, a 4-wide FLOATN value of 0.5 yields 1073741823.
        if (count(desc) > 1) return toInt(type, fillScratch(glCtx, pname).get(0));
        switch (type) {
            case BOOL:   return GLSMQueries.glGetBoolean(glCtx, pname) ? 1 : 0;
            case FLOAT:  return lround(GLSMQueries.glGetFloat(glCtx, pname));
            case FLOATN: return floatToInt(GLSMQueries.glGetFloat(glCtx, pname));
            // Single-element INT pnames must never reach here; the caller answers them from their
            // own cache entry, so arriving here means the dispatch is out of step with the
            // descriptor table.
            default:     throw uncached(pname); // INT single-element is cached by its entry
        }
    }

    static float getFloat(GLContextState glCtx, int pname, int desc) {
        if (count(desc) > 1) return fillScratch(glCtx, pname).get(0);
        switch (type(desc)) {
            case INT:   return GLSMQueries.glGetInteger(glCtx, pname);
            case BOOL:  return GLSMQueries.glGetBoolean(glCtx, pname) ? 1F : 0F;
            default:    throw uncached(pname);
        }
    }

    static boolean getBoolean(GLContextState glCtx, int pname, int desc) {
        if (count(desc) > 1) return fillScratch(glCtx, pname).get(0) != 0F;
        switch (type(desc)) {
            case INT:  return GLSMQueries.glGetInteger(glCtx, pname) != 0;
            // For FLOATN the test is on the raw float, so the int scaling never affects whether
            // the value counts as true.
            case FLOAT: case FLOATN: return GLSMQueries.glGetFloat(glCtx, pname) != 0F;
            default:   throw uncached(pname);
        }
    }

    /** getIntegerv against an IntBuffer: one scratch fill, conversion
     *  straight into the caller's buffer at its position. Returns false for
     *  a pname without an entry. */
    static boolean getIntegerv(GLContextState glCtx, int pname, IntBuffer params) {
        int desc = desc(pname);
        // A missing entry returns false with the buffer untouched, leaving the caller to take
        // another path.
        if (desc == 0) return false;
        int base = params.position();
        int type = type(desc);
        FloatBuffer q = fillScratch(glCtx, pname);
        int count = count(desc);
        // Absolute puts write from the caller's position without moving it, and no check limits
        // them to the buffer's remaining space, so a buffer with fewer than count elements left
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < count; i++) params.put(base + i, toInt(type, q.get(i)));
        return true;
    }

    /** Same, against an int[]; writes at most params.length elements. */
    static boolean getIntegerv(GLContextState glCtx, int pname, int[] params) {
        int desc = desc(pname);
        if (desc == 0) return false;
        int type = type(desc);
        FloatBuffer q = fillScratch(glCtx, pname);
        // The int[] overload truncates quietly instead: a 16-wide matrix read into a 4-element
        // array writes only the first 4 converted values.
        int count = Math.min(count(desc), params.length);
        for (int i = 0; i < count; i++) params[i] = toInt(type, q.get(i));
        return true;
    }

    static boolean getBooleanv(GLContextState glCtx, int pname, ByteBuffer params) {
        int desc = desc(pname);
        if (desc == 0) return false;
        int base = params.position();
        FloatBuffer q = fillScratch(glCtx, pname);
        int count = count(desc);
        // Each value becomes exactly 0 or 1, so any non-zero float, including a negative or a tiny
        // one, reads as true.
        for (int i = 0; i < count; i++) params.put(base + i, (byte) (q.get(i) != 0F ? 1 : 0));
        return true;
    }
}
