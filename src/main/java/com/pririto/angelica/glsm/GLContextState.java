/*
 * Builds one context's tracked GL state in field-declaration order. The state stacks created by
 * the field initializers get their ids from register, which appends to parallel lists and returns
 * the new position. The constructor body then adds the eight light and eight clip-plane stacks and
 * copies those lists into fixed by-id arrays, so ids run densely from 0, and only stacks
 * registered before that copy appear in them. The per-depth tables have 32 slots each, while the
 * client attrib arrays have 16.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.ffp.VAOManager;
import com.pririto.angelica.glsm.stacks.AlphaStateStack;
import com.pririto.angelica.glsm.stacks.BlendStateStack;
import com.pririto.angelica.glsm.stacks.BooleanStateStack;
import com.pririto.angelica.glsm.stacks.Color4Stack;
import com.pririto.angelica.glsm.stacks.ColorMaskStack;
import com.pririto.angelica.glsm.stacks.CowDepths;
import com.pririto.angelica.glsm.stacks.CowStateStack;
import com.pririto.angelica.glsm.stacks.DepthStateStack;
import com.pririto.angelica.glsm.stacks.FogStateStack;
import com.pririto.angelica.glsm.stacks.IntegerStateStack;
import com.pririto.angelica.glsm.stacks.LineStateStack;
import com.pririto.angelica.glsm.stacks.MaterialStateStack;
import com.pririto.angelica.glsm.stacks.MatrixModeStack;
import com.pririto.angelica.glsm.stacks.MatrixStack;
import com.pririto.angelica.glsm.stacks.PointStateStack;
import com.pririto.angelica.glsm.stacks.PolygonStateStack;
import com.pririto.angelica.glsm.stacks.ProgramStack;
import com.pririto.angelica.glsm.stacks.RetainedState;
import com.pririto.angelica.glsm.stacks.ScissorStateStack;
import com.pririto.angelica.glsm.stacks.StencilStateStack;
import com.pririto.angelica.glsm.stacks.TextureBindingStack;
import com.pririto.angelica.glsm.stacks.VectorStack;
import com.pririto.angelica.glsm.stacks.ViewPortStateStack;
import com.pririto.angelica.glsm.states.AlphaState;
import com.pririto.angelica.glsm.states.BlendState;
import com.pririto.angelica.glsm.states.ClipPlaneState;
import com.pririto.angelica.glsm.states.Color4;
import com.pririto.angelica.glsm.states.ImageUnitBinding;
import com.pririto.angelica.glsm.states.PixelStoreState;
import com.pririto.angelica.glsm.states.SamplerUnitArray;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * The Java shadow of one GL context's state, with GL's initial values. Every copy-on-write stack
 * gets a dense id; the parallel tables by id drive the attrib-stack emulation.
 */
public final class GLContextState {
    // GL attrib group bits (GL_*_BIT) used to sort the stacks into StateSet groups.
    private static final int CURRENT = GL11.GL_CURRENT_BIT, POINT = GL11.GL_POINT_BIT, LINE = GL11.GL_LINE_BIT,
            POLYGON = GL11.GL_POLYGON_BIT, LIGHTING = GL11.GL_LIGHTING_BIT, FOG = GL11.GL_FOG_BIT,
            DEPTH = GL11.GL_DEPTH_BUFFER_BIT, STENCIL = GL11.GL_STENCIL_BUFFER_BIT, TRANSFORM = GL11.GL_TRANSFORM_BIT,
            ENABLE = GL11.GL_ENABLE_BIT, COLOR = GL11.GL_COLOR_BUFFER_BIT, HINT = GL11.GL_HINT_BIT, EVAL = GL11.GL_EVAL_BIT,
            TEXTURE = GL11.GL_TEXTURE_BIT, SCISSOR = GL11.GL_SCISSOR_BIT, MULTISAMPLE = GL13.GL_MULTISAMPLE_BIT;
    /** Attrib groups of each stack id; the same for every context, read by {@link StateSet}. */
    static int[] attribGroupById = new int[0];

    /**
     * These lists must be initialized before any field that creates a stack, because register
     * writes to them during field initialization; a stack field moved above them would fail with a
     * NullPointerException.
     */
    private final List<CowStateStack<?>> registered = new ArrayList<>();
    private final List<CowDepths> registeredDepths = new ArrayList<>();
    /**
     * Parallel to registered: the attrib groups, restore bit and unit passed to register for each
     * id.
     */
    private final IntArrayList groups = new IntArrayList(), bits = new IntArrayList(), units = new IntArrayList();
    /**
     * Every boolean stack passed to register, in registration order.
     */
    public final List<BooleanStateStack> allBooleanStates = new ArrayList<>();
    /** Context-wide capability stacks by GL enum. */
    public final Int2ObjectMap<BooleanStateStack> capabilities = new Int2ObjectOpenHashMap<>();

