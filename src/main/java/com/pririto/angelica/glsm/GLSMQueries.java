/*
 * Answers OpenGL state queries from the current context's Java-side shadow (a GLContextState
 * obtained through GLStateManager.ctx()) and sends the rest to BackendManager.RENDER_BACKEND. Most
 * public entry points first call GLStateManager.rejectExitCapture, and the caching-aware ones go
 * straight to the backend when GLStateManager.isCachingEnabled() is false. Single-valued reads are
 * switches on pname whose default branches fall back in turn to vertex-input client state,
 * LegacyQueries descriptors and finally the backend. Buffer and array overloads handle some
 * multi-valued pnames themselves, send other members of GLStateManager.HAS_MULTIPLE_SET to
 * LegacyQueries or the backend, and wrap single values; array and double paths borrow the
 * context's scratch buffers.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.states.ImageUnitBinding;
import com.pririto.angelica.glsm.states.PolygonState;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

/**
 * Cached state queries. Most queries return the Java-side shadow; capability
 * queries return the cached enable; queries the shadow doesn't track pass
 * through to the render backend.
 */
public final class GLSMQueries {
    private GLSMQueries() {}

    // ── Boolean ─────────────────────────────────────────────────────────

    public static boolean glGetBoolean(int pname) {
        // Public scalar form: applies the capture guard, then answers for the current context
        // through the package-private overload below.
        GLStateManager.rejectExitCapture();
        return glGetBoolean(GLStateManager.ctx(), pname);
    }

