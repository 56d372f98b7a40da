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

/**
 * Cached state queries. Most queries return the Java-side shadow; capability
 * queries return the cached enable; queries the shadow doesn't track pass
 * through to the render backend.
 */
public final class GLSMQueries {
    private GLSMQueries() {}

    // ── Boolean ─────────────────────────────────────────────────────────

    public static boolean glGetBoolean(int pname) {
        GLStateManager.rejectExitCapture();
        return glGetBoolean(GLStateManager.ctx(), pname);
    }

    static boolean glGetBoolean(GLContextState glCtx, int pname) {
        // With caching off, every pname goes to the backend and the shadow is ignored.
        if (!GLStateManager.isCachingEnabled()) {
            return BackendManager.RENDER_BACKEND.getBoolean(pname);
        }
        // GL_CLIP_PLANE0 .. GL_CLIP_PLANE7
        if (pname >= 12288 && pname < 12296) {
            return glCtx.clipPlaneStates[pname - 12288].isEnabled();
        }
        return switch (pname) {
            case 2832 -> glCtx.pointSmoothState.isEnabled();       // GL_POINT_SMOOTH
            case 2848 -> glCtx.lineSmoothState.isEnabled();        // GL_LINE_SMOOTH
            case 2852 -> glCtx.lineStippleState.isEnabled();       // GL_LINE_STIPPLE
            case 2881 -> glCtx.polygonSmoothState.isEnabled();     // GL_POLYGON_SMOOTH
            case 2882 -> glCtx.polygonStippleState.isEnabled();    // GL_POLYGON_STIPPLE
            case 2883 -> glCtx.edgeFlagState.isEnabled();          // GL_EDGE_FLAG
            case 2884 -> glCtx.cullState.isEnabled();              // GL_CULL_FACE
            case 2896 -> glCtx.lightingState.isEnabled();          // GL_LIGHTING
            // Light model flags are stored as floats; any nonzero value reads as true.
            case 2897 -> glCtx.lightModel.localViewer != 0.0F;     // GL_LIGHT_MODEL_LOCAL_VIEWER
            case 2898 -> glCtx.lightModel.twoSide != 0.0F;         // GL_LIGHT_MODEL_TWO_SIDE
            case 2903 -> glCtx.colorMaterial.isEnabled();          // GL_COLOR_MATERIAL
            case 2912 -> glCtx.fogMode.isEnabled();                // GL_FOG
            case 2929 -> glCtx.depthTest.isEnabled();              // GL_DEPTH_TEST
            // The depth write mask is held as the depth state's enable flag. The integer query
            // reports it as 1 or 0.
            case 2930 -> glCtx.depthState.isEnabled();             // GL_DEPTH_WRITEMASK
            case 2960 -> glCtx.stencilTest.isEnabled();            // GL_STENCIL_TEST
            case 2977 -> glCtx.normalizeState.isEnabled();         // GL_NORMALIZE
            case 3008 -> glCtx.alphaTest.isEnabled();              // GL_ALPHA_TEST
            case 3024 -> glCtx.ditherState.isEnabled();            // GL_DITHER
            case 3042 -> glCtx.blendMode.isEnabled();              // GL_BLEND
            case 3057 -> glCtx.indexLogicOpState.isEnabled();      // GL_INDEX_LOGIC_OP
            case 3058 -> glCtx.colorLogicOpState.isEnabled();      // GL_COLOR_LOGIC_OP
            case 3089 -> glCtx.scissorTest.isEnabled();            // GL_SCISSOR_TEST
            // Tex-gen enables are per texture unit, so they are read for the active unit only.
            case 3168 -> glCtx.textures.getTexGenSStates(glCtx.activeTextureUnit.getValue()).isEnabled();  // GL_TEXTURE_GEN_S
            case 3169 -> glCtx.textures.getTexGenTStates(glCtx.activeTextureUnit.getValue()).isEnabled();  // GL_TEXTURE_GEN_T
            case 3170 -> glCtx.textures.getTexGenRStates(glCtx.activeTextureUnit.getValue()).isEnabled();  // GL_TEXTURE_GEN_R
            case 3171 -> glCtx.textures.getTexGenQStates(glCtx.activeTextureUnit.getValue()).isEnabled();  // GL_TEXTURE_GEN_Q
            case 3456 -> glCtx.autoNormalState.isEnabled();        // GL_AUTO_NORMAL
            case 3472 -> glCtx.map1Color4State.isEnabled();
            case 3473 -> glCtx.map1IndexState.isEnabled();
            case 3474 -> glCtx.map1NormalState.isEnabled();
            case 3475 -> glCtx.map1TextureCoord1State.isEnabled();
            case 3476 -> glCtx.map1TextureCoord2State.isEnabled();
            case 3477 -> glCtx.map1TextureCoord3State.isEnabled();
            case 3478 -> glCtx.map1TextureCoord4State.isEnabled();
            case 3479 -> glCtx.map1Vertex3State.isEnabled();
            case 3480 -> glCtx.map1Vertex4State.isEnabled();
            case 3504 -> glCtx.map2Color4State.isEnabled();
            case 3505 -> glCtx.map2IndexState.isEnabled();
            case 3506 -> glCtx.map2NormalState.isEnabled();
            case 3507 -> glCtx.map2TextureCoord1State.isEnabled();
            case 3508 -> glCtx.map2TextureCoord2State.isEnabled();
            case 3509 -> glCtx.map2TextureCoord3State.isEnabled();
            case 3510 -> glCtx.map2TextureCoord4State.isEnabled();
            case 3511 -> glCtx.map2Vertex3State.isEnabled();
            case 3512 -> glCtx.map2Vertex4State.isEnabled();
            case 3552 -> glCtx.textures.getTexture1DStates(glCtx.activeTextureUnit.getValue()).isEnabled();    // GL_TEXTURE_1D
            // The 2D enable is tracked in the per-unit texture state of the active unit, as are
            // the other target enables.
            case 3553 -> glCtx.textures.getTextureUnitStates(glCtx.activeTextureUnit.getValue()).isEnabled();  // GL_TEXTURE_2D
            case 10753 -> glCtx.polygonOffsetPointState.isEnabled();  // GL_POLYGON_OFFSET_POINT
            case 10754 -> glCtx.polygonOffsetLineState.isEnabled();   // GL_POLYGON_OFFSET_LINE
            // GL_LIGHT0 .. GL_LIGHT7
            case 16384 -> glCtx.lightStates[0].isEnabled();
            case 16385 -> glCtx.lightStates[1].isEnabled();
            case 16386 -> glCtx.lightStates[2].isEnabled();
            case 16387 -> glCtx.lightStates[3].isEnabled();
            case 16388 -> glCtx.lightStates[4].isEnabled();
            case 16389 -> glCtx.lightStates[5].isEnabled();
            case 16390 -> glCtx.lightStates[6].isEnabled();
            case 16391 -> glCtx.lightStates[7].isEnabled();
            case 32823 -> glCtx.polygonOffsetFillState.isEnabled();   // GL_POLYGON_OFFSET_FILL
            case 32826 -> glCtx.rescaleNormalState.isEnabled();       // GL_RESCALE_NORMAL
            case 32879 -> glCtx.textures.getTexture3DStates(glCtx.activeTextureUnit.getValue()).isEnabled();  // GL_TEXTURE_3D
            case 32925 -> glCtx.multisampleState.isEnabled();         // GL_MULTISAMPLE
            case 32926 -> glCtx.sampleAlphaToCoverageState.isEnabled();  // GL_SAMPLE_ALPHA_TO_COVERAGE
            case 32927 -> glCtx.sampleAlphaToOneState.isEnabled();    // GL_SAMPLE_ALPHA_TO_ONE
            case 32928 -> glCtx.sampleCoverageState.isEnabled();      // GL_SAMPLE_COVERAGE
            case 33880 -> glCtx.colorSumState.isEnabled();            // GL_COLOR_SUM
            case 34067 -> glCtx.textures.getTextureCubeMapStates(glCtx.activeTextureUnit.getValue()).isEnabled();  // GL_TEXTURE_CUBE_MAP
            case 34371 -> glCtx.vertexProgramTwoSideState.isEnabled();  // GL_VERTEX_PROGRAM_TWO_SIDE
            case 34913 -> glCtx.pointSpriteState.isEnabled();         // GL_POINT_SPRITE
            case 35977 -> glCtx.rasterizerDiscard.isEnabled();        // GL_RASTERIZER_DISCARD
            default -> {
                // Client array enables come from the VAO state.
                int conv = GLSMVertexInput.clientStateToConventional(glCtx, pname);
                // A non-negative result means pname is a client array enable, which is answered
                // from the bound VAO state.
                if (conv >= 0) yield glCtx.vaos.isConventionalEnabled(conv);
                // Descriptor-driven shadow read when known, otherwise the backend.
                int desc = LegacyQueries.desc(pname);
                // A zero descriptor means the shadow has no entry for pname.
                yield desc != 0 ? LegacyQueries.getBoolean(glCtx, pname, desc)
                                : BackendManager.RENDER_BACKEND.getBoolean(pname);
            }
        };
    }

