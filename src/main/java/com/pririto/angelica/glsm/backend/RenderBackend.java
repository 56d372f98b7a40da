/*
 * Declares the driver surface the GL state manager works through: fixed state, framebuffers,
 * textures, buffers and fences, vertex input, queries and shader programs, mostly one method per
 * GL entry point. The few non-GL members report the backend's identity and abilities, create
 * screen captures and take blocking-wait reports for profiling. The OpenGL implementation forwards
 * each GL-shaped method to the same-named GL function, so GL rules on argument order, value ranges
 * and the current context are the contract callers follow.
 */
package com.pririto.angelica.glsm.backend;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/** The driver calls the GL state manager issues once its cache has decided a call must reach the GPU. */
public interface RenderBackend {
    /**
     * The GL implementation returns "OpenGL" here and false from isSDLGPU.
     */
    String getName();
    boolean isSDLGPU();
    /** One debug line about buffer transfers, or null when the backend has none. */
    String getTransferDebugInfo();
    /**
     * Must answer without throwing when no context is current; the GL implementation maps the
     * missing-capabilities exception to false.
     */
    boolean hasContext();
    /**
     * The GL implementation reads the current context's capabilities unguarded, so check
     * hasContext first.
     */
    boolean isAnisotropicSupported();
    /**
     * True for the GL implementation, whose checkFramebufferStatus comes straight from the driver.
     */
    boolean framebufferCompletenessIsMeaningful();
    /**
     * The GL implementation returns a new capture object on each call.
     */
    ScreenCapture createScreenCapture(int width, int height);
    /** Reports a blocking wait the backend took, for the frame profiler. */
    void recordGate(long blockedNanos, long endNanos);

    // Queries
    int getError();
    /**
     * Single-value getters suit pnames with one value; the buffer and array forms must hold every
     * value, e.g. four ints for GL_VIEWPORT.
     */
    boolean getBoolean(int pname);
    void getBoolean(int pname, ByteBuffer params);
    int getInteger(int pname);
    void getInteger(int pname, IntBuffer params);
    void getInteger(int pname, int[] params);
    /**
     * Reads one slot of indexed state, index selecting the binding point or draw buffer.
     */
    int getIntegerIndexed(int pname, int index);
    float getFloat(int pname);
    void getFloat(int pname, FloatBuffer params);
    void getDouble(int pname, DoubleBuffer params);
    String getString(int pname);
    String getStringi(int name, int index);

    // Query objects
    int genQueries();
    /**
     * Fills every remaining element of ids with a new query name.
     */
    void genQueries(IntBuffer ids);
    void deleteQueries(int id);
    boolean isQuery(int id);
    void beginQuery(int target, int id);
    void endQuery(int target);
    /**
     * id comes before target, as in glQueryCounter.
     */
    void queryCounter(int id, int target);
    int getQueryObjecti(int id, int pname);
    void getQueryObjectui(int id, int pname, IntBuffer params);
    /**
     * Returns the full 64-bit value, which nanosecond timer results need.
     */
    long getQueryObjectui64(int id, int pname);