    /**
     * With caching off every pname goes to the backend. Otherwise the clip-plane range is tested
     * first, because those eight contiguous enums are not listed in the switch; then the explicit
     * cases read shadow enables, and unknown pnames fall through the default chain.
     */
    static boolean glGetBoolean(GLContextState glCtx, int pname) {
        if (!GLStateManager.isCachingEnabled()) {
            return BackendManager.RENDER_BACKEND.getBoolean(pname);
        }
        // GL_CLIP_PLANE0 .. GL_CLIP_PLANE7
        if (pname >= GL11.GL_CLIP_PLANE0 && pname < GL11.GL_CLIP_PLANE0 + 8) {
            // The index is the offset from GL_CLIP_PLANE0, so GL_CLIP_PLANE0 + 3 reads
            // clipPlaneStates[3]; the range check keeps it within 0..7, so clipPlaneStates must
            // have at least eight entries.
            return glCtx.clipPlaneStates[pname - GL11.GL_CLIP_PLANE0].isEnabled();
        }
        return switch (pname) {
            case GL11.GL_POINT_SMOOTH -> glCtx.pointSmoothState.isEnabled();
            case GL11.GL_LINE_SMOOTH -> glCtx.lineSmoothState.isEnabled();
            case GL11.GL_LINE_STIPPLE -> glCtx.lineStippleState.isEnabled();
            case GL11.GL_POLYGON_SMOOTH -> glCtx.polygonSmoothState.isEnabled();
            case GL11.GL_POLYGON_STIPPLE -> glCtx.polygonStippleState.isEnabled();
            case GL11.GL_EDGE_FLAG -> glCtx.edgeFlagState.isEnabled();
            case GL11.GL_CULL_FACE -> glCtx.cullState.isEnabled();
            case GL11.GL_LIGHTING -> glCtx.lightingState.isEnabled();
            // The light-model flags are stored as floats, so any nonzero value such as 1.0 reads
            // as true and only exactly 0.0 reads as false.
            case GL11.GL_LIGHT_MODEL_LOCAL_VIEWER -> glCtx.lightModel.localViewer != 0.0F;
            case GL11.GL_LIGHT_MODEL_TWO_SIDE -> glCtx.lightModel.twoSide != 0.0F;
            case GL11.GL_COLOR_MATERIAL -> glCtx.colorMaterial.isEnabled();
            case GL11.GL_FOG -> glCtx.fogMode.isEnabled();
            case GL11.GL_DEPTH_TEST -> glCtx.depthTest.isEnabled();
            // GL_DEPTH_WRITEMASK reads the enable of depthState, which is a separate object from
            // depthTest, the one that backs GL_DEPTH_TEST on the line above.
            case GL11.GL_DEPTH_WRITEMASK -> glCtx.depthState.isEnabled();
            case GL11.GL_STENCIL_TEST -> glCtx.stencilTest.isEnabled();
            case GL11.GL_NORMALIZE -> glCtx.normalizeState.isEnabled();
            case GL11.GL_ALPHA_TEST -> glCtx.alphaTest.isEnabled();
            case GL11.GL_DITHER -> glCtx.ditherState.isEnabled();
            case GL11.GL_BLEND -> glCtx.blendMode.isEnabled();
            case GL11.GL_INDEX_LOGIC_OP -> glCtx.indexLogicOpState.isEnabled();
            case GL11.GL_COLOR_LOGIC_OP -> glCtx.colorLogicOpState.isEnabled();
            case GL11.GL_SCISSOR_TEST -> glCtx.scissorTest.isEnabled();
            // Texture-generation enables are kept per texture unit, so these four reads are
            // indexed by the server active unit (activeTextureUnit), not the client active unit.
            case GL11.GL_TEXTURE_GEN_S -> glCtx.textures.getTexGenSStates(glCtx.activeTextureUnit.getValue()).isEnabled();
            case GL11.GL_TEXTURE_GEN_T -> glCtx.textures.getTexGenTStates(glCtx.activeTextureUnit.getValue()).isEnabled();
            case GL11.GL_TEXTURE_GEN_R -> glCtx.textures.getTexGenRStates(glCtx.activeTextureUnit.getValue()).isEnabled();
            case GL11.GL_TEXTURE_GEN_Q -> glCtx.textures.getTexGenQStates(glCtx.activeTextureUnit.getValue()).isEnabled();
            case GL11.GL_AUTO_NORMAL -> glCtx.autoNormalState.isEnabled();
            case GL11.GL_MAP1_COLOR_4 -> glCtx.map1Color4State.isEnabled();
            case GL11.GL_MAP1_INDEX -> glCtx.map1IndexState.isEnabled();
            case GL11.GL_MAP1_NORMAL -> glCtx.map1NormalState.isEnabled();
            case GL11.GL_MAP1_TEXTURE_COORD_1 -> glCtx.map1TextureCoord1State.isEnabled();
            case GL11.GL_MAP1_TEXTURE_COORD_2 -> glCtx.map1TextureCoord2State.isEnabled();
            case GL11.GL_MAP1_TEXTURE_COORD_3 -> glCtx.map1TextureCoord3State.isEnabled();
            case GL11.GL_MAP1_TEXTURE_COORD_4 -> glCtx.map1TextureCoord4State.isEnabled();
            case GL11.GL_MAP1_VERTEX_3 -> glCtx.map1Vertex3State.isEnabled();
            case GL11.GL_MAP1_VERTEX_4 -> glCtx.map1Vertex4State.isEnabled();
            case GL11.GL_MAP2_COLOR_4 -> glCtx.map2Color4State.isEnabled();
            case GL11.GL_MAP2_INDEX -> glCtx.map2IndexState.isEnabled();
            case GL11.GL_MAP2_NORMAL -> glCtx.map2NormalState.isEnabled();
            case GL11.GL_MAP2_TEXTURE_COORD_1 -> glCtx.map2TextureCoord1State.isEnabled();
            case GL11.GL_MAP2_TEXTURE_COORD_2 -> glCtx.map2TextureCoord2State.isEnabled();
            case GL11.GL_MAP2_TEXTURE_COORD_3 -> glCtx.map2TextureCoord3State.isEnabled();
            case GL11.GL_MAP2_TEXTURE_COORD_4 -> glCtx.map2TextureCoord4State.isEnabled();
            case GL11.GL_MAP2_VERTEX_3 -> glCtx.map2Vertex3State.isEnabled();
            case GL11.GL_MAP2_VERTEX_4 -> glCtx.map2Vertex4State.isEnabled();
            // Texture target enables are likewise looked up for the active unit; GL_TEXTURE_2D
            // uses the general per-unit object from getTextureUnitStates rather than a 2D-specific
            // getter.
            case GL11.GL_TEXTURE_1D -> glCtx.textures.getTexture1DStates(glCtx.activeTextureUnit.getValue()).isEnabled();
            case GL11.GL_TEXTURE_2D -> glCtx.textures.getTextureUnitStates(glCtx.activeTextureUnit.getValue()).isEnabled();
            case GL11.GL_POLYGON_OFFSET_POINT -> glCtx.polygonOffsetPointState.isEnabled();
            case GL11.GL_POLYGON_OFFSET_LINE -> glCtx.polygonOffsetLineState.isEnabled();
            // GL_LIGHT0 .. GL_LIGHT7
            case GL11.GL_LIGHT0 -> glCtx.lightStates[0].isEnabled();
            case GL11.GL_LIGHT1 -> glCtx.lightStates[1].isEnabled();
            case GL11.GL_LIGHT2 -> glCtx.lightStates[2].isEnabled();
            case GL11.GL_LIGHT3 -> glCtx.lightStates[3].isEnabled();
            case GL11.GL_LIGHT4 -> glCtx.lightStates[4].isEnabled();
            case GL11.GL_LIGHT5 -> glCtx.lightStates[5].isEnabled();
            case GL11.GL_LIGHT6 -> glCtx.lightStates[6].isEnabled();
            case GL11.GL_LIGHT7 -> glCtx.lightStates[7].isEnabled();
            case GL11.GL_POLYGON_OFFSET_FILL -> glCtx.polygonOffsetFillState.isEnabled();
            case GL12.GL_RESCALE_NORMAL -> glCtx.rescaleNormalState.isEnabled();
            case GL12.GL_TEXTURE_3D -> glCtx.textures.getTexture3DStates(glCtx.activeTextureUnit.getValue()).isEnabled();
            case GL13.GL_MULTISAMPLE -> glCtx.multisampleState.isEnabled();
            case GL13.GL_SAMPLE_ALPHA_TO_COVERAGE -> glCtx.sampleAlphaToCoverageState.isEnabled();
            case GL13.GL_SAMPLE_ALPHA_TO_ONE -> glCtx.sampleAlphaToOneState.isEnabled();
            case GL13.GL_SAMPLE_COVERAGE -> glCtx.sampleCoverageState.isEnabled();
            case GL14.GL_COLOR_SUM -> glCtx.colorSumState.isEnabled();
            case GL13.GL_TEXTURE_CUBE_MAP -> glCtx.textures.getTextureCubeMapStates(glCtx.activeTextureUnit.getValue()).isEnabled();
            case GL20.GL_VERTEX_PROGRAM_TWO_SIDE -> glCtx.vertexProgramTwoSideState.isEnabled();
            case GL20.GL_POINT_SPRITE -> glCtx.pointSpriteState.isEnabled();
            case GL30.GL_RASTERIZER_DISCARD -> glCtx.rasterizerDiscard.isEnabled();
            default -> {
                // Client array enables come from the VAO state.
                int conv = GLSMVertexInput.clientStateToConventional(glCtx, pname);
                if (conv >= 0) yield glCtx.vaos.isConventionalEnabled(conv);
                // Descriptor-driven shadow read when known, otherwise the backend.
                int desc = LegacyQueries.desc(pname);
                yield desc != 0 ? LegacyQueries.getBoolean(glCtx, pname, desc)
                                : BackendManager.RENDER_BACKEND.getBoolean(pname);
            }
        };
    }

