/*
 * Implements the render backend by forwarding each state, object, query, buffer, vertex and
 * program call to the matching LWJGL GL46C entry point, with no fields, caching or queuing of its
 * own. Every call here is a real driver call and must run on the thread whose GL context is
 * current. Only a few members do more than forward: hasContext turns the missing-capabilities
 * exception into false, isAnisotropicSupported and polygonOffsetClamp consult the context's
 * capabilities, and the identity methods answer with constants. Calls that need a context should
 * follow a true hasContext, since GL.getCapabilities throws without one.
 */
package com.pririto.angelica.glsm.backend;

import com.pririto.angelica.glsm.GLScreenCapture;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.GL46C;

/** The OpenGL backend: each call goes straight to the driver through LWJGL 3. */
public final class GLRenderBackend implements RenderBackend {
    /**
     * Constant identity answers: the name is fixed, this backend is never the SDL GPU one, and it
     * has no transfer debug line, so callers printing getTransferDebugInfo must handle null.
     */
    @Override public String getName() { return "OpenGL"; }
    @Override public boolean isSDLGPU() { return false; }
    @Override public String getTransferDebugInfo() { return null; }

    /**
     * GL.getCapabilities throws IllegalStateException when no capabilities are set for the calling
     * thread, for example before a context is made current or on a worker thread; that case is
     * reported as false rather than propagated, so this probe can be called without a context.
     */
    @Override
    public boolean hasContext() {
        try {
            return GL.getCapabilities() != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Unlike hasContext this reads capabilities unguarded, so it throws IllegalStateException when
     * called without a current context. Anisotropic filtering is core in GL 4.6, and older drivers
     * expose it through the ARB or the EXT extension; any one of the three is enough.
     */
    @Override
    public boolean isAnisotropicSupported() {
        final GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL46 || caps.GL_ARB_texture_filter_anisotropic || caps.GL_EXT_texture_filter_anisotropic;
    }

    /**
     * Returns true for this backend; checkFramebufferStatus below asks the driver directly.
     */
    @Override public boolean framebufferCompletenessIsMeaningful() { return true; }
    /**
     * Each call builds a new GLScreenCapture for the given size and nothing is kept here, so a
     * caller that wants reuse must hold on to the returned object.
     */
    @Override public ScreenCapture createScreenCapture(int width, int height) { return new GLScreenCapture(width, height); }
    /** The GL backend keeps no frame profile; gates are only reported by backends that queue work. */
    @Override public void recordGate(long blockedNanos, long endNanos) {}

    /**
     * glGetError returns and clears one recorded error flag; GL_NO_ERROR (0) means none is left,
     * so draining all pending errors takes a loop until it returns 0.
     */
    @Override public int getError() { return GL46C.glGetError(); }
    @Override public boolean getBoolean(int pname) { return GL46C.glGetBoolean(pname); }
    /**
     * The ByteBuffer form receives GL booleans one byte each, starting at the buffer's position,
     * and needs room for every value pname yields.
     */
    @Override public void getBoolean(int pname, ByteBuffer params) { GL46C.glGetBooleanv(pname, params); }
    @Override public int getInteger(int pname) { return GL46C.glGetInteger(pname); }
    @Override public void getInteger(int pname, IntBuffer params) { GL46C.glGetIntegerv(pname, params); }
    /**
     * The int[] overload writes from index 0 and the array must be long enough for pname, e.g.
     * GL_VIEWPORT needs four ints (x, y, width, height).
     */
    @Override public void getInteger(int pname, int[] params) { GL46C.glGetIntegerv(pname, params); }
    @Override public int getIntegerIndexed(int pname, int index) { return GL46C.glGetIntegeri(pname, index); }
    @Override public float getFloat(int pname) { return GL46C.glGetFloat(pname); }
    @Override public void getFloat(int pname, FloatBuffer params) { GL46C.glGetFloatv(pname, params); }
    @Override public void getDouble(int pname, DoubleBuffer params) { GL46C.glGetDoublev(pname, params); }
    /**
     * getStringi reads one entry of an indexed string list, e.g. name GL_EXTENSIONS with index
     * from 0 to GL_NUM_EXTENSIONS minus 1, which core profiles require in place of
     * glGetString(GL_EXTENSIONS).
     */
    @Override public String getString(int pname) { return GL46C.glGetString(pname); }
    @Override public String getStringi(int name, int index) { return GL46C.glGetStringi(name, index); }

    /**
     * The int overloads allocate or free one query object; the IntBuffer form fills every
     * remaining slot of the buffer.
     */
    @Override public int genQueries() { return GL46C.glGenQueries(); }
    @Override public void genQueries(IntBuffer ids) { GL46C.glGenQueries(ids); }
    @Override public void deleteQueries(int id) { GL46C.glDeleteQueries(id); }
    @Override public boolean isQuery(int id) { return GL46C.glIsQuery(id); }
    @Override public void beginQuery(int target, int id) { GL46C.glBeginQuery(target, id); }
    @Override public void endQuery(int target) { GL46C.glEndQuery(target); }
    /**
     * Argument order is id then target, as in glQueryCounter; with target GL_TIMESTAMP it records
     * the GPU time once earlier commands finish, with no begin/end pair.
     */
    @Override public void queryCounter(int id, int target) { GL46C.glQueryCounter(id, target); }
    @Override public int getQueryObjecti(int id, int pname) { return GL46C.glGetQueryObjecti(id, pname); }
    @Override public void getQueryObjectui(int id, int pname, IntBuffer params) { GL46C.glGetQueryObjectuiv(id, pname, params); }
    /**
     * The 64-bit result suits timer queries, whose nanosecond counts pass the 32-bit limit after
     * about 4.3 seconds; reading GL_QUERY_RESULT blocks until the GPU has it, so polling
     * GL_QUERY_RESULT_AVAILABLE first avoids a stall.
     */
    @Override public long getQueryObjectui64(int id, int pname) { return GL46C.glGetQueryObjectui64(id, pname); }

    @Override public void blendColor(float r, float g, float b, float a) { GL46C.glBlendColor(r, g, b, a); }
    @Override public void blendEquation(int mode) { GL46C.glBlendEquation(mode); }
    @Override public void blendEquationSeparate(int modeRgb, int modeAlpha) { GL46C.glBlendEquationSeparate(modeRgb, modeAlpha); }
    /**
     * Only the separate blend function is exposed; the combined form is this call with the RGB
     * factors repeated for alpha.
     */
    @Override public void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) { GL46C.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha); }
    /**
     * Sets the factors for one draw buffer index, leaving the other attachments' blend functions
     * as they were.
     */
    @Override public void blendFuncSeparatei(int buf, int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) { GL46C.glBlendFuncSeparatei(buf, srcRgb, dstRgb, srcAlpha, dstAlpha); }
    @Override public void colorMask(boolean r, boolean g, boolean b, boolean a) { GL46C.glColorMask(r, g, b, a); }
    @Override public void clearColor(float r, float g, float b, float a) { GL46C.glClearColor(r, g, b, a); }
    @Override public void clearDepth(double depth) { GL46C.glClearDepth(depth); }
    @Override public void clearStencil(int s) { GL46C.glClearStencil(s); }
    /**
     * glClear obeys the scissor test and the colour, depth and stencil write masks, so with
     * depthMask(false) depth stays uncleared even when mask includes GL_DEPTH_BUFFER_BIT.
     */
    @Override public void clear(int mask) { GL46C.glClear(mask); }
    @Override public void logicOp(int op) { GL46C.glLogicOp(op); }
    @Override public void depthFunc(int func) { GL46C.glDepthFunc(func); }
    @Override public void depthMask(boolean flag) { GL46C.glDepthMask(flag); }
    /**
     * GL clamps near and far to [0, 1]; they need not be ordered, so (1, 0) reverses depth.
     */
    @Override public void depthRange(double near, double far) { GL46C.glDepthRange(near, far); }
    /**
     * face is GL_FRONT, GL_BACK or GL_FRONT_AND_BACK; each face keeps its own stencil state, so
     * setting one leaves the other unchanged.
     */
    @Override public void stencilFuncSeparate(int face, int func, int ref, int mask) { GL46C.glStencilFuncSeparate(face, func, ref, mask); }
    @Override public void stencilOpSeparate(int face, int sfail, int dpfail, int dppass) { GL46C.glStencilOpSeparate(face, sfail, dpfail, dppass); }
    @Override public void stencilMaskSeparate(int face, int mask) { GL46C.glStencilMaskSeparate(face, mask); }
    /**
     * x and y give the lower-left corner in window pixels, with y growing upward.
     */
    @Override public void viewport(int x, int y, int width, int height) { GL46C.glViewport(x, y, width, height); }
    @Override public void scissor(int x, int y, int width, int height) { GL46C.glScissor(x, y, width, height); }
    @Override public void cullFace(int mode) { GL46C.glCullFace(mode); }
    @Override public void frontFace(int mode) { GL46C.glFrontFace(mode); }
    /**
     * Core profiles accept only GL_FRONT_AND_BACK as face; GL_FRONT or GL_BACK raise
     * GL_INVALID_ENUM.
     */
    @Override public void polygonMode(int face, int mode) { GL46C.glPolygonMode(face, mode); }
    @Override public void polygonOffset(float factor, float units) { GL46C.glPolygonOffset(factor, units); }

