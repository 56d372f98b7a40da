package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.hooks.GLSMConfig;
import com.pririto.angelica.glsm.stacks.BlendStateStack;
import org.lwjgl.opengl.GL11;

/**
 * One coverage test shared by depth peeling and the depth echo, so both
 * discard the same nearly invisible fragments.
 */
public final class CoverageDiscard {

    private static final int OFF = 0;
    /**
     * These values must match the defines in GLSL; ALPHA has no define because it is the shader's
     * fallback branch.
     */
    private static final int ALPHA = 1;
    private static final int RGB = 2;
    private static final int RGB_ALPHA = 3;

    /** Same mode encoding as the constants above. */
    public static final String GLSL = """
        #define COVER_OFF 0
        #define COVER_RGB 2
        #define COVER_RGB_ALPHA 3
        #define COVER_MIN 0.004
        uniform int u_CoverMode;
        void coverageTest(vec4 c) {
            if (u_CoverMode == COVER_OFF) return;
            float rgb = max(c.r, max(c.g, c.b));
            float coverage = u_CoverMode == COVER_RGB ? rgb : u_CoverMode == COVER_RGB_ALPHA ? rgb * c.a : c.a;
            if (coverage < COVER_MIN) discard;
        }
        """;

    private CoverageDiscard() {}

    public static boolean active() {
        // The test applies whenever peeling runs or the echo discards coverage.
        return GLSMConfig.depthPeel || DepthEcho.discardsCoverage();
    }

    public static int mode() {
        // With blending off every fragment is opaque, so nothing is discarded.
        if (!GLSMBlend.getBlendMode().isEnabled()) {
            return OFF;
        }
        final BlendStateStack blend = GLStateManager.ctx().blendState;

        // Unless blending is additive, alpha is the coverage.
        if (blend.getDstRgb() != GL11.GL_ONE) {
            return ALPHA;
        }
        // Additive blending contributes colour, scaled by alpha when the source factor is SRC_ALPHA.
        return blend.getSrcRgb() == GL11.GL_SRC_ALPHA ? RGB_ALPHA : RGB;
    }
}