    /**
     * Writes are absolute, starting at params.position(), so the buffer's position is left where
     * the caller put it and the result is read from that same place.
     */
    public static void glGetBoolean(int pname, ByteBuffer params) {
        GLStateManager.rejectExitCapture();
        GLContextState glCtx = GLStateManager.ctx();
        if (!GLStateManager.isCachingEnabled()) {
            BackendManager.RENDER_BACKEND.getBoolean(pname, params);
            return;
        }
        switch (pname) {
            case GL11.GL_COLOR_WRITEMASK -> {
                // The colour mask is four values, red, green, blue and alpha, at pos..pos+3, each
                // stored as 1 or 0; params needs four bytes of room from its position, or put
                // throws IndexOutOfBoundsException.
                int pos = params.position();
                params.put(pos, (byte) (glCtx.colorMask.red ? 1 : 0));
                params.put(pos + 1, (byte) (glCtx.colorMask.green ? 1 : 0));
                params.put(pos + 2, (byte) (glCtx.colorMask.blue ? 1 : 0));
                params.put(pos + 3, (byte) (glCtx.colorMask.alpha ? 1 : 0));
            }
            default -> {
                // Multi-valued queries go through LegacyQueries, then the backend.
                if (!GLStateManager.HAS_MULTIPLE_SET.contains(pname)) {
                    // A pname outside HAS_MULTIPLE_SET is single-valued, so it reuses the scalar
                    // lookup with this same context and stores one byte.
                    params.put(params.position(), (byte) (glGetBoolean(glCtx, pname) ? 1 : 0));
                } else if (!LegacyQueries.getBooleanv(glCtx, pname, params)) {
                    // getBooleanv returns false when it has no shadow answer for the pname, which
                    // is the only case that reaches the backend here.
                    BackendManager.RENDER_BACKEND.getBoolean(pname, params);
                }
            }
        }
    }

    // ── Integer ─────────────────────────────────────────────────────────

    public static int glGetInteger(int pname) {
        GLStateManager.rejectExitCapture();
        return glGetInteger(GLStateManager.ctx(), pname);
    }