    public int attribDepth;
    public boolean poppingAttributes;
    /**
     * Thirty-two slots, the same count as every per-depth array below.
     */
    public final StateSet[] attribSets = new StateSet[32];
    public final int[] modifiedCount = new int[32];
    /**
     * One row per depth slot, each row as long as the number of registered stacks, so a row can
     * list every id once.
     */
    public final int[][] modifiedIds;
    /**
     * These arrays, like the restore arrays and kindById, are indexed by the id that register
     * returned.
     */
    public final CowStateStack<?>[] stackById;
    public final CowDepths[] depthsById;
    /**
     * One code per id: 1 for a BooleanStateStack, 2 for an IntegerStateStack, 4 for any other
     * stack.
     */
    public final byte[] kindById;
    public final int[] restoreBitById, restoreUnitById;
    public int restoreChangedMask;
    public long restoreUnitChangedMask;
    public RetainedState retainedOwner;
    public final AlphaState restoredAlphaScratch = new AlphaState();
    public final ProgramStack programStack = new ProgramStack();

    public int batchStateGeneration, colorGeneration, fragmentGeneration, lightingGeneration;
    public int mvGeneration, mvLinearGeneration, projGeneration, texMatrixGeneration;
    /**
     * One saved value per depth slot for each generation counter.
     */
    public final int[] savedBatchStateGen = new int[32], savedColorGen = new int[32], savedFragmentGen = new int[32],
            savedLightingGen = new int[32], savedMvGen = new int[32], savedMvLinearGen = new int[32],
            savedNormalGen = new int[32], savedProjGen = new int[32], savedTexCoordGen = new int[32],
            savedTexMatGen = new int[32];
    public boolean dirtyColorAttrib, dirtyNormalAttrib, dirtyTexCoordAttrib, dirtyLightmapAttrib, dirtyEntityIdsAttrib;

    public final ExitStateCapture exitCapture = new ExitStateCapture(this);