    public static void glGetBoolean(int pname, ByteBuffer params) {
        GLStateManager.rejectExitCapture();
        GLContextState glCtx = GLStateManager.ctx();
        if (!GLStateManager.isCachingEnabled()) {
            BackendManager.RENDER_BACKEND.getBoolean(pname, params);
            return;
        }
        switch (pname) {
            case 3107 -> {  // GL_COLOR_WRITEMASK
                // Absolute puts, so the caller's buffer position is unchanged after the query.
                int pos = params.position();
                params.put(pos, (byte) (glCtx.colorMask.red ? 1 : 0));
                params.put(pos + 1, (byte) (glCtx.colorMask.green ? 1 : 0));
                params.put(pos + 2, (byte) (glCtx.colorMask.blue ? 1 : 0));
                params.put(pos + 3, (byte) (glCtx.colorMask.alpha ? 1 : 0));
            }
            default -> {
                // Multi-valued queries go through LegacyQueries, then the backend.
                if (!GLStateManager.HAS_MULTIPLE_SET.contains(pname)) {
                    params.put(params.position(), (byte) (glGetBoolean(glCtx, pname) ? 1 : 0));
                } else if (!LegacyQueries.getBooleanv(glCtx, pname, params)) {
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

    static int glGetInteger(GLContextState glCtx, int pname) {
        if (!GLStateManager.isCachingEnabled()) {
            return BackendManager.RENDER_BACKEND.getInteger(pname);
        }
        return switch (pname) {
            case 2864 -> DisplayListManager.getListMode();             // GL_LIST_MODE
            case 2866 -> glCtx.listBase;                               // GL_LIST_BASE
            case 2880 -> glCtx.polygonState.getFrontMode();            // GL_POLYGON_MODE
            case 2885 -> glCtx.polygonState.getCullFaceMode();         // GL_CULL_FACE_MODE
            case 2886 -> glCtx.polygonState.getFrontFace();            // GL_FRONT_FACE
            case 2900 -> glCtx.shadeModelState.getValue();             // GL_SHADE_MODEL
            case 2901 -> glCtx.colorMaterialFace.getValue();           // GL_COLOR_MATERIAL_FACE
            case 2902 -> glCtx.colorMaterialParameter.getValue();      // GL_COLOR_MATERIAL_PARAMETER
            case 2930 -> glCtx.depthState.isEnabled() ? 1 : 0;         // GL_DEPTH_WRITEMASK
            case 2932 -> glCtx.depthState.getFunc();                   // GL_DEPTH_FUNC
            case 2961 -> glCtx.stencilState.getClearValue();           // GL_STENCIL_CLEAR_VALUE
            case 2962 -> glCtx.stencilState.getFuncFront();            // GL_STENCIL_FUNC
            case 2963 -> glCtx.stencilState.getValueMaskFront();       // GL_STENCIL_VALUE_MASK
            case 2964 -> glCtx.stencilState.getFailOpFront();          // GL_STENCIL_FAIL
            case 2965 -> glCtx.stencilState.getZFailOpFront();         // GL_STENCIL_PASS_DEPTH_FAIL
            case 2966 -> glCtx.stencilState.getZPassOpFront();         // GL_STENCIL_PASS_DEPTH_PASS
            case 2967 -> glCtx.stencilState.getRefFront();             // GL_STENCIL_REF
            case 2968 -> glCtx.stencilState.getWriteMaskFront();       // GL_STENCIL_WRITEMASK
            case 2976 -> glCtx.matrixMode.getMode();                   // GL_MATRIX_MODE
            case 2979 -> GLSMMatrices.getMatrixStackDepth(glCtx.modelViewMatrix);   // GL_MODELVIEW_STACK_DEPTH
            case 2980 -> GLSMMatrices.getMatrixStackDepth(glCtx.projectionMatrix);  // GL_PROJECTION_STACK_DEPTH
            case 3009 -> glCtx.alphaState.getFunction();               // GL_ALPHA_TEST_FUNC
            // The legacy single-factor names are answered with the RGB factors.
            case 3040, 32968 -> glCtx.blendState.getDstRgb();          // GL_BLEND_DST, GL_BLEND_DST_RGB
            case 3041, 32969 -> glCtx.blendState.getSrcRgb();          // GL_BLEND_SRC, GL_BLEND_SRC_RGB
            case 3056 -> glCtx.logicOpMode.getValue();                 // GL_LOGIC_OP_MODE
            case 3073 -> glCtx.drawBuffer.getValue();                  // GL_DRAW_BUFFER
            case 3314 -> glCtx.pixelUnpackState.rowLength();           // GL_UNPACK_ROW_LENGTH
            case 3315 -> glCtx.pixelUnpackState.skipRows();            // GL_UNPACK_SKIP_ROWS
            case 3316 -> glCtx.pixelUnpackState.skipPixels();          // GL_UNPACK_SKIP_PIXELS
            case 3317 -> glCtx.pixelUnpackState.alignment();           // GL_UNPACK_ALIGNMENT
            // As an integer query, GL_TEXTURE_2D reports the bound texture, not the enable flag.
            // The boolean query reads the enable from the active unit's states.
            case 3553, 32873 -> GLSMTextures.getBoundTextureForServerState();  // GL_TEXTURE_2D, GL_TEXTURE_BINDING_2D
            case 32777 -> glCtx.blendState.getEquationRgb();           // GL_BLEND_EQUATION
            case 32970 -> glCtx.blendState.getDstAlpha();              // GL_BLEND_DST_ALPHA
            case 32971 -> glCtx.blendState.getSrcAlpha();              // GL_BLEND_SRC_ALPHA
            case 33272 -> glCtx.lightModel.colorControl;               // GL_LIGHT_MODEL_COLOR_CONTROL
            // GL_ACTIVE_TEXTURE reports an enum, so the unit index is offset from GL_TEXTURE0
            // (33984). Unit 2 reports 33986.
            case 34016 -> 33984 + GLSMTextures.getActiveTextureUnitForServerState();  // GL_ACTIVE_TEXTURE
            // The client active unit is stored as an index and reported the same way as the active
            // unit.
            case 34017 -> 33984 + glCtx.clientActiveTextureUnit;       // GL_CLIENT_ACTIVE_TEXTURE
            case 34229 -> glCtx.boundVAO;                              // GL_VERTEX_ARRAY_BINDING
            case 34877 -> glCtx.blendState.getEquationAlpha();         // GL_BLEND_EQUATION_ALPHA
            case 34964 -> glCtx.boundVBO;                              // GL_ARRAY_BUFFER_BINDING
            case 34965 -> glCtx.vaos.boundEBO;                         // GL_ELEMENT_ARRAY_BUFFER_BINDING
            case 35053 -> glCtx.boundPixelPackBuffer;                  // GL_PIXEL_PACK_BUFFER_BINDING
            case 35055 -> glCtx.boundPixelUnpackBuffer;                // GL_PIXEL_UNPACK_BUFFER_BINDING
            // Sampler bindings are per unit; this reads the active unit's entry.
            case 35097 -> glCtx.samplerUnits.get(glCtx.activeTextureUnit.getValue());  // GL_SAMPLER_BINDING
            case 35725 -> glCtx.activeProgram;                         // GL_CURRENT_PROGRAM
            case 35884 -> GLSMTextures.getBoundBufferTexture();        // GL_TEXTURE_BINDING_BUFFER
            case 36006 -> glCtx.drawFramebuffer;                       // GL_DRAW_FRAMEBUFFER_BINDING
            case 36010 -> glCtx.readFramebuffer;                       // GL_READ_FRAMEBUFFER_BINDING
            // Only the low 16 bits form the pattern. A pattern held as -1 reports 65535.
            case 2853 -> glCtx.lineState.getStipplePattern() & 0xFFFF; // GL_LINE_STIPPLE_PATTERN
            case 2854 -> glCtx.lineState.getStippleFactor();           // GL_LINE_STIPPLE_REPEAT
            // GL_LIST_INDEX: the list being recorded, 0 when not recording
            case 2867 -> DisplayListManager.isRecording()
                    ? Math.max(DisplayListManager.getRecordingListId(), 0) : 0;
            case 2917 -> glCtx.fogState.getFogMode();                  // GL_FOG_MODE
            case 2981 -> GLSMMatrices.getMatrixStackDepth(glCtx.textures.getTextureUnitMatrix(glCtx.activeTextureUnit.getValue()));  // GL_TEXTURE_STACK_DEPTH
            case 2992 -> glCtx.attribDepth;                            // GL_ATTRIB_STACK_DEPTH
            case 2993 -> glCtx.clientAttribStackPointer;               // GL_CLIENT_ATTRIB_STACK_DEPTH
            case 3136 -> FeedbackManager.getRenderMode();              // GL_RENDER_MODE
            // Derived from the array length so it agrees with the GL_LIGHT0..GL_LIGHT7 cases,
            // which index up to 7.
            case 3377 -> glCtx.lightStates.length;                     // GL_MAX_LIGHTS
            // Fixed stack depth limits
            case 3381 -> 32;
            case 3382 -> 34;
            case 3384 -> 4;
            case 3385 -> 4;
            case 3387 -> 16;
            // Bit depths come from the draw framebuffer; the flag selects stencil instead of
            // depth.
            case 3414 -> GLSMFramebuffer.drawFramebufferBits(glCtx, false);  // GL_DEPTH_BITS
            case 3415 -> GLSMFramebuffer.drawFramebufferBits(glCtx, true);   // GL_STENCIL_BITS
            case 34018 -> GLStateManager.MAX_LEGACY_TEXTURE_UNITS;     // GL_MAX_TEXTURE_UNITS
            case 34929 -> GLStateManager.MAX_TEXTURE_COORDS;           // GL_MAX_TEXTURE_COORDS
            case 36000 -> glCtx.pointState.getSpriteCoordOrigin();     // GL_POINT_SPRITE_COORD_ORIGIN
            default -> {
                // Hint modes are packed into a single value.
                int shift = GLSMRasterizer.hintShift(pname);
                // A negative shift means pname is not a hint. Otherwise the mode is unpacked from
                // the shared hint value.
                if (shift >= 0) yield GLSMRasterizer.hintMode(glCtx.hintState.getValue(), shift);
                int key = GLSMVertexInput.clientArrayField(glCtx, pname);
                // Keys whose bits above the low byte equal 1024 are not answered here and fall
                // through to the descriptor lookup.
                if (key >= 0 && (key & ~0xFF) != 1024) yield GLSMVertexInput.clientArrayParam(glCtx, key);
                // Descriptor-driven shadow read when known, otherwise the backend.
                int desc = LegacyQueries.desc(pname);
                yield desc != 0 ? LegacyQueries.getInteger(glCtx, pname, desc)
                                : BackendManager.RENDER_BACKEND.getInteger(pname);
            }
        };
    }

    public static void glGetInteger(int pname, IntBuffer params) {
        GLStateManager.rejectExitCapture();
        if (!GLStateManager.isCachingEnabled()) {
            BackendManager.RENDER_BACKEND.getInteger(pname, params);
            return;
        }
        switch (pname) {
            // Viewport and scissor boxes write four ints each.
            case 2978 -> GLStateManager.ctx().viewportState.get(params);  // GL_VIEWPORT
            case 3088 -> GLStateManager.ctx().scissorState.get(params);   // GL_SCISSOR_BOX
            case 2880 -> {  // GL_POLYGON_MODE
                PolygonState polygon = GLStateManager.ctx().polygonState;
                int pos = params.position();
                params.put(pos, polygon.getFrontMode());
                params.put(pos + 1, polygon.getBackMode());
            }
            default -> {
                // Multi-valued queries go through LegacyQueries, then the backend.
                GLContextState glCtx = GLStateManager.ctx();
                // Single-valued pnames write one int at the buffer position. Multi-valued ones
                // reach the backend only when LegacyQueries returns false.
                if (!GLStateManager.HAS_MULTIPLE_SET.contains(pname)) {
                    params.put(params.position(), glGetInteger(glCtx, pname));
                } else if (!LegacyQueries.getIntegerv(glCtx, pname, params)) {
                    BackendManager.RENDER_BACKEND.getInteger(pname, params);
                }
            }
        }
    }

    // ── Float ───────────────────────────────────────────────────────────

    public static void glGetFloat(int pname, FloatBuffer params) {
        GLStateManager.rejectExitCapture();
        GLContextState glCtx = GLStateManager.ctx();
        if (!GLStateManager.isCachingEnabled()) {
            BackendManager.RENDER_BACKEND.getFloat(pname, params);
            return;
        }
        switch (pname) {
            case 2983 -> glCtx.projectionMatrix.get(params.position(), params);  // GL_PROJECTION_MATRIX
            case 2982 -> glCtx.modelViewMatrix.get(params.position(), params);   // GL_MODELVIEW_MATRIX
            case 2984 -> glCtx.textures.getTextureUnitMatrix(GLSMTextures.getActiveTextureUnit()).get(params.position(), params);  // GL_TEXTURE_MATRIX
            case 2816 -> glCtx.color.get(params);  // GL_CURRENT_COLOR
            case 2819 -> {  // GL_CURRENT_TEXTURE_COORDS
                int unit = glCtx.activeTextureUnit.getValue();
                int pos = params.position();
                // On unit 1 the current coordinates are the last brightness values, with r = 0 and
                // q = 1.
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
            case 2818 -> {  // GL_CURRENT_NORMAL
                Vector3f normal = glCtx.ffp.currentNormal;
                int pos = params.position();
                params.put(pos, normal.x);
                params.put(pos + 1, normal.y);
                params.put(pos + 2, normal.z);
            }

            case 2899 -> glCtx.lightModel.ambient.get(params.position(), params);  // GL_LIGHT_MODEL_AMBIENT
            case 2918 -> {  // GL_FOG_COLOR
                FloatBuffer fogBuf = glCtx.fogState.getFogColorBuffer();
                int pos = params.position();
                params.put(pos, fogBuf.get(0));
                params.put(pos + 1, fogBuf.get(1));
                params.put(pos + 2, fogBuf.get(2));
                params.put(pos + 3, fogBuf.get(3));
            }
            case 2928 -> {  // GL_DEPTH_RANGE
                int pos = params.position();
                // Depth range is stored as double and narrowed for the float query; the double
                // overload returns it unnarrowed.
                params.put(pos, (float) glCtx.viewportState.depthRangeNear);
                params.put(pos + 1, (float) glCtx.viewportState.depthRangeFar);
            }
            case 33881 -> glCtx.secondaryColor.get(params);  // GL_CURRENT_SECONDARY_COLOR
            case 3106 -> glCtx.clearColor.get(params);       // GL_COLOR_CLEAR_VALUE
            case 32773 -> {  // GL_BLEND_COLOR
                int pos = params.position();
                params.put(pos, glCtx.blendState.getBlendColorR());
                params.put(pos + 1, glCtx.blendState.getBlendColorG());
                params.put(pos + 2, glCtx.blendState.getBlendColorB());
                params.put(pos + 3, glCtx.blendState.getBlendColorA());
            }
            case 33065 -> {  // GL_POINT_DISTANCE_ATTENUATION
                int pos = params.position();
                params.put(pos, glCtx.pointState.getAttenuationConstant());
                params.put(pos + 1, glCtx.pointState.getAttenuationLinear());
                params.put(pos + 2, glCtx.pointState.getAttenuationQuadratic());
            }
            default -> {
                // Multi-valued queries not handled above go to the backend.
                if (!GLStateManager.HAS_MULTIPLE_SET.contains(pname)) {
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
     * The listed cases read the shadow whether or not caching is on; only the default branch
     * checks caching.
     */
    static float glGetFloat(GLContextState glCtx, int pname) {
        return switch (pname) {
            case 3010 -> glCtx.alphaState.getReference();   // GL_ALPHA_TEST_REF
            case 2914 -> glCtx.fogState.getDensity();       // GL_FOG_DENSITY
            case 2915 -> glCtx.fogState.getStart();         // GL_FOG_START
            case 2916 -> glCtx.fogState.getEnd();           // GL_FOG_END
            case 2849 -> glCtx.lineState.getWidth();        // GL_LINE_WIDTH
            case 2833 -> glCtx.pointState.getSize();        // GL_POINT_SIZE
            case 33062 -> glCtx.pointState.getMinSize();    // GL_POINT_SIZE_MIN
            // GL_POINT_SIZE_MAX: NaN means unset, report the implementation maximum
            case 33063 -> Float.isNaN(glCtx.pointState.getMaxSize()) ? GLSMRasterizer.maxPointSize : glCtx.pointState.getMaxSize();
            case 33064 -> glCtx.pointState.getFadeThreshold();  // GL_POINT_FADE_THRESHOLD_SIZE
            // The depth clear value is stored as double and narrowed here.
            case 2931 -> (float) glCtx.depthState.getClearValue();  // GL_DEPTH_CLEAR_VALUE
            default -> {
                // Descriptor-driven shadow read only while caching, otherwise the backend.
                int desc = GLStateManager.isCachingEnabled() ? LegacyQueries.desc(pname) : 0;
                yield desc != 0 ? LegacyQueries.getFloat(glCtx, pname, desc)
                                : BackendManager.RENDER_BACKEND.getFloat(pname);
            }
        };
    }

    public static void glGetFloat(int pname, float[] params) {
        FloatBuffer scratch = GLStateManager.ctx().queryScratch;
        FloatBuffer buf;
        // Arrays that fit reuse the context's scratch buffer. The limit is set to the array length
        // so the fill and the read below cover exactly that many elements; a 4-element array uses
        // elements 0..3 of the scratch buffer.
        if (params.length <= scratch.capacity()) {
            buf = scratch;
            buf.clear();
            buf.limit(params.length);
        } else {
            // Arrays larger than the scratch capacity get a fresh buffer on every call.
            buf = BufferUtils.createFloatBuffer(params.length);
        }
        glGetFloat(pname, buf);
        // The fill writes at absolute indices from 0; the position is reset anyway, so the bulk
        // read always starts at element 0 even if a backend fill advanced it.
        buf.position(0);
        buf.get(params);
    }

    // ── Double ──────────────────────────────────────────────────────────

    public static double glGetDouble(int pname) {
        GLStateManager.rejectExitCapture();
        // The depth clear value is stored as a double; everything else is widened from float.
        return switch (pname) {
            // The depth clear value stays double here; every other scalar goes through glGetFloat
            // and keeps only float precision.
            case 2931 -> GLStateManager.ctx().depthState.getClearValue();  // GL_DEPTH_CLEAR_VALUE
            // With caching off, this still reaches the backend through the float default branch,
            // but as a float.
            default -> glGetFloat(pname);
        };
    }

    public static void glGetDouble(int pname, DoubleBuffer params) {
        GLStateManager.rejectExitCapture();
        GLContextState glCtx = GLStateManager.ctx();
        if (!GLStateManager.isCachingEnabled()) {
            BackendManager.RENDER_BACKEND.getDouble(pname, params);
            return;
        }
        // Captured once; all writes below are absolute from this index.
        int pos = params.position();
        switch (pname) {
            case 2928 -> {  // GL_DEPTH_RANGE
                params.put(pos, glCtx.viewportState.depthRangeNear);
                params.put(pos + 1, glCtx.viewportState.depthRangeFar);
            }
            case 2931 -> params.put(pos, glCtx.depthState.getClearValue());  // GL_DEPTH_CLEAR_VALUE
            // Vector and matrix state flows through the float overload in the same order.
            case 2816, 2819, 2899, 2918, 33881, 3106, 32773 -> widenFromFloat(pname, params, 4);
            // Current normal and point distance attenuation have three components.
            case 2818, 33065 -> widenFromFloat(pname, params, 3);
            // Projection, modelview and texture matrices are 4x4, so 16 values in column order as
            // the float overload writes them.
            case 2983, 2982, 2984 -> widenFromFloat(pname, params, 16);
            default -> {
                // Single-valued pnames take the scalar double path; multi-valued ones not listed
                // go to the backend.
                if (!GLStateManager.HAS_MULTIPLE_SET.contains(pname)) {
                    params.put(pos, glGetDouble(pname));
                } else {
                    BackendManager.RENDER_BACKEND.getDouble(pname, params);
                }
            }
        }
    }

    public static void glGetDouble(int pname, double[] params) {
        DoubleBuffer scratch = GLStateManager.ctx().queryScratchDouble;
        DoubleBuffer buf;
        // Same scratch scheme as the float array overload, using the separate double scratch
        // buffer.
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
     * Reads the float form into the shared float scratch buffer and copies the first count values.
     * The scratch capacity must be at least count, which is 16 for the matrix queries.
     */
    private static void widenFromFloat(int pname, DoubleBuffer params, int count) {
        FloatBuffer scratch = GLStateManager.ctx().queryScratch;
        // clear() resets position to 0 and limit to capacity, so the float overload writes from
        // index 0 whatever an earlier use left behind.
        scratch.clear();
        glGetFloat(pname, scratch);
        int pos = params.position();
        // Absolute puts from the caller's position leave that position unchanged, like the other
        // writers here.
        for (int i = 0; i < count; i++) params.put(pos + i, scratch.get(i));
    }

    // ── Error / String ──────────────────────────────────────────────────

    public static int glGetError() {
        GLStateManager.rejectExitCapture();
        // Without a context, 0 (GL_NO_ERROR) is returned and the backend is not touched.
        if (!BackendManager.RENDER_BACKEND.hasContext()) return 0;  // GL_NO_ERROR
        // With error checks disabled, this always returns 0, and pending errors are neither read
        // nor cleared from the backend.
        if (GLStateManager.initConfig.isNoErrorChecks()) return 0;
        return BackendManager.RENDER_BACKEND.getError();
    }

    /** Reports any pending GL error through {@code GLErrorReporter}. */
    public static void checkGLError() {
        // A single call reads at most one error code.
        int error = glGetError();
        if (error != 0) {
            GLErrorReporter.reportError(error);
        }
    }

    public static String glGetString(int pname) {
        GLStateManager.rejectExitCapture();
        // With no context, callers get a fixed message string rather than a backend result.
        if (!BackendManager.RENDER_BACKEND.hasContext()) return "no valid GL/render context";
        return BackendManager.RENDER_BACKEND.getString(pname);
    }

    public static String glGetStringi(int name, int index) {
        GLStateManager.rejectExitCapture();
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
        // Begin and end skip under the same condition, so a query stays paired only if replaying()
        // does not change between the two calls.
        if (!DepthEcho.replaying()) BackendManager.RENDER_BACKEND.beginQuery(target, id);
    }

    public static void glEndQuery(int target) {
        GLStateManager.rejectExitCapture();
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
        // An empty array goes to the backend, so the cached paths below can always write
        // params[0].
        if (!GLStateManager.isCachingEnabled() || params.length == 0) {
            BackendManager.RENDER_BACKEND.getInteger(pname, params);
            return;
        }
        switch (pname) {
            case 2978 -> {  // GL_VIEWPORT
                // 4 ints needed
                if (params.length < 4) { BackendManager.RENDER_BACKEND.getInteger(pname, params); return; }
                GLStateManager.ctx().viewportState.get(params);
            }
            case 3088 -> {  // GL_SCISSOR_BOX
                if (params.length < 4) { BackendManager.RENDER_BACKEND.getInteger(pname, params); return; }
                GLStateManager.ctx().scissorState.get(params);
            }
            case 2880 -> {  // GL_POLYGON_MODE
                PolygonState polygon = GLStateManager.ctx().polygonState;
                params[0] = polygon.getFrontMode();
                // The back mode is written only when the array has a second slot.
                if (params.length > 1) params[1] = polygon.getBackMode();
            }
            // Multi-valued queries go through LegacyQueries, then the backend.
            default -> {
                GLContextState glCtx = GLStateManager.ctx();
                if (!GLStateManager.HAS_MULTIPLE_SET.contains(pname)) {
                    // Single-valued pnames fill only params[0]; later elements are left untouched.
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
        if (pname == 35368) return GLSMBuffers.getIndexedBufferBinding(35345, index);
        // GL_SHADER_STORAGE_BUFFER_BINDING -> GL_SHADER_STORAGE_BUFFER
        if (pname == 37075) return GLSMBuffers.getIndexedBufferBinding(37074, index);
        // Image unit bindings are read only while caching. A unit with no map entry goes to the
        // backend.
        ImageUnitBinding binding = !GLStateManager.isCachingEnabled() ? null : GLStateManager.ctx().imageUnits.get(index);
        if (binding == null) return BackendManager.RENDER_BACKEND.getIntegerIndexed(pname, index);
        return switch (pname) {
            case 36666 -> binding.getTexture();            // GL_IMAGE_BINDING_NAME
            case 36667 -> binding.getLevel();              // GL_IMAGE_BINDING_LEVEL
            case 36668 -> binding.isLayered() ? 1 : 0;     // GL_IMAGE_BINDING_LAYERED
            case 36669 -> binding.getLayer();              // GL_IMAGE_BINDING_LAYER
            case 36670 -> binding.getAccess();             // GL_IMAGE_BINDING_ACCESS
            case 36974 -> binding.getFormat();             // GL_IMAGE_BINDING_FORMAT
            // Other pnames for a unit with a cached binding still go to the backend.
            default    -> BackendManager.RENDER_BACKEND.getIntegerIndexed(pname, index);
        };
    }

    /**
     * Same result as glGetIntegeri; both go through the same lookup.
     */
    public static int glGetInteger(int pname, int index) {
        GLStateManager.rejectExitCapture();
        return indexedIntegerOrBackend(pname, index);
    }

    public static int glGetIntegeri(int pname, int index) {
        GLStateManager.rejectExitCapture();
        return indexedIntegerOrBackend(pname, index);
    }

    public static void glGetIntegeri(int pname, int index, IntBuffer params) {
        glGetIntegeri_v(pname, index, params);
    }

    public static void glGetIntegeri_v(int pname, int index, IntBuffer params) {
        GLStateManager.rejectExitCapture();
        // Writes one int at the buffer position without moving it.
        params.put(params.position(), indexedIntegerOrBackend(pname, index));
    }

    public static void glGetBooleani_v(int pname, int index, ByteBuffer params) {
        GLStateManager.rejectExitCapture();
        // Any nonzero indexed integer is reported as 1.
        params.put(params.position(), (byte) (indexedIntegerOrBackend(pname, index) != 0 ? 1 : 0));
    }
    public static void glGetBooleani(int pname, int index, ByteBuffer params) {
        glGetBooleani_v(pname, index, params);
    }
}