    /**
     * Integer counterpart of the scalar boolean lookup: caching off means backend only; otherwise
     * each case reads one shadow value, and where GL keeps a front/back pair (polygon mode,
     * stencil) the front value is the one reported.
     */
    static int glGetInteger(GLContextState glCtx, int pname) {
        if (!GLStateManager.isCachingEnabled()) {
            return BackendManager.RENDER_BACKEND.getInteger(pname);
        }
        return switch (pname) {
            // List mode is owned by DisplayListManager rather than the context, so it is read from
            // there.
            case GL11.GL_LIST_MODE -> DisplayListManager.getListMode();
            case GL11.GL_LIST_BASE -> glCtx.listBase;
            // One int holds only one mode, so this reports the front mode; the IntBuffer and int[]
            // overloads also return the back mode.
            case GL11.GL_POLYGON_MODE -> glCtx.polygonState.getFrontMode();
            case GL11.GL_CULL_FACE_MODE -> glCtx.polygonState.getCullFaceMode();
            case GL11.GL_FRONT_FACE -> glCtx.polygonState.getFrontFace();
            case GL11.GL_SHADE_MODEL -> glCtx.shadeModelState.getValue();
            case GL11.GL_COLOR_MATERIAL_FACE -> glCtx.colorMaterialFace.getValue();
            case GL11.GL_COLOR_MATERIAL_PARAMETER -> glCtx.colorMaterialParameter.getValue();
            // The boolean depth mask is exposed as an int: 1 when enabled, 0 otherwise.
            case GL11.GL_DEPTH_WRITEMASK -> glCtx.depthState.isEnabled() ? 1 : 0;
            case GL11.GL_DEPTH_FUNC -> glCtx.depthState.getFunc();
            case GL11.GL_STENCIL_CLEAR_VALUE -> glCtx.stencilState.getClearValue();
            // Every stencil query in this switch reads the front-face values.
            case GL11.GL_STENCIL_FUNC -> glCtx.stencilState.getFuncFront();
            case GL11.GL_STENCIL_VALUE_MASK -> glCtx.stencilState.getValueMaskFront();
            case GL11.GL_STENCIL_FAIL -> glCtx.stencilState.getFailOpFront();
            case GL11.GL_STENCIL_PASS_DEPTH_FAIL -> glCtx.stencilState.getZFailOpFront();
            case GL11.GL_STENCIL_PASS_DEPTH_PASS -> glCtx.stencilState.getZPassOpFront();
            case GL11.GL_STENCIL_REF -> glCtx.stencilState.getRefFront();
            case GL11.GL_STENCIL_WRITEMASK -> glCtx.stencilState.getWriteMaskFront();
            case GL11.GL_MATRIX_MODE -> glCtx.matrixMode.getMode();
            // Stack depths are computed by GLSMMatrices from the shadow matrix objects.
            case GL11.GL_MODELVIEW_STACK_DEPTH -> GLSMMatrices.getMatrixStackDepth(glCtx.modelViewMatrix);
            case GL11.GL_PROJECTION_STACK_DEPTH -> GLSMMatrices.getMatrixStackDepth(glCtx.projectionMatrix);
            case GL11.GL_ALPHA_TEST_FUNC -> glCtx.alphaState.getFunction();
            // Each GL11 blend-factor enum shares a case with its GL14 _RGB name, so both enums of
            // a pair return the same RGB factor.
            case GL11.GL_BLEND_DST, GL14.GL_BLEND_DST_RGB -> glCtx.blendState.getDstRgb();
            case GL11.GL_BLEND_SRC, GL14.GL_BLEND_SRC_RGB -> glCtx.blendState.getSrcRgb();
            case GL11.GL_LOGIC_OP_MODE -> glCtx.logicOpMode.getValue();
            case GL11.GL_DRAW_BUFFER -> glCtx.drawBuffer.getValue();
            case GL11.GL_UNPACK_ROW_LENGTH -> glCtx.pixelUnpackState.rowLength();
            case GL11.GL_UNPACK_SKIP_ROWS -> glCtx.pixelUnpackState.skipRows();
            case GL11.GL_UNPACK_SKIP_PIXELS -> glCtx.pixelUnpackState.skipPixels();
            case GL11.GL_UNPACK_ALIGNMENT -> glCtx.pixelUnpackState.alignment();
            // In the integer path GL_TEXTURE_2D reports the bound texture name, the same as
            // GL_TEXTURE_BINDING_2D, unlike the boolean path where it is the unit's enable.
            case GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_BINDING_2D -> GLSMTextures.getBoundTextureForServerState();
            case GL14.GL_BLEND_EQUATION -> glCtx.blendState.getEquationRgb();
            case GL14.GL_BLEND_DST_ALPHA -> glCtx.blendState.getDstAlpha();
            case GL14.GL_BLEND_SRC_ALPHA -> glCtx.blendState.getSrcAlpha();
            case GL12.GL_LIGHT_MODEL_COLOR_CONTROL -> glCtx.lightModel.colorControl;
            // Units are stored as zero-based indices and reported as enums: active unit 2 returns
            // GL_TEXTURE0 + 2, which is GL_TEXTURE2.
            case GL13.GL_ACTIVE_TEXTURE -> GL13.GL_TEXTURE0 + GLSMTextures.getActiveTextureUnitForServerState();
            // The client active unit uses the same offset but is read from the context field
            // directly instead of through GLSMTextures.
            case GL13.GL_CLIENT_ACTIVE_TEXTURE -> GL13.GL_TEXTURE0 + glCtx.clientActiveTextureUnit;
            case GL30.GL_VERTEX_ARRAY_BINDING -> glCtx.boundVAO;
            case GL20.GL_BLEND_EQUATION_ALPHA -> glCtx.blendState.getEquationAlpha();
            case GL15.GL_ARRAY_BUFFER_BINDING -> glCtx.boundVBO;
            case GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING -> glCtx.vaos.boundEBO;
            case GL21.GL_PIXEL_PACK_BUFFER_BINDING -> glCtx.boundPixelPackBuffer;
            case GL21.GL_PIXEL_UNPACK_BUFFER_BINDING -> glCtx.boundPixelUnpackBuffer;
            // Sampler bindings are per unit, so samplerUnits is indexed by the active unit.
            case GL33.GL_SAMPLER_BINDING -> glCtx.samplerUnits.get(glCtx.activeTextureUnit.getValue());
            case GL20.GL_CURRENT_PROGRAM -> glCtx.activeProgram;
            case GL31.GL_TEXTURE_BINDING_BUFFER -> GLSMTextures.getBoundBufferTexture();
            case GL30.GL_DRAW_FRAMEBUFFER_BINDING -> glCtx.drawFramebuffer;
            case GL30.GL_READ_FRAMEBUFFER_BINDING -> glCtx.readFramebuffer;
            // The mask keeps the low 16 bits, so a stored pattern whose int value is -1 reports
            // 65535 (0xFFFF) rather than -1.
            case GL11.GL_LINE_STIPPLE_PATTERN -> glCtx.lineState.getStipplePattern() & 0xFFFF;
            case GL11.GL_LINE_STIPPLE_REPEAT -> glCtx.lineState.getStippleFactor();
            // GL_LIST_INDEX: the list being recorded, 0 when not recording
            case GL11.GL_LIST_INDEX -> DisplayListManager.isRecording()
                    ? Math.max(DisplayListManager.getRecordingListId(), 0) : 0;
            case GL11.GL_FOG_MODE -> glCtx.fogState.getFogMode();
            // Texture stack depth is per unit and is read from the active unit's texture matrix.
            case GL11.GL_TEXTURE_STACK_DEPTH -> GLSMMatrices.getMatrixStackDepth(glCtx.textures.getTextureUnitMatrix(glCtx.activeTextureUnit.getValue()));
            case GL11.GL_ATTRIB_STACK_DEPTH -> glCtx.attribDepth;
            case GL11.GL_CLIENT_ATTRIB_STACK_DEPTH -> glCtx.clientAttribStackPointer;
            case GL11.GL_RENDER_MODE -> FeedbackManager.getRenderMode();
            // The reported light count is the length of lightStates, the same array that backs
            // GL_LIGHT0..GL_LIGHT7 in the boolean lookup.
            case GL11.GL_MAX_LIGHTS -> glCtx.lightStates.length;
            // Fixed stack depth limits
            case GL11.GL_MAX_ATTRIB_STACK_DEPTH -> 32;
            case GL11.GL_MAX_MODELVIEW_STACK_DEPTH -> 34;
            case GL11.GL_MAX_PROJECTION_STACK_DEPTH -> 4;
            case GL11.GL_MAX_TEXTURE_STACK_DEPTH -> 4;
            case GL11.GL_MAX_CLIENT_ATTRIB_STACK_DEPTH -> 16;
            // Depth and stencil bit counts come from the draw framebuffer helper; the boolean
            // argument selects stencil (true) or depth (false).
            case GL11.GL_DEPTH_BITS -> GLSMFramebuffer.drawFramebufferBits(glCtx, false);
            case GL11.GL_STENCIL_BITS -> GLSMFramebuffer.drawFramebufferBits(glCtx, true);
            case GL13.GL_MAX_TEXTURE_UNITS -> GLStateManager.MAX_LEGACY_TEXTURE_UNITS;
            case GL20.GL_MAX_TEXTURE_COORDS -> GLStateManager.MAX_TEXTURE_COORDS;
            case GL20.GL_POINT_SPRITE_COORD_ORIGIN -> glCtx.pointState.getSpriteCoordOrigin();
            default -> {
                // Hint modes are packed into a single value.
                int shift = GLSMRasterizer.hintShift(pname);
                // hintShift is negative for pnames that are not hints; for a hint, hintMode
                // extracts that hint's mode from the packed hintState value at the returned shift.
                if (shift >= 0) yield GLSMRasterizer.hintMode(glCtx.hintState.getValue(), shift);
                int key = GLSMVertexInput.clientArrayField(glCtx, pname);
                // clientArrayField returns a non-negative key for client array parameters; the
                // bits above the low 8 name the field kind, so pointer fields skip
                // clientArrayParam and continue down the descriptor and backend chain.
                if (key >= 0 && (key & ~0xFF) != GLSMVertexInput.FIELD_POINTER) yield GLSMVertexInput.clientArrayParam(glCtx, key);
                // Descriptor-driven shadow read when known, otherwise the backend.
                int desc = LegacyQueries.desc(pname);
                yield desc != 0 ? LegacyQueries.getInteger(glCtx, pname, desc)
                                : BackendManager.RENDER_BACKEND.getInteger(pname);
            }
        };
    }