    // Capabilities.
    public final BooleanStateStack alphaTest = bool(GL11.GL_ALPHA_TEST, ENABLE | COLOR);
    /**
     * Each capability lists the attrib groups that save it; for example, GL_BLEND belongs to both
     * the enable and the color-buffer groups.
     */
    public final BooleanStateStack blendMode = bool(GL11.GL_BLEND, ENABLE | COLOR);
    public final BooleanStateStack colorLogicOpState = bool(GL11.GL_COLOR_LOGIC_OP, ENABLE | COLOR);
    public final BooleanStateStack indexLogicOpState = bool(GL11.GL_INDEX_LOGIC_OP, ENABLE | COLOR);
    /**
     * Dither, multisample and the edge flag use the longer constructor with a trailing true,
     * matching GL's initial enabled state for them; the per-unit texture enables pass false.
     */
    public final BooleanStateStack ditherState = new BooleanStateStack(this, GL11.GL_DITHER, ENABLE | COLOR, -1, true);
    public final BooleanStateStack depthTest = bool(GL11.GL_DEPTH_TEST, ENABLE | DEPTH);
    public final BooleanStateStack stencilTest = bool(GL11.GL_STENCIL_TEST, ENABLE | STENCIL);
    public final BooleanStateStack scissorTest = bool(GL11.GL_SCISSOR_TEST, ENABLE | SCISSOR);
    public final BooleanStateStack cullState = bool(GL11.GL_CULL_FACE, ENABLE | POLYGON);
    public final BooleanStateStack polygonOffsetFillState = bool(GL11.GL_POLYGON_OFFSET_FILL, ENABLE | POLYGON);
    public final BooleanStateStack polygonOffsetLineState = bool(GL11.GL_POLYGON_OFFSET_LINE, ENABLE | POLYGON);
    public final BooleanStateStack polygonOffsetPointState = bool(GL11.GL_POLYGON_OFFSET_POINT, ENABLE | POLYGON);
    public final BooleanStateStack polygonSmoothState = bool(GL11.GL_POLYGON_SMOOTH, ENABLE | POLYGON);
    public final BooleanStateStack polygonStippleState = bool(GL11.GL_POLYGON_STIPPLE, ENABLE | POLYGON);
    public final BooleanStateStack lineSmoothState = bool(GL11.GL_LINE_SMOOTH, ENABLE | LINE);
    public final BooleanStateStack lineStippleState = bool(GL11.GL_LINE_STIPPLE, ENABLE | LINE);
    public final BooleanStateStack pointSmoothState = bool(GL11.GL_POINT_SMOOTH, ENABLE | POINT);
    public final BooleanStateStack pointSpriteState = bool(GL20.GL_POINT_SPRITE, ENABLE | POINT);
    public final BooleanStateStack lightingState = bool(GL11.GL_LIGHTING, ENABLE | LIGHTING);
    public final BooleanStateStack colorMaterial = bool(GL11.GL_COLOR_MATERIAL, ENABLE | LIGHTING);
    /**
     * Filled in the constructor body, so their ids come after every field-initialized stack.
     */
    public final BooleanStateStack[] lightStates = new BooleanStateStack[8];
    public final BooleanStateStack fogMode = bool(GL11.GL_FOG, ENABLE | FOG);
    public final BooleanStateStack colorSumState = bool(GL14.GL_COLOR_SUM, ENABLE | FOG);
    public final BooleanStateStack normalizeState = bool(GL11.GL_NORMALIZE, ENABLE | TRANSFORM);
    public final BooleanStateStack rescaleNormalState = bool(GL12.GL_RESCALE_NORMAL, ENABLE | TRANSFORM);
    public final BooleanStateStack[] clipPlaneStates = new BooleanStateStack[8];
    public final BooleanStateStack multisampleState = new BooleanStateStack(this, GL13.GL_MULTISAMPLE, ENABLE | MULTISAMPLE, -1, true);
    public final BooleanStateStack sampleAlphaToCoverageState = bool(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE, ENABLE | MULTISAMPLE);
    public final BooleanStateStack sampleAlphaToOneState = bool(GL13.GL_SAMPLE_ALPHA_TO_ONE, ENABLE | MULTISAMPLE);
    public final BooleanStateStack sampleCoverageState = bool(GL13.GL_SAMPLE_COVERAGE, ENABLE | MULTISAMPLE);
    public final BooleanStateStack vertexProgramTwoSideState = bool(GL20.GL_VERTEX_PROGRAM_TWO_SIDE, ENABLE);
    /**
     * Group mask 0 puts rasterizer discard in no attrib group.
     */
    public final BooleanStateStack rasterizerDiscard = bool(GL30.GL_RASTERIZER_DISCARD, 0);
    /**
     * Cap 0 keeps the edge flag out of the capabilities map, and current state is its only group.
     */
    public final BooleanStateStack edgeFlagState = new BooleanStateStack(this, 0, CURRENT, -1, true);
    public final BooleanStateStack autoNormalState = bool(GL11.GL_AUTO_NORMAL, ENABLE | EVAL);
    public final BooleanStateStack map1Color4State = bool(GL11.GL_MAP1_COLOR_4, ENABLE | EVAL), map1IndexState = bool(GL11.GL_MAP1_INDEX, ENABLE | EVAL),
            map1NormalState = bool(GL11.GL_MAP1_NORMAL, ENABLE | EVAL), map1TextureCoord1State = bool(GL11.GL_MAP1_TEXTURE_COORD_1, ENABLE | EVAL),
            map1TextureCoord2State = bool(GL11.GL_MAP1_TEXTURE_COORD_2, ENABLE | EVAL), map1TextureCoord3State = bool(GL11.GL_MAP1_TEXTURE_COORD_3, ENABLE | EVAL),
            map1TextureCoord4State = bool(GL11.GL_MAP1_TEXTURE_COORD_4, ENABLE | EVAL), map1Vertex3State = bool(GL11.GL_MAP1_VERTEX_3, ENABLE | EVAL),
            map1Vertex4State = bool(GL11.GL_MAP1_VERTEX_4, ENABLE | EVAL);
    public final BooleanStateStack map2Color4State = bool(GL11.GL_MAP2_COLOR_4, ENABLE | EVAL), map2IndexState = bool(GL11.GL_MAP2_INDEX, ENABLE | EVAL),
            map2NormalState = bool(GL11.GL_MAP2_NORMAL, ENABLE | EVAL), map2TextureCoord1State = bool(GL11.GL_MAP2_TEXTURE_COORD_1, ENABLE | EVAL),
            map2TextureCoord2State = bool(GL11.GL_MAP2_TEXTURE_COORD_2, ENABLE | EVAL), map2TextureCoord3State = bool(GL11.GL_MAP2_TEXTURE_COORD_3, ENABLE | EVAL),
            map2TextureCoord4State = bool(GL11.GL_MAP2_TEXTURE_COORD_4, ENABLE | EVAL), map2Vertex3State = bool(GL11.GL_MAP2_VERTEX_3, ENABLE | EVAL),
            map2Vertex4State = bool(GL11.GL_MAP2_VERTEX_4, ENABLE | EVAL);
    public int clipPlaneEnabledMask, clipPlaneGeneration;
    public final ClipPlaneState clipPlaneState = new ClipPlaneState();