    /**
     * The capabilities hold a nonzero function address whenever the driver exposes the entry
     * point, through core or extension, so one check covers both. On the fallback path clamp is
     * ignored, so an offset the clamp would have limited is applied in full.
     */
    @Override
    public void polygonOffsetClamp(float factor, float units, float clamp) {
        // Drivers without GL 4.6 or ARB_polygon_offset_clamp get the unclamped offset.
        if (GL.getCapabilities().glPolygonOffsetClamp != 0) GL46C.glPolygonOffsetClamp(factor, units, clamp);
        else GL46C.glPolygonOffset(factor, units);
    }

    /**
     * Forward-compatible core contexts reject widths above 1.0 with GL_INVALID_VALUE.
     */
    @Override public void lineWidth(float width) { GL46C.glLineWidth(width); }
    @Override public void pointSize(float size) { GL46C.glPointSize(size); }
    @Override public void pointParameterf(int pname, float param) { GL46C.glPointParameterf(pname, param); }
    @Override public void pointParameteri(int pname, int param) { GL46C.glPointParameteri(pname, param); }
    @Override public void hint(int target, int mode) { GL46C.glHint(target, mode); }
    @Override public void sampleCoverage(float value, boolean invert) { GL46C.glSampleCoverage(value, invert); }
    @Override public void enable(int cap) { GL46C.glEnable(cap); }
    @Override public void disable(int cap) { GL46C.glDisable(cap); }

