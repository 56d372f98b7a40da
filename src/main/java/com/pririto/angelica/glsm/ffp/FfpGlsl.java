package com.pririto.angelica.glsm.ffp;

/** Shader-generation helpers for fixed-function pipeline emulation. */
public final class FfpGlsl {

    private FfpGlsl() {}

    /** GLSL expression for fog {@code d}: eye radial (0), eye plane (1), or depth fallback. */
    public static String fogDistance(final int coordSource, final String eyeVarName) {
        // Any source other than 0 or 1 falls back to the absolute eye depth, so d stays
        // non-negative.
        return switch (coordSource) {
            case 0  -> "length(" + eyeVarName + ".xyz)";
            case 1  -> "-" + eyeVarName + ".z";
            default -> "abs(" + eyeVarName + ".z)";
        };
    }

    /**
     * Appends fog factor code for LINEAR (1), EXP (2) and EXP2 (3). {@code params} is the
     * fog-params vec4; other modes append nothing.
     */
    public static void appendFogFactor(final StringBuilder sb, final String indent,
                                       final int fogMode,
                                       final String dVar, final String paramsName) {
        switch (fogMode) {
            case 1 -> {
                // Linear fog is one multiply-add, so params.x and params.y must already hold the
                // slope and offset.
                sb.append(indent).append("f = ").append(dVar).append(" * ").append(paramsName).append(".x + ")
                    .append(paramsName).append(".y;\n");
            }
            case 2 -> {
                // exp2 is used, so params.z must already include the log2(e) factor for a natural
                // exp falloff.
                sb.append(indent).append("f = exp2(-(").append(dVar).append(" * ").append(paramsName).append(".z));\n");
            }
            case 3 -> {
                // d * params.w is squared in a temporary, so the d expression is written into the
                // shader once.
                sb.append(indent).append("float fogTmp = ").append(dVar).append(" * ").append(paramsName).append(".w;\n");
                sb.append(indent).append("f = exp2(-(fogTmp * fogTmp));\n");
            }
            default -> { }
        }
    }

    /** GLSL expression quantizing an alpha value to 8-bit steps (0..255). */
    public static String quantizeAlpha(final String colorAVar) {
        // Example: 0.5 * 255.0 = 127.5, which rounds to 128.
        return "round(" + colorAVar + " * 255.0)";
    }
}
