/*
 * Static display-list hooks with fixed answers: every query reports mode NONE, list id 0 and depth
 * 0, and every record method has an empty body, so nothing passed to them is kept.
 */
package com.pririto.angelica.glsm;

import java.nio.IntBuffer;

/**
 * Display-list recording. Lists are not emulated here: nothing ever records, so the record calls
 * below are never reached and callers always take their live path.
 */
public final class DisplayListManager {
    /**
     * getRecordMode only ever returns NONE.
     */
    public enum RecordMode { NONE, COMPILE, COMPILE_AND_EXECUTE }

    private DisplayListManager() {}

    public static RecordMode getRecordMode() { return RecordMode.NONE; }
    public static boolean isRecording() { return false; }
    public static int getListMode() { return 0; }
    public static int getRecordingListId() { return 0; }
    /**
     * Ignores its mode and returns 0 for each of the three values.
     */
    public static int virtualStateDepth(RecordMode mode) { return 0; }
    public static boolean recordPopStateIfPending() { return false; }

    /**
     * Builds the exception without throwing it, so callers write throw unsupportedInList(name);
     * passing glCallList gives the message "glCallList cannot be recorded in a display list".
     */
    public static RuntimeException unsupportedInList(String function) {
        return new UnsupportedOperationException(function + " cannot be recorded in a display list");
    }

    /**
     * Every record method below ignores its arguments, so a call made anyway has no effect and
     * raises no error.
     */
    public static void recordPushAttrib(int mask) {}
    public static void recordPopAttrib() {}
    public static void recordPushState(StateSet set) {}
    public static void recordEnable(int cap) {}
    public static void recordDisable(int cap) {}
    public static void recordBlendColor(float r, float g, float b, float a) {}
    public static void recordBlendFunc(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {}
    public static void recordColorMask(boolean r, boolean g, boolean b, boolean a) {}
    public static void recordClearColor(float r, float g, float b, float a) {}
    public static void recordLogicOp(int opcode) {}
    public static void recordDrawBuffer(int mode) {}
    public static void recordDrawBuffers(int count, int buffer) {}
    public static void recordDrawBuffers(int count, IntBuffer buffers) {}
    public static void recordClear(int mask) {}
    public static void recordShadeModel(int mode) {}
    public static void recordViewport(int x, int y, int width, int height) {}
    public static void recordLineWidth(float width) {}
    public static void recordCullFace(int mode) {}
    public static void recordFrontFace(int mode) {}
    public static void recordHint(int target, int mode) {}
    public static void recordLineStipple(int factor, short pattern) {}
    public static void recordPointSize(float size) {}
    public static void recordPolygonMode(int face, int mode) {}
    public static void recordPolygonOffset(float factor, float units) {}
    public static void recordScissor(int x, int y, int width, int height) {}
    public static void recordClipPlane(int plane, double a, double b, double c, double d) {}
    public static void recordBindVAO(int vao) {}
}