    /**
     * Buffer form of the integer query; like the boolean buffer form it writes absolutely from
     * params.position() and leaves the position unchanged in the cases handled here.
     */
    public static void glGetInteger(int pname, IntBuffer params) {
        GLStateManager.rejectExitCapture();
        if (!GLStateManager.isCachingEnabled()) {
            BackendManager.RENDER_BACKEND.getInteger(pname, params);
            return;
        }
        switch (pname) {
            // Viewport and scissor box are four-int rectangles that their state objects copy into
            // params.
            case GL11.GL_VIEWPORT -> GLStateManager.ctx().viewportState.get(params);
            case GL11.GL_SCISSOR_BOX -> GLStateManager.ctx().scissorState.get(params);
            case GL11.GL_POLYGON_MODE -> {
                PolygonState polygon = GLStateManager.ctx().polygonState;
                // Front mode goes to pos and back mode to pos + 1, so params needs two slots of
                // room.
                int pos = params.position();
                params.put(pos, polygon.getFrontMode());
                params.put(pos + 1, polygon.getBackMode());
            }
            default -> {
                // Multi-valued queries go through LegacyQueries, then the backend.
                GLContextState glCtx = GLStateManager.ctx();
                if (!GLStateManager.HAS_MULTIPLE_SET.contains(pname)) {
                    // Single-valued pnames reuse the scalar lookup and write one int.
                    params.put(params.position(), glGetInteger(glCtx, pname));
                } else if (!LegacyQueries.getIntegerv(glCtx, pname, params)) {
                    // Reached only when getIntegerv reports it could not answer the multi-valued
                    // pname from the shadow.
                    BackendManager.RENDER_BACKEND.getInteger(pname, params);
                }
            }
        }
    }

    // ── Float ───────────────────────────────────────────────────────────

    public static void glGetFloat(int pname, FloatBuffer params) {
        // Fills params with the float value(s) of pname; with caching off the whole buffer is
        // handed to the backend.
        GLStateManager.rejectExitCapture();
        GLContextState glCtx = GLStateManager.ctx();
        if (!GLStateManager.isCachingEnabled()) {
            BackendManager.RENDER_BACKEND.getFloat(pname, params);
            return;
        }
        switch (pname) {
            // Matrix reads pass params.position() as the start index; the double overload copies
            // 16 values for these three pnames.
            case GL11.GL_PROJECTION_MATRIX -> glCtx.projectionMatrix.get(params.position(), params);
            case GL11.GL_MODELVIEW_MATRIX -> glCtx.modelViewMatrix.get(params.position(), params);
            // The texture matrix is the one belonging to the unit returned by
            // GLSMTextures.getActiveTextureUnit().
            case GL11.GL_TEXTURE_MATRIX -> glCtx.textures.getTextureUnitMatrix(GLSMTextures.getActiveTextureUnit()).get(params.position(), params);
            case GL11.GL_CURRENT_COLOR -> glCtx.color.get(params);
            case GL11.GL_CURRENT_TEXTURE_COORDS -> {
                // Current texture coordinates depend on the active unit and are written as four
                // floats, s, t, r, q, starting at pos.
                int unit = glCtx.activeTextureUnit.getValue();
                int pos = params.position();
                // Unit 1 is not read from currentTexCoords; its s and t come from lastBrightnessX
                // and lastBrightnessY, padded to (x, y, 0, 1).
                if (unit == 1) {
                    // Unit 1 holds the lightmap brightness coordinates.
                    params.put(pos, glCtx.lastBrightnessX);
                    params.put(pos + 1, glCtx.lastBrightnessY);
                    params.put(pos + 2, 0.0f);
                    params.put(pos + 3, 1.0f);
                } else if (unit >= 0 && unit < glCtx.ffp.currentTexCoords.length) {
                    Vector4f tc = glCtx.ffp.currentTexCoords[unit];
                    params.put(pos, tc.x);
                    params.put(pos + 1, tc.y);
                    params.put(pos + 2, tc.z);
                    params.put(pos + 3, tc.w);
                } else {
                    // Untracked units report the default (0, 0, 0, 1).
                    params.put(pos, 0.0f);
                    params.put(pos + 1, 0.0f);
                    params.put(pos + 2, 0.0f);
                    params.put(pos + 3, 1.0f);
                }
            }
            case GL11.GL_CURRENT_NORMAL -> {
                // The current normal is three floats, x, y, z, from pos.
                Vector3f normal = glCtx.ffp.currentNormal;
                int pos = params.position();
                params.put(pos, normal.x);
                params.put(pos + 1, normal.y);
                params.put(pos + 2, normal.z);
            }

            case GL11.GL_LIGHT_MODEL_AMBIENT -> glCtx.lightModel.ambient.get(params.position(), params);
            case GL11.GL_FOG_COLOR -> {
                // Copies four fog colour components by absolute index, so neither the fog buffer's
                // position nor that of params moves.
                FloatBuffer fogBuf = glCtx.fogState.getFogColorBuffer();
                int pos = params.position();
                params.put(pos, fogBuf.get(0));
                params.put(pos + 1, fogBuf.get(1));
                params.put(pos + 2, fogBuf.get(2));
                params.put(pos + 3, fogBuf.get(3));
            }
            case GL11.GL_DEPTH_RANGE -> {
                int pos = params.position();
                // Depth range is stored as doubles and narrowed to float here; the double overload
                // writes the same values without narrowing.
                params.put(pos, (float) glCtx.viewportState.depthRangeNear);
                params.put(pos + 1, (float) glCtx.viewportState.depthRangeFar);
            }
            case GL14.GL_CURRENT_SECONDARY_COLOR -> glCtx.secondaryColor.get(params);
            case GL11.GL_COLOR_CLEAR_VALUE -> glCtx.clearColor.get(params);
            case GL14.GL_BLEND_COLOR -> {
                int pos = params.position();
                params.put(pos, glCtx.blendState.getBlendColorR());
                params.put(pos + 1, glCtx.blendState.getBlendColorG());
                params.put(pos + 2, glCtx.blendState.getBlendColorB());
                params.put(pos + 3, glCtx.blendState.getBlendColorA());
            }
            // Distance attenuation is three floats: constant, linear, quadratic.
            case GL14.GL_POINT_DISTANCE_ATTENUATION -> {
                int pos = params.position();
                params.put(pos, glCtx.pointState.getAttenuationConstant());
                params.put(pos + 1, glCtx.pointState.getAttenuationLinear());
                params.put(pos + 2, glCtx.pointState.getAttenuationQuadratic());
            }
            default -> {
                // Multi-valued queries not handled above go to the backend.
                if (!GLStateManager.HAS_MULTIPLE_SET.contains(pname)) {
                    // Single-valued pnames use the scalar float lookup; unlike the integer and
                    // boolean forms, multi-valued float pnames not listed above skip LegacyQueries
                    // and go straight to the backend.
                    params.put(params.position(), glGetFloat(glCtx, pname));
                } else {
                    BackendManager.RENDER_BACKEND.getFloat(pname, params);
                }
            }
        }
    }

