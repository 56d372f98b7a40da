package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.hooks.GLSMConfig;
import com.pririto.angelica.glsm.stacks.ColorMaskStack;
import com.pririto.angelica.glsm.stacks.DepthStateStack;
import org.lwjgl.opengl.GL11;

/**
 * Depth peeling state: which pass runs, and the GL state overridden for
 * fixed-function draws during it.
 */
public final class DepthPeel {

    private static final int PASS_DEPTH = 0;
    private static final int PASS_COLOR = 1;
    private static final int PASS_REST = 2;

    /** Flag: depth pass without the peel bound. */
    private static final int UNBOUNDED = 4;

    /** Texture unit of the peel depth texture. */
    public static final int TEXTURE_UNIT = 15;

    /** Texture unit of the scene depth texture. */
    public static final int SCENE_TEXTURE_UNIT = 14;

    public static final String GLSL = """
        #define PEEL_PASS_COLOR 1
        #define PEEL_UNBOUNDED 4
        #define PEEL_SCENE_TOLERANCE 6.0e-8
        #define PEEL_WINDOW 2.4e-7
        uniform sampler2D u_PeelDepth;
        uniform sampler2D u_PeelScene;
        uniform int u_PeelMode;
        void peelTest() {
            ivec2 texel = ivec2(gl_FragCoord.xy);
            float z = gl_FragCoord.z;
            if (z > texelFetch(u_PeelScene, texel, 0).r + PEEL_SCENE_TOLERANCE) discard;
            float bound = texelFetch(u_PeelDepth, texel, 0).r;
            if ((u_PeelMode & 3) == PEEL_PASS_COLOR) {
                if (z > bound || z < bound - PEEL_WINDOW) discard;
            } else if ((u_PeelMode & PEEL_UNBOUNDED) == 0 && z >= bound - PEEL_WINDOW) {
                discard;
            }
        }
        """;

    private static Pass pass = Pass.OFF;
    private static boolean unbounded;
    private static boolean overridden;
    private static boolean skippedApplicationDraws;

    private DepthPeel() {}

    public enum Pass {
        OFF,
        DEPTH,
        COLOR,
        REST,
        /** Only shader draws run. */
        APPLICATION
    }

    /** Also turns the coverage discard on for the depth, colour and rest passes. */
    public static void setPass(Pass next, boolean unbounded) {
        // The skipped-draw flag resets only when peeling starts from OFF, so it gathers across
        // every pass until peeling ends.
        if (pass == Pass.OFF) {
            skippedApplicationDraws = false;
        }
        DepthPeel.pass = next;
        DepthPeel.unbounded = unbounded;
        // APPLICATION and OFF leave the coverage discard off.
        GLSMConfig.depthPeel = next == Pass.DEPTH || next == Pass.COLOR || next == Pass.REST;
    }

    public static boolean active() {
        return pass != Pass.OFF;
    }

    /** Whether a peel pass skipped a shader draw since peeling started. */
    public static boolean skippedApplicationDraws() {
        return skippedApplicationDraws;
    }

    public static int shaderMode() {
        return switch (pass) {
            case DEPTH -> PASS_DEPTH | (unbounded ? UNBOUNDED : 0);
            case COLOR -> PASS_COLOR;
            default -> PASS_REST;
        };
    }

    /**
     * Whether the draw may proceed.
     */
    public static boolean begin() {
        if (pass == Pass.OFF) {
            return true;
        }
        final boolean fixedFunction = GLSMPrograms.getActiveProgram() == 0;

        // The application pass lets only shader draws through, the peel passes only fixed-function ones.
        if (pass == Pass.APPLICATION) {
            return !fixedFunction;
        }
        // A shader draw in a peel pass is skipped and recorded, so the caller can tell from
        // skippedApplicationDraws.
        if (!fixedFunction) {
            skippedApplicationDraws = true;
            return false;
        }

        if (pass == Pass.DEPTH) {
            // Depth only, keeping fragments behind the current depth.
            BackendManager.RENDER_BACKEND.colorMask(false, false, false, false);
            BackendManager.RENDER_BACKEND.depthMask(true);
            // GREATER with depth writes on keeps the farthest fragment, so later draws push the
            // peel layer back.
            BackendManager.RENDER_BACKEND.depthFunc(GL11.GL_GREATER);
            // The overridden flag makes end restore the state only after a draw that changed it.
            overridden = true;
        } else if (pass == Pass.COLOR) {
            // Depth testing is left to peelTest in the colour pass; ALWAYS stops the fixed depth
            // test from discarding the layer.
            BackendManager.RENDER_BACKEND.depthFunc(GL11.GL_ALWAYS);
            overridden = true;
        }
        return true;
    }

    /** Restores the tracked colour mask and depth state after an overridden draw. */
    public static void end() {
        if (!overridden) {
            return;
        }
        overridden = false;

        final ColorMaskStack mask = GLSMBlend.getColorMask();
        final DepthStateStack depth = GLSMDepthStencilAlpha.getDepthState();
        // State comes from the tracked stacks, which the overrides bypassed, so the real GL state
        // matches them again.
        BackendManager.RENDER_BACKEND.colorMask(mask.red, mask.green, mask.blue, mask.alpha);
        BackendManager.RENDER_BACKEND.depthMask(depth.isEnabled());
        BackendManager.RENDER_BACKEND.depthFunc(depth.getFunc());
    }
}