    @Override public int genFramebuffers() { return GL46C.glGenFramebuffers(); }
    @Override public void bindFramebuffer(int target, int framebuffer) { GL46C.glBindFramebuffer(target, framebuffer); }
    @Override public void deleteFramebuffers(int framebuffer) { GL46C.glDeleteFramebuffers(framebuffer); }
    @Override public boolean isFramebuffer(int framebuffer) { return GL46C.glIsFramebuffer(framebuffer); }
    /**
     * Returns GL_FRAMEBUFFER_COMPLETE when the framebuffer bound to target can be used, otherwise
     * a status naming the problem, such as an incomplete attachment.
     */
    @Override public int checkFramebufferStatus(int target) { return GL46C.glCheckFramebufferStatus(target); }
    @Override public int getFramebufferAttachmentParameteri(int target, int attachment, int pname) { return GL46C.glGetFramebufferAttachmentParameteri(target, attachment, pname); }
    @Override public void framebufferTexture(int target, int attachment, int texture, int level) { GL46C.glFramebufferTexture(target, attachment, texture, level); }
    @Override public void framebufferTexture1D(int target, int attachment, int textarget, int texture, int level) { GL46C.glFramebufferTexture1D(target, attachment, textarget, texture, level); }
    @Override public void framebufferTexture2D(int target, int attachment, int textarget, int texture, int level) { GL46C.glFramebufferTexture2D(target, attachment, textarget, texture, level); }
    @Override public void framebufferTexture3D(int target, int attachment, int textarget, int texture, int level, int zoffset) { GL46C.glFramebufferTexture3D(target, attachment, textarget, texture, level, zoffset); }
    @Override public void framebufferTextureLayer(int target, int attachment, int texture, int level, int layer) { GL46C.glFramebufferTextureLayer(target, attachment, texture, level, layer); }
    /**
     * Direct state access: attaches to the named framebuffer without binding it, leaving current
     * framebuffer bindings untouched.
     */
    @Override public void namedFramebufferTexture(int framebuffer, int attachment, int texture, int level) { GL46C.glNamedFramebufferTexture(framebuffer, attachment, texture, level); }
    @Override public void framebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) { GL46C.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer); }
    @Override public int genRenderbuffers() { return GL46C.glGenRenderbuffers(); }
    @Override public void bindRenderbuffer(int target, int renderbuffer) { GL46C.glBindRenderbuffer(target, renderbuffer); }
    @Override public void deleteRenderbuffers(int renderbuffer) { GL46C.glDeleteRenderbuffers(renderbuffer); }
    @Override public boolean isRenderbuffer(int renderbuffer) { return GL46C.glIsRenderbuffer(renderbuffer); }
    @Override public void renderbufferStorage(int target, int internalformat, int width, int height) { GL46C.glRenderbufferStorage(target, internalformat, width, height); }
    @Override public void renderbufferStorageMultisample(int target, int samples, int internalformat, int width, int height) { GL46C.glRenderbufferStorageMultisample(target, samples, internalformat, width, height); }
    /**
     * Copies from the framebuffer bound to GL_READ_FRAMEBUFFER to the one bound to
     * GL_DRAW_FRAMEBUFFER; upper bounds are exclusive, so (0, 0, 640, 480) covers 640 by 480
     * pixels, and rectangles of different sizes scale, with GL_LINEAR allowed only for colour.
     */
    @Override public void blitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) { GL46C.glBlitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter); }
    @Override public void drawBuffer(int buf) { GL46C.glDrawBuffer(buf); }
    /**
     * The int overload sets exactly one draw buffer; the IntBuffer form sets one per remaining
     * element, in fragment output order.
     */
    @Override public void drawBuffers(int buf) { GL46C.glDrawBuffers(buf); }
    @Override public void drawBuffers(IntBuffer bufs) { GL46C.glDrawBuffers(bufs); }
    @Override public void readBuffer(int src) { GL46C.glReadBuffer(src); }
    /**
     * The client-buffer overloads write from the buffer's position and need width * height *
     * components * bytes per component, e.g. 4 * 4 * 4 = 64 bytes for a 4 by 4 GL_RGBA
     * GL_UNSIGNED_BYTE read.
     */
    @Override public void readPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) { GL46C.glReadPixels(x, y, width, height, format, type, pixels); }
    @Override public void readPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels) { GL46C.glReadPixels(x, y, width, height, format, type, pixels); }
    @Override public void readPixels(int x, int y, int width, int height, int format, int type, IntBuffer pixels) { GL46C.glReadPixels(x, y, width, height, format, type, pixels); }
    /**
     * The long overload writes into the buffer bound to GL_PIXEL_PACK_BUFFER at that byte offset
     * instead of client memory, so the call need not wait for the GPU.
     */
    @Override public void readPixels(int x, int y, int width, int height, int format, int type, long offset) { GL46C.glReadPixels(x, y, width, height, format, type, offset); }

    /**
     * activeTexture takes GL_TEXTURE0 plus the unit while bindSampler and bindImageTexture take
     * the bare unit number, so unit 3 is activeTexture(GL_TEXTURE0 + 3) but bindSampler(3,
     * sampler).
     */
    @Override public void activeTexture(int texture) { GL46C.glActiveTexture(texture); }
    /**
     * Binds to the active texture unit; texture 0 restores the default texture for that target.
     */
    @Override public void bindTexture(int target, int texture) { GL46C.glBindTexture(target, texture); }
    /**
     * Deleting a texture that is still bound makes GL rebind 0 on each unit that held it.
     */
    @Override public void deleteTextures(int texture) { GL46C.glDeleteTextures(texture); }
    @Override public void bindSampler(int unit, int sampler) { GL46C.glBindSampler(unit, sampler); }
    @Override public void bindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format) { GL46C.glBindImageTexture(unit, texture, level, layered, layer, access, format); }
    /**
     * Attaches a buffer object's store as the data of the texture bound to target, normally
     * GL_TEXTURE_BUFFER.
     */
    @Override public void texBuffer(int target, int internalformat, int buffer) { GL46C.glTexBuffer(target, internalformat, buffer); }
    /**
     * A null pixels buffer allocates the level without uploading data.
     */
    @Override public void texImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels) { GL46C.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels); }
    @Override public void texParameteri(int target, int pname, int param) { GL46C.glTexParameteri(target, pname, param); }
    @Override public void texParameterf(int target, int pname, float param) { GL46C.glTexParameterf(target, pname, param); }
    @Override public void texParameterfv(int target, int pname, FloatBuffer params) { GL46C.glTexParameterfv(target, pname, params); }
    @Override public int getTexParameteri(int target, int pname) { return GL46C.glGetTexParameteri(target, pname); }
    @Override public int getTexLevelParameteri(int target, int level, int pname) { return GL46C.glGetTexLevelParameteri(target, level, pname); }
    /**
     * Unpack alignment defaults to 4, so a 5-pixel GL_RGB GL_UNSIGNED_BYTE row of 15 bytes is read
     * as 16 unless GL_UNPACK_ALIGNMENT is set to 1.
     */
    @Override public void pixelStorei(int pname, int param) { GL46C.glPixelStorei(pname, param); }

    @Override public int genBuffers() { return GL46C.glGenBuffers(); }
    @Override public void deleteBuffers(int buffer) { GL46C.glDeleteBuffers(buffer); }
    @Override public boolean isBuffer(int buffer) { return GL46C.glIsBuffer(buffer); }
    @Override public void bindBuffer(int target, int buffer) { GL46C.glBindBuffer(target, buffer); }
    /**
     * The size form allocates an uninitialised store of that many bytes; the ByteBuffer form sizes
     * and fills the store from the buffer's remaining bytes, position to limit.
     */
    @Override public void bufferData(int target, long size, int usage) { GL46C.glBufferData(target, size, usage); }
    @Override public void bufferData(int target, ByteBuffer data, int usage) { GL46C.glBufferData(target, data, usage); }
    @Override public void bufferSubData(int target, long offset, ByteBuffer data) { GL46C.glBufferSubData(target, offset, data); }
    /**
     * Uses the raw nglMapBufferRange, which returns the mapping's address as a long rather than a
     * ByteBuffer, so the caller must stay within length bytes and stop using the address once
     * unmapBuffer runs.
     */
    @Override public long mapBufferRange(int target, long offset, long length, int access) { return GL46C.nglMapBufferRange(target, offset, length, access); }
    /**
     * GL returns false when the store's contents were lost while mapped, for example after a
     * display mode change, and the data must then be written again.
     */
    @Override public boolean unmapBuffer(int target) { return GL46C.glUnmapBuffer(target); }
    /**
     * condition must be GL_SYNC_GPU_COMMANDS_COMPLETE and flags 0; the handle is signalled once
     * all earlier commands finish and must be released with deleteSync.
     */
    @Override public long fenceSync(int condition, int flags) { return GL46C.glFenceSync(condition, flags); }
    /**
     * timeout is in nanoseconds and 0 polls without waiting; the result is GL_ALREADY_SIGNALED,
     * GL_CONDITION_SATISFIED, GL_TIMEOUT_EXPIRED or GL_WAIT_FAILED.
     */
    @Override public int clientWaitSync(long sync, int flags, long timeout) { return GL46C.glClientWaitSync(sync, flags, timeout); }
    @Override public void deleteSync(long sync) { GL46C.glDeleteSync(sync); }

    /**
     * Core profiles need a bound vertex array before attribute setup or drawing; the attribute
     * calls below record into whichever one is bound.
     */
    @Override public int genVertexArrays() { return GL46C.glGenVertexArrays(); }
    @Override public void bindVertexArray(int array) { GL46C.glBindVertexArray(array); }
    @Override public void deleteVertexArrays(int array) { GL46C.glDeleteVertexArrays(array); }
    @Override public boolean isVertexArray(int array) { return GL46C.glIsVertexArray(array); }
    @Override public void enableVertexAttribArray(int index) { GL46C.glEnableVertexAttribArray(index); }
    @Override public void disableVertexAttribArray(int index) { GL46C.glDisableVertexAttribArray(index); }
    /**
     * offset is a byte offset into the buffer bound to GL_ARRAY_BUFFER at call time, not a client
     * pointer; this form converts integer data to float, normalised when asked.
     */
    @Override public void vertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long offset) { GL46C.glVertexAttribPointer(index, size, type, normalized, stride, offset); }
    @Override public void vertexAttribIPointer(int index, int size, int type, int stride, long offset) { GL46C.glVertexAttribIPointer(index, size, type, stride, offset); }
    /**
     * Divisor 0 advances the attribute per vertex; divisor n advances it once every n instances.
     */
    @Override public void vertexAttribDivisor(int index, int divisor) { GL46C.glVertexAttribDivisor(index, divisor); }
    /**
     * Separate-format path: bindVertexBuffer sets buffer, offset and stride per binding index,
     * vertexAttribFormat describes each attribute and vertexAttribBinding ties attribute to
     * binding, so swapping buffers needs only the first call.
     */
    @Override public void bindVertexBuffer(int bindingindex, int buffer, long offset, int stride) { GL46C.glBindVertexBuffer(bindingindex, buffer, offset, stride); }
    @Override public void vertexAttribFormat(int attribindex, int size, int type, boolean normalized, int relativeoffset) { GL46C.glVertexAttribFormat(attribindex, size, type, normalized, relativeoffset); }
    @Override public void vertexAttribIFormat(int attribindex, int size, int type, int relativeoffset) { GL46C.glVertexAttribIFormat(attribindex, size, type, relativeoffset); }
    @Override public void vertexAttribBinding(int attribindex, int bindingindex) { GL46C.glVertexAttribBinding(attribindex, bindingindex); }
    /**
     * Draws count vertices starting at first, using the bound vertex array and program.
     */
    @Override public void drawArrays(int mode, int first, int count) { GL46C.glDrawArrays(mode, first, count); }

    /**
     * Program 0 unbinds; a deleted program stays usable while it is still current.
     */
    @Override public void useProgram(int program) { GL46C.glUseProgram(program); }
    @Override public int createProgram() { return GL46C.glCreateProgram(); }
    @Override public void deleteProgram(int program) { GL46C.glDeleteProgram(program); }
    @Override public void attachShader(int program, int shader) { GL46C.glAttachShader(program, shader); }
    @Override public void linkProgram(int program) { GL46C.glLinkProgram(program); }
    /**
     * Status pnames such as GL_LINK_STATUS here and GL_COMPILE_STATUS on shaders return GL_TRUE or
     * GL_FALSE, and the info logs explain a failure.
     */
    @Override public int getProgrami(int program, int pname) { return GL46C.glGetProgrami(program, pname); }
    @Override public String getProgramInfoLog(int program) { return GL46C.glGetProgramInfoLog(program); }
    @Override public int createShader(int type) { return GL46C.glCreateShader(type); }
    @Override public void deleteShader(int shader) { GL46C.glDeleteShader(shader); }
    /**
     * Replaces the whole source with one string; it takes effect only at the next compileShader.
     */
    @Override public void shaderSource(int shader, CharSequence source) { GL46C.glShaderSource(shader, source); }
    @Override public void compileShader(int shader) { GL46C.glCompileShader(shader); }
    @Override public int getShaderi(int shader, int pname) { return GL46C.glGetShaderi(shader, pname); }
    @Override public String getShaderInfoLog(int shader) { return GL46C.glGetShaderInfoLog(shader); }
    /**
     * Returns -1 for a name that is not an active uniform, and uniform calls at location -1 are
     * silently ignored, so a misspelt name fails without an error.
     */
    @Override public int getUniformLocation(int program, CharSequence name) { return GL46C.glGetUniformLocation(program, name); }
    @Override public void uniform1i(int location, int v) { GL46C.glUniform1i(location, v); }
    @Override public void uniform1f(int location, float v) { GL46C.glUniform1f(location, v); }
    @Override public void uniform2f(int location, float x, float y) { GL46C.glUniform2f(location, x, y); }
    /**
     * Reads 16 floats from the buffer's position; with transpose false they are taken column by
     * column.
     */
    @Override public void uniformMatrix4fv(int location, boolean transpose, FloatBuffer matrix) { GL46C.glUniformMatrix4fv(location, transpose, matrix); }

    /**
     * Creates one texture name, which gets its type at its first bindTexture.
     */
    @Override public int genTextures() { return GL46C.glGenTextures(); }
}