    public static float glGetFloat(int pname) {
        GLStateManager.rejectExitCapture();
        return glGetFloat(GLStateManager.ctx(), pname);
    }

    /**
     * The listed cases read the shadow directly; only the default branch checks the caching flag,
     * forcing desc to 0 so the backend answers when caching is off.
     */
    static float glGetFloat(GLContextState glCtx, int pname) {
        return switch (pname) {
            case GL11.GL_ALPHA_TEST_REF -> glCtx.alphaState.getReference();
            case GL11.GL_FOG_DENSITY -> glCtx.fogState.getDensity();
            case GL11.GL_FOG_START -> glCtx.fogState.getStart();
            case GL11.GL_FOG_END -> glCtx.fogState.getEnd();
            case GL11.GL_LINE_WIDTH -> glCtx.lineState.getWidth();
            case GL11.GL_POINT_SIZE -> glCtx.pointState.getSize();
            case GL14.GL_POINT_SIZE_MIN -> glCtx.pointState.getMinSize();
            // GL_POINT_SIZE_MAX: NaN means unset, report the implementation maximum
            case GL14.GL_POINT_SIZE_MAX -> Float.isNaN(glCtx.pointState.getMaxSize()) ? GLSMRasterizer.maxPointSize : glCtx.pointState.getMaxSize();
            case GL14.GL_POINT_FADE_THRESHOLD_SIZE -> glCtx.pointState.getFadeThreshold();
            // The depth clear value is held as a double and narrowed to float here.
            case GL11.GL_DEPTH_CLEAR_VALUE -> (float) glCtx.depthState.getClearValue();
            default -> {
                // Descriptor-driven shadow read only while caching, otherwise the backend.
                int desc = GLStateManager.isCachingEnabled() ? LegacyQueries.desc(pname) : 0;
                yield desc != 0 ? LegacyQueries.getFloat(glCtx, pname, desc)
                                : BackendManager.RENDER_BACKEND.getFloat(pname);
            }
        };
    }

    public static void glGetFloat(int pname, float[] params) {
        // When params fits in the context's queryScratch that buffer is reused with its limit set
        // to params.length; otherwise a new buffer of exactly params.length is allocated. For
        // example, a 4-element array and a scratch of at least 4 floats reuses the scratch with
        // limit 4. params must be at least as long as the pname's value count, since a put beyond
        // the limit throws IndexOutOfBoundsException.
        FloatBuffer scratch = GLStateManager.ctx().queryScratch;
        FloatBuffer buf;
        if (params.length <= scratch.capacity()) {
            buf = scratch;
            // clear sets position 0 and full capacity before the limit is narrowed, so the query
            // writes from index 0.
            buf.clear();
            buf.limit(params.length);
        } else {
            buf = BufferUtils.createFloatBuffer(params.length);
        }
        glGetFloat(pname, buf);
        // Position is reset to 0 before copying so the read starts at the first value; get then
        // reads exactly params.length floats. queryScratch is also used by widenFromFloat, so its
        // contents last only until the next query through either path.
        buf.position(0);
        buf.get(params);
    }

    // ── Double ──────────────────────────────────────────────────────────

    public static double glGetDouble(int pname) {
        GLStateManager.rejectExitCapture();
        // The depth clear value is stored as a double; everything else is widened from float.
        return switch (pname) {
            case GL11.GL_DEPTH_CLEAR_VALUE -> GLStateManager.ctx().depthState.getClearValue();
            // Other pnames go through the public scalar float query, which repeats the capture
            // guard, so the widened result carries only float precision.
            default -> glGetFloat(pname);
        };
    }