    // Values.
    public final IntegerStateStack activeTextureUnit = new IntegerStateStack(this, TEXTURE, 0x2000, 0);
    public final Textures textures = new Textures();
    public final AlphaStateStack alphaState = new AlphaStateStack(this);
    public final BlendStateStack blendState = new BlendStateStack(this);
    public final ColorMaskStack colorMask = new ColorMaskStack(this);
    public final Color4Stack clearColor = new Color4Stack(this, COLOR, 0x8, 0, 0, 0, 0);
    public final IntegerStateStack drawBuffer = new IntegerStateStack(this, COLOR, 0x10, GL11.GL_BACK);
    public final IntegerStateStack logicOpMode = new IntegerStateStack(this, COLOR, 0x20, GL11.GL_COPY);
    public final DepthStateStack depthState = new DepthStateStack(this);
    public final StencilStateStack stencilState = new StencilStateStack(this);
    public final ViewPortStateStack viewportState = new ViewPortStateStack(this);
    public final ScissorStateStack scissorState = new ScissorStateStack(this);
    public final LineStateStack lineState = new LineStateStack(this);
    public final PointStateStack pointState = new PointStateStack(this);
    public final PolygonStateStack polygonState = new PolygonStateStack(this);
    public final IntegerStateStack hintState = new IntegerStateStack(this, HINT, 0x10000, 0);
    public final IntegerStateStack shadeModelState = new IntegerStateStack(this, LIGHTING, 0, GL11.GL_SMOOTH);
    public final IntegerStateStack colorMaterialFace = new IntegerStateStack(this, LIGHTING, 0, GL11.GL_FRONT_AND_BACK);
    public final IntegerStateStack colorMaterialParameter = new IntegerStateStack(this, LIGHTING, 0, GL11.GL_AMBIENT_AND_DIFFUSE);
    public final MaterialStateStack frontMaterial = new MaterialStateStack(this, GL11.GL_FRONT);
    public final MaterialStateStack backMaterial = new MaterialStateStack(this, GL11.GL_BACK);
    public final LightModel lightModel = new LightModel();
    public final FogStateStack fogState = new FogStateStack(this);
    public final MatrixModeStack matrixMode = new MatrixModeStack(this);
    /**
     * The current color starts at opaque white (1, 1, 1, 1), GL's initial value.
     */
    public final Color4Stack color = new Color4Stack(this, CURRENT, 0x40, 1, 1, 1, 1);
    /**
     * secondaryColor and lightModel are plain objects built without this context, not stacks, so
     * they get no id and stay outside the by-id tables.
     */
    public final Color4 secondaryColor = new Color4(0, 0, 0, 1);
    public final Ffp ffp = new Ffp();
    public float lastBrightnessX, lastBrightnessY;
    public float shaderColorR = 1, shaderColorG = 1, shaderColorB = 1, shaderColorA = 1;
    public float overlayR, overlayG, overlayB, overlayA;

    /**
     * Matrix stacks are built without the context, so they cannot take ids through register.
     */
    public final MatrixStack modelViewMatrix = new MatrixStack(34);
    public final MatrixStack projectionMatrix = new MatrixStack(4);