    // Fixed state
    void blendColor(float r, float g, float b, float a);
    void blendEquation(int mode);
    void blendEquationSeparate(int modeRgb, int modeAlpha);
    void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha);
    /**
     * Blend factors for draw buffer buf only.
     */
    void blendFuncSeparatei(int buf, int srcRgb, int dstRgb, int srcAlpha, int dstAlpha);
    void colorMask(boolean r, boolean g, boolean b, boolean a);
    void clearColor(float r, float g, float b, float a);
    void clearDepth(double depth);
    void clearStencil(int s);
    void clear(int mask);
    void logicOp(int op);
    void depthFunc(int func);
    void depthMask(boolean flag);
    void depthRange(double near, double far);
    void stencilFuncSeparate(int face, int func, int ref, int mask);
    void stencilOpSeparate(int face, int sfail, int dpfail, int dppass);
    void stencilMaskSeparate(int face, int mask);
    void viewport(int x, int y, int width, int height);
    void scissor(int x, int y, int width, int height);
    void cullFace(int mode);
    void frontFace(int mode);
    void polygonMode(int face, int mode);
    void polygonOffset(float factor, float units);
    /**
     * An implementation lacking a clamped offset may apply the plain offset and drop clamp, as the
     * GL one does.
     */
    void polygonOffsetClamp(float factor, float units, float clamp);
    void lineWidth(float width);
    void pointSize(float size);
    void pointParameterf(int pname, float param);
    void pointParameteri(int pname, int param);
    void hint(int target, int mode);
    void sampleCoverage(float value, boolean invert);
    void enable(int cap);
    void disable(int cap);

    // Framebuffers
    int genFramebuffers();
    void bindFramebuffer(int target, int framebuffer);
    void deleteFramebuffers(int framebuffer);
    boolean isFramebuffer(int framebuffer);
    int checkFramebufferStatus(int target);
    int getFramebufferAttachmentParameteri(int target, int attachment, int pname);
    void framebufferTexture(int target, int attachment, int texture, int level);
    void framebufferTexture1D(int target, int attachment, int textarget, int texture, int level);
    void framebufferTexture2D(int target, int attachment, int textarget, int texture, int level);
    void framebufferTexture3D(int target, int attachment, int textarget, int texture, int level, int zoffset);
    void framebufferTextureLayer(int target, int attachment, int texture, int level, int layer);
    void namedFramebufferTexture(int framebuffer, int attachment, int texture, int level);
    void framebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);
    int genRenderbuffers();
    void bindRenderbuffer(int target, int renderbuffer);
    void deleteRenderbuffers(int renderbuffer);
    boolean isRenderbuffer(int renderbuffer);
    void renderbufferStorage(int target, int internalformat, int width, int height);
    void renderbufferStorageMultisample(int target, int samples, int internalformat, int width, int height);
    void blitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter);
    void drawBuffer(int buf);
    /**
     * Sets exactly one draw buffer, unlike the IntBuffer overload, which sets one per element.
     */
    void drawBuffers(int buf);
    void drawBuffers(IntBuffer bufs);
    void readBuffer(int src);
    void readPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels);
    void readPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels);
    void readPixels(int x, int y, int width, int height, int format, int type, IntBuffer pixels);
    /**
     * Reads into the bound pixel pack buffer at a byte offset rather than into client memory.
     */
    void readPixels(int x, int y, int width, int height, int format, int type, long offset);

    // Textures
    void activeTexture(int texture);
    void bindTexture(int target, int texture);
    void deleteTextures(int texture);
    void bindSampler(int unit, int sampler);
    void bindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format);
    void texBuffer(int target, int internalformat, int buffer);
    void texImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels);
    void texParameteri(int target, int pname, int param);
    void texParameterf(int target, int pname, float param);
    void texParameterfv(int target, int pname, FloatBuffer params);
    int getTexParameteri(int target, int pname);
    int getTexLevelParameteri(int target, int level, int pname);
    void pixelStorei(int pname, int param);

    // Buffers and fences
    int genBuffers();
    void deleteBuffers(int buffer);
    boolean isBuffer(int buffer);
    void bindBuffer(int target, int buffer);
    void bufferData(int target, long size, int usage);
    void bufferData(int target, ByteBuffer data, int usage);
    void bufferSubData(int target, long offset, ByteBuffer data);
    /** Address of the mapped range, 0 when the map failed. */
    long mapBufferRange(int target, long offset, long length, int access);
    /**
     * False means the store was corrupted while mapped and must be refilled.
     */
    boolean unmapBuffer(int target);
    /**
     * Returns a sync handle to wait on with clientWaitSync and release with deleteSync.
     */
    long fenceSync(int condition, int flags);
    /**
     * timeout is in nanoseconds; 0 polls without waiting.
     */
    int clientWaitSync(long sync, int flags, long timeout);
    void deleteSync(long sync);

    // Vertex input and programs
    int genVertexArrays();
    void bindVertexArray(int array);
    void deleteVertexArrays(int array);
    boolean isVertexArray(int array);
    void enableVertexAttribArray(int index);
    void disableVertexAttribArray(int index);
    void vertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long offset);
    void vertexAttribIPointer(int index, int size, int type, int stride, long offset);
    void vertexAttribDivisor(int index, int divisor);
    /**
     * Works with vertexAttribFormat and vertexAttribBinding, keeping buffer source apart from
     * attribute layout.
     */
    void bindVertexBuffer(int bindingindex, int buffer, long offset, int stride);
    void vertexAttribFormat(int attribindex, int size, int type, boolean normalized, int relativeoffset);
    void vertexAttribIFormat(int attribindex, int size, int type, int relativeoffset);
    void vertexAttribBinding(int attribindex, int bindingindex);
    /**
     * Draws from the bound vertex array with the current program.
     */
    void drawArrays(int mode, int first, int count);

    // Programs
    void useProgram(int program);
    int createProgram();
    void deleteProgram(int program);
    void attachShader(int program, int shader);
    void linkProgram(int program);
    int getProgrami(int program, int pname);
    String getProgramInfoLog(int program);
    int createShader(int type);
    void deleteShader(int shader);
    void shaderSource(int shader, CharSequence source);
    void compileShader(int shader);
    int getShaderi(int shader, int pname);
    String getShaderInfoLog(int shader);
    /**
     * Returns -1 when the name is not an active uniform.
     */
    int getUniformLocation(int program, CharSequence name);
    void uniform1i(int location, int v);
    void uniform1f(int location, float v);
    void uniform2f(int location, float x, float y);
    /**
     * Sixteen floats per matrix, column-major unless transpose is true.
     */
    void uniformMatrix4fv(int location, boolean transpose, FloatBuffer matrix);

    // Textures (names)
    int genTextures();
}