    public static void glGetDouble(int pname, DoubleBuffer params) {
        // Fills params with double value(s); with caching off the whole buffer goes to the
        // backend.
        GLStateManager.rejectExitCapture();
        GLContextState glCtx = GLStateManager.ctx();
        if (!GLStateManager.isCachingEnabled()) {
            BackendManager.RENDER_BACKEND.getDouble(pname, params);
            return;
        }
        // pos is captured once and every branch writes absolutely from it, leaving the position
        // unchanged.
        int pos = params.position();
        switch (pname) {
            case GL11.GL_DEPTH_RANGE -> {
                // Depth range is written from the stored doubles, without the float narrowing of
                // the float overload.
                params.put(pos, glCtx.viewportState.depthRangeNear);
                params.put(pos + 1, glCtx.viewportState.depthRangeFar);
            }
            case GL11.GL_DEPTH_CLEAR_VALUE -> params.put(pos, glCtx.depthState.getClearValue());
            // Vector and matrix state flows through the float overload in the same order.
            case GL11.GL_CURRENT_COLOR, GL11.GL_CURRENT_TEXTURE_COORDS, GL11.GL_LIGHT_MODEL_AMBIENT, GL11.GL_FOG_COLOR, GL14.GL_CURRENT_SECONDARY_COLOR, GL11.GL_COLOR_CLEAR_VALUE, GL14.GL_BLEND_COLOR -> widenFromFloat(pname, params, 4);
            case GL11.GL_CURRENT_NORMAL, GL14.GL_POINT_DISTANCE_ATTENUATION -> widenFromFloat(pname, params, 3);
            case GL11.GL_PROJECTION_MATRIX, GL11.GL_MODELVIEW_MATRIX, GL11.GL_TEXTURE_MATRIX -> widenFromFloat(pname, params, 16);
            default -> {
                if (!GLStateManager.HAS_MULTIPLE_SET.contains(pname)) {
                    // Single-valued pnames use the scalar double query; other members of
                    // HAS_MULTIPLE_SET go to the backend.
                    params.put(pos, glGetDouble(pname));
                } else {
                    BackendManager.RENDER_BACKEND.getDouble(pname, params);
                }
            }
        }
    }

    public static void glGetDouble(int pname, double[] params) {
        // Double-array counterpart of the float-array form: it reuses queryScratchDouble when
        // params fits, otherwise allocates a buffer of exactly params.length, then copies back
        // from index 0.
        DoubleBuffer scratch = GLStateManager.ctx().queryScratchDouble;
        DoubleBuffer buf;
        if (params.length <= scratch.capacity()) {
            buf = scratch;
            buf.clear();
            buf.limit(params.length);
        } else {
            buf = BufferUtils.createDoubleBuffer(params.length);
        }
        glGetDouble(pname, buf);
        buf.position(0);
        buf.get(params);
    }

    /**
     * Runs the float buffer query into the context's queryScratch and copies its first count
     * floats into params, widening each to double. clear resets the scratch to position 0 and full
     * limit so the float query writes from index 0; count must not exceed the scratch capacity, or
     * get(i) throws IndexOutOfBoundsException.
     */
    private static void widenFromFloat(int pname, DoubleBuffer params, int count) {
        FloatBuffer scratch = GLStateManager.ctx().queryScratch;
        scratch.clear();
        glGetFloat(pname, scratch);
        int pos = params.position();
        // Absolute puts leave the position of params unchanged, matching the other overloads.
        for (int i = 0; i < count; i++) params.put(pos + i, scratch.get(i));
    }

    // ── Error / String ──────────────────────────────────────────────────

    public static int glGetError() {
        GLStateManager.rejectExitCapture();
        // With no backend context there is nothing to ask, so GL_NO_ERROR is returned.
        if (!BackendManager.RENDER_BACKEND.hasContext()) return GL11.GL_NO_ERROR;
        // When the init config turns error checks off the result is 0, the value of GL_NO_ERROR,
        // and the backend is not called.
        if (GLStateManager.initConfig.isNoErrorChecks()) return 0;
        return BackendManager.RENDER_BACKEND.getError();
    }

    /** Reports any pending GL error through {@code GLErrorReporter}. */
    public static void checkGLError() {
        // Reports only the single code returned by this one glGetError call; a zero result,
        // including the no-context and no-checks cases, reports nothing.
        int error = glGetError();
        if (error != 0) {
            GLErrorReporter.reportError(error);
        }
    }

    public static String glGetString(int pname) {
        GLStateManager.rejectExitCapture();
        // With no context a fixed message string is returned instead of calling the backend, so
        // callers still receive a non-null string.
        if (!BackendManager.RENDER_BACKEND.hasContext()) return "no valid GL/render context";
        return BackendManager.RENDER_BACKEND.getString(pname);
    }

    public static String glGetStringi(int name, int index) {
        GLStateManager.rejectExitCapture();
        // Same no-context placeholder as glGetString, applied to the indexed string query.
        if (!BackendManager.RENDER_BACKEND.hasContext()) return "no valid GL/render context";
        return BackendManager.RENDER_BACKEND.getStringi(name, index);
    }

    // ── Query objects ───────────────────────────────────────────────────
    // Query objects pass straight through to the backend.

    public static boolean glIsQuery(int query) {
        GLStateManager.rejectExitCapture();
        return BackendManager.RENDER_BACKEND.isQuery(query);
    }

    public static void glGenQueries(IntBuffer ids) {
        // Generating query names checks the context through requireContext with the function name,
        // not through the capture guard.
        GLStateManager.requireContext("glGenQueries");
        BackendManager.RENDER_BACKEND.genQueries(ids);
    }

    public static int glGenQueries() {
        GLStateManager.requireContext("glGenQueries");
        return BackendManager.RENDER_BACKEND.genQueries();
    }

    public static void glDeleteQueries(int id) {
        GLStateManager.rejectExitCapture();
        BackendManager.RENDER_BACKEND.deleteQueries(id);
    }

    public static void glBeginQuery(int target, int id) {
        GLStateManager.rejectExitCapture();
        // Begin is skipped while DepthEcho is replaying; glEndQuery checks the same flag, so a
        // begin/end pair issued wholly during replay never reaches the backend.
        if (!DepthEcho.replaying()) BackendManager.RENDER_BACKEND.beginQuery(target, id);
    }

    public static void glEndQuery(int target) {
        GLStateManager.rejectExitCapture();
        // Must stay in step with the replay check in glBeginQuery so that begin and end are
        // skipped together.
        if (!DepthEcho.replaying()) BackendManager.RENDER_BACKEND.endQuery(target);
    }

    public static void glGetQueryObjectui(int id, int pname, IntBuffer params) {
        GLStateManager.rejectExitCapture();
        BackendManager.RENDER_BACKEND.getQueryObjectui(id, pname, params);
    }