    // Bindings.
    public int activeProgram;
    public int boundVAO, boundVBO, defaultVAO, boundPixelPackBuffer, boundPixelUnpackBuffer;
    public int drawFramebuffer, readFramebuffer, drawFramebufferGeneration;
    public int clientActiveTextureUnit, listBase, maxBoundTextureUnit, maxBoundImageUnit;
    public long bufferTextureUnits;
    /**
     * Sized by GLStateManager.MAX_TEXTURE_UNITS, like the per-unit texture arrays.
     */
    public final SamplerUnitArray samplerUnits = new SamplerUnitArray(GLStateManager.MAX_TEXTURE_UNITS);
    public final Int2ObjectMap<ImageUnitBinding> imageUnits = new Int2ObjectOpenHashMap<>();
    public final Int2ObjectMap<int[]> framebufferTextures = new Int2ObjectOpenHashMap<>();
    public final VAOManager vaos = new VAOManager();
    /**
     * Both pixel-store states start as the shared DEFAULT instance.
     */
    public PixelStoreState pixelPackState = PixelStoreState.DEFAULT, pixelUnpackState = PixelStoreState.DEFAULT;

    // glPushClientAttrib slots.
    public int clientAttribStackPointer;
    /**
     * Sixteen slots for client attrib pushes; one index selects the saved level across all of
     * these parallel arrays.
     */
    public final int[] clientAttribSavedMask = new int[16], clientAttribSavedPackBuffer = new int[16],
            clientAttribSavedUnpackBuffer = new int[16];
    public final PixelStoreState[] clientAttribSavedPixelPack = new PixelStoreState[16],
            clientAttribSavedPixelUnpack = new PixelStoreState[16];
    public final VAOManager.ClientArrays[] clientAttribSavedArrays = new VAOManager.ClientArrays[16];

    // Blend snapshots for the vanilla blend change event.
    public final BlendState vanillaBlendBefore = new BlendState(), vanillaBlendAfter = new BlendState();
    public boolean vanillaBlendEnabledBefore;

    // Texture filter saved around a renderer's nearest-filter pass.
    public int savedFilterTextureId, savedFilterMin, savedFilterMag;
    public float savedFilterAniso;

    /**
     * Sixteen values hold a full 4x4 matrix, in float or double.
     */
    public final FloatBuffer queryScratch = BufferUtils.createFloatBuffer(16);
    public final DoubleBuffer queryScratchDouble = BufferUtils.createDoubleBuffer(16);

    public GLContextState() {
        // GL_LIGHT0 + i and GL_CLIP_PLANE0 + i are consecutive enums, giving lights 0 to 7 and
        // clip planes 0 to 7.
        for (int i = 0; i < 8; i++) {
            lightStates[i] = bool(GL11.GL_LIGHT0 + i, ENABLE | LIGHTING);
            clipPlaneStates[i] = bool(GL11.GL_CLIP_PLANE0 + i, ENABLE | TRANSFORM);
        }
        // Read after the loop, so n also counts the lights and clip planes.
        final int n = registered.size();
        // From here on the by-id arrays are fixed; a stack registered after construction would get
        // an id past their ends.
        stackById = registered.toArray(new CowStateStack<?>[0]);
        depthsById = registeredDepths.toArray(new CowDepths[0]);
        restoreBitById = bits.toIntArray();
        restoreUnitById = units.toIntArray();
        // A static, so every newly built context reassigns it and the last one built wins.
        attribGroupById = groups.toIntArray();
        kindById = new byte[n];
        for (int i = 0; i < n; i++) {
            kindById[i] = (byte) (stackById[i] instanceof BooleanStateStack ? 1 : stackById[i] instanceof IntegerStateStack ? 2 : 4);
        }
        modifiedIds = new int[32][n];
    }

    private BooleanStateStack bool(int cap, int groups) {
        return new BooleanStateStack(this, cap, groups);
    }

    /** Gives {@code stack} the next id; called by each stack's {@link CowDepths}. */
    public int register(CowStateStack<?> stack, CowDepths depths, int attribGroups, int restoreBit, int unit) {
        registered.add(stack);
        registeredDepths.add(depths);
        groups.add(attribGroups);
        bits.add(restoreBit);
        units.add(unit);
        // Only stacks with a unit below 0 and a nonzero cap enter capabilities; a later stack with
        // the same cap would replace the earlier one in the map.
        if (stack instanceof BooleanStateStack b) {
            allBooleanStates.add(b);
            if (unit < 0 && b.cap != 0) capabilities.put(b.cap, b);
        }
        // The id is the new stack's position, so ids run 0, 1, 2 in registration order and field
        // order decides them.
        return registered.size() - 1;
    }

    /** Reports a capability write ({@code cap} on texture {@code unit}) to an open exit capture. */
    public void capabilityWritten(int cap, int unit) {
        exitCapture.capability(cap, unit);
    }