    public static int glGetQueryObjecti(int id, int pname) {
        GLStateManager.rejectExitCapture();
        return BackendManager.RENDER_BACKEND.getQueryObjecti(id, pname);
    }

    // ── Timer queries ───────────────────────────────────────────────────

    public static void glQueryCounter(int id, int target) {
        GLStateManager.rejectExitCapture();
        BackendManager.RENDER_BACKEND.queryCounter(id, target);
    }

    public static long glGetQueryObjectui64(int id, int pname) {
        GLStateManager.rejectExitCapture();
        return BackendManager.RENDER_BACKEND.getQueryObjectui64(id, pname);
    }

    /** {@code glGetInteger(int, int[])} — some callers use the primitive-array variant. */
    public static void glGetInteger(int pname, int[] params) {
        GLStateManager.rejectExitCapture();
        // Empty arrays and the uncached case go to the backend, so every cached branch below can
        // write params[0].
        if (!GLStateManager.isCachingEnabled() || params.length == 0) {
            BackendManager.RENDER_BACKEND.getInteger(pname, params);
            return;
        }
        switch (pname) {
            case GL11.GL_VIEWPORT -> {
                // 4 ints needed
                if (params.length < 4) { BackendManager.RENDER_BACKEND.getInteger(pname, params); return; }
                GLStateManager.ctx().viewportState.get(params);
            }
            case GL11.GL_SCISSOR_BOX -> {
                // Same length guard as the viewport: fewer than four slots goes to the backend.
                if (params.length < 4) { BackendManager.RENDER_BACKEND.getInteger(pname, params); return; }
                GLStateManager.ctx().scissorState.get(params);
            }
            case GL11.GL_POLYGON_MODE -> {
                PolygonState polygon = GLStateManager.ctx().polygonState;
                // The front mode always fits because params is non-empty here; the back mode is
                // written only when a second slot exists, so a one-element array gets just the
                // front mode.
                params[0] = polygon.getFrontMode();
                if (params.length > 1) params[1] = polygon.getBackMode();
            }
            // Multi-valued queries go through LegacyQueries, then the backend.
            default -> {
                GLContextState glCtx = GLStateManager.ctx();
                if (!GLStateManager.HAS_MULTIPLE_SET.contains(pname)) {
                    // Single-valued pnames reuse the scalar lookup and fill only params[0].
                    params[0] = glGetInteger(glCtx, pname);
                } else if (!LegacyQueries.getIntegerv(glCtx, pname, params)) {
                    BackendManager.RENDER_BACKEND.getInteger(pname, params);
                }
            }
        }
    }

    /**
     * Indexed integer query. Uniform and shader storage buffer bindings come from
     * {@link GLSMBuffers}; image-unit bindings come from the {@code imageUnits} map
     * while caching; everything else passes through to the backend.
     */
    private static int indexedIntegerOrBackend(int pname, int index) {
        // GL_UNIFORM_BUFFER_BINDING -> GL_UNIFORM_BUFFER
        if (pname == GL31.GL_UNIFORM_BUFFER_BINDING) return GLSMBuffers.getIndexedBufferBinding(GL31.GL_UNIFORM_BUFFER, index);
        // GL_SHADER_STORAGE_BUFFER_BINDING -> GL_SHADER_STORAGE_BUFFER
        if (pname == GL43.GL_SHADER_STORAGE_BUFFER_BINDING) return GLSMBuffers.getIndexedBufferBinding(GL43.GL_SHADER_STORAGE_BUFFER, index);
        // The uniform and storage bindings above are answered whatever the caching flag says;
        // image units are looked up only while caching, and a null binding, from caching being off
        // or no entry for index, sends the query to the backend.
        ImageUnitBinding binding = !GLStateManager.isCachingEnabled() ? null : GLStateManager.ctx().imageUnits.get(index);
        if (binding == null) return BackendManager.RENDER_BACKEND.getIntegerIndexed(pname, index);
        return switch (pname) {
            case GL42.GL_IMAGE_BINDING_NAME -> binding.getTexture();
            case GL42.GL_IMAGE_BINDING_LEVEL -> binding.getLevel();
            // The layered flag is reported as 1 or 0.
            case GL42.GL_IMAGE_BINDING_LAYERED -> binding.isLayered() ? 1 : 0;
            case GL42.GL_IMAGE_BINDING_LAYER -> binding.getLayer();
            case GL42.GL_IMAGE_BINDING_ACCESS -> binding.getAccess();
            case GL42.GL_IMAGE_BINDING_FORMAT -> binding.getFormat();
            // Any other indexed pname goes to the backend even when an image binding exists for
            // the index.
            default    -> BackendManager.RENDER_BACKEND.getIntegerIndexed(pname, index);
        };
    }

    public static int glGetInteger(int pname, int index) {
        GLStateManager.rejectExitCapture();
        // glGetInteger(int, int) and glGetIntegeri are the same indexed lookup under two names.
        return indexedIntegerOrBackend(pname, index);
    }

    public static int glGetIntegeri(int pname, int index) {
        GLStateManager.rejectExitCapture();
        return indexedIntegerOrBackend(pname, index);
    }

    public static void glGetIntegeri(int pname, int index, IntBuffer params) {
        // Delegates to glGetIntegeri_v, which applies the capture guard.
        glGetIntegeri_v(pname, index, params);
    }

    public static void glGetIntegeri_v(int pname, int index, IntBuffer params) {
        GLStateManager.rejectExitCapture();
        // Writes one int at params.position() without moving it.
        params.put(params.position(), indexedIntegerOrBackend(pname, index));
    }

    public static void glGetBooleani_v(int pname, int index, ByteBuffer params) {
        GLStateManager.rejectExitCapture();
        // The boolean indexed form reuses the integer lookup and stores 1 for any nonzero value, 0
        // otherwise, at the current position.
        params.put(params.position(), (byte) (indexedIntegerOrBackend(pname, index) != 0 ? 1 : 0));
    }
    public static void glGetBooleani(int pname, int index, ByteBuffer params) {
        glGetBooleani_v(pname, index, params);
    }
}