    /** Per-unit texture state: bindings, target enables, texgen enables and texture matrices. */
    public final class Textures {
        private final TextureBindingStack[] bindings = new TextureBindingStack[GLStateManager.MAX_TEXTURE_UNITS];
        /**
         * Eight rows, one per entry of caps, each indexed by unit.
         */
        private final BooleanStateStack[][] enables = new BooleanStateStack[8][GLStateManager.MAX_TEXTURE_UNITS];
        private final MatrixStack[] matrices = new MatrixStack[GLStateManager.MAX_TEXTURE_UNITS];

        Textures() {
            // GL_TEXTURE_2D, 1D, 3D, CUBE_MAP, then GL_TEXTURE_GEN_S/T/R/Q; units past the
            // fixed-function ones are tracked only.
            final int[] caps = {GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_1D, GL12.GL_TEXTURE_3D, GL13.GL_TEXTURE_CUBE_MAP,
                GL11.GL_TEXTURE_GEN_S, GL11.GL_TEXTURE_GEN_T, GL11.GL_TEXTURE_GEN_R, GL11.GL_TEXTURE_GEN_Q};
            // The enable stacks are created unit by unit, eight per unit in caps order.
            for (int u = 0; u < bindings.length; u++) {
                bindings[u] = new TextureBindingStack(GLContextState.this, u);
                matrices[u] = new MatrixStack(4);
                for (int c = 0; c < caps.length; c++) {
                    enables[c][u] = new BooleanStateStack(GLContextState.this,
                            u < GLStateManager.MAX_LEGACY_TEXTURE_UNITS ? caps[c] : 0, ENABLE | TEXTURE, u, false);
                }
            }
        }

        public TextureBindingStack getTextureUnitBindings(int unit) { return bindings[unit]; }
        /**
         * Each getter reads the enables row at its caps position: row 0 is GL_TEXTURE_2D, and rows
         * 4 to 7 are the texgen S, T, R and Q enables.
         */
        public BooleanStateStack getTextureUnitStates(int unit) { return enables[0][unit]; }
        public BooleanStateStack getTexture1DStates(int unit) { return enables[1][unit]; }
        public BooleanStateStack getTexture3DStates(int unit) { return enables[2][unit]; }
        public BooleanStateStack getTextureCubeMapStates(int unit) { return enables[3][unit]; }
        public BooleanStateStack getTexGenSStates(int unit) { return enables[4][unit]; }
        public BooleanStateStack getTexGenTStates(int unit) { return enables[5][unit]; }
        public BooleanStateStack getTexGenRStates(int unit) { return enables[6][unit]; }
        public BooleanStateStack getTexGenQStates(int unit) { return enables[7][unit]; }
        public MatrixStack getTextureUnitMatrix(int unit) { return matrices[unit]; }
    }

    /** Current vertex attributes the fixed-function emulation reads. */
    public final class Ffp {
        /**
         * The current normal starts at (0, 0, 1) and every texture coordinate at (0, 0, 0, 1),
         * GL's initial values.
         */
        public final Vector3f currentNormal = new Vector3f(0, 0, 1);
        public final Vector4f[] currentTexCoords = new Vector4f[GLStateManager.MAX_TEXTURE_COORDS];
        public int normalGeneration, texCoordGeneration;
        /** Matrix generations (modelview, projection, texture) last loaded into the context's own stacks. */
        public final int[] syncedGenerations = new int[3];
        /** Set when a program was bound behind the fixed-function program cache. */
        public boolean programInvalid;
        public final VectorStack normalStack = new VectorStack(GLContextState.this, currentNormal);
        public final VectorStack texCoordStack;

        Ffp() {
            // The vectors must exist before texCoordStack is built, since the stack is handed the
            // filled array.
            for (int i = 0; i < currentTexCoords.length; i++) currentTexCoords[i] = new Vector4f(0, 0, 0, 1);
            texCoordStack = new VectorStack(GLContextState.this, currentTexCoords);
        }

        public void invalidateProgram() {
            // Only sets the flag; nothing in this class clears it.
            programInvalid = true;
        }
    }

    /** glLightModel values. */
    public static final class LightModel {
        /**
         * GL's initial light-model values: local viewer and two-side off, single color, and
         * ambient (0.2, 0.2, 0.2, 1).
         */
        public float localViewer, twoSide;
        public int colorControl = GL12.GL_SINGLE_COLOR;
        public final Vector4f ambient = new Vector4f(0.2F, 0.2F, 0.2F, 1.0F);
    }
}
