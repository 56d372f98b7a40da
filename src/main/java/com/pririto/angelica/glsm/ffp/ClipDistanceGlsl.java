package com.pririto.angelica.glsm.ffp;

/**
 * GLSL snippets for glClipPlane emulation. Vertex shader writes the 8 plane distances
 * into two vec4 varyings; fragments discard when any distance is negative.
 */
public final class ClipDistanceGlsl {

    /**
     * The vertex output names must match the fragment input names exactly, or GLSL linking leaves
     * the fragment values undefined.
     */
    public static final String VS_OUT_DIST0 = "out vec4 angelica_ClipDist0;";
    public static final String VS_OUT_DIST1 = "out vec4 angelica_ClipDist1;";

    public static final String FS_IN_DIST0 = "in vec4 angelica_ClipDist0;";
    public static final String FS_IN_DIST1 = "in vec4 angelica_ClipDist1;";

    /**
     * A distance of exactly zero is kept; only negative values discard, so points on a plane are
     * drawn.
     */
    public static final String FS_DISCARD =
        "if (any(lessThan(angelica_ClipDist0, vec4(0.0))) || any(lessThan(angelica_ClipDist1, vec4(0.0)))) discard;\n";

    private ClipDistanceGlsl() {}

    /** Writes vec4 assignments for the 8 clip distances. distances[] must be 8 entries. */
    public static void appendVsAssign(final StringBuilder sb, final String[] distances) {
        // distances[0..3] → dist0, distances[4..7] → dist1.
        sb.append("  angelica_ClipDist0 = vec4(").append(distances[0]).append(", ")
            .append(distances[1]).append(", ").append(distances[2]).append(", ")
            .append(distances[3]).append(");\n");
        // Fewer than 8 entries throws ArrayIndexOutOfBoundsException; entries past index 7 are
        // ignored.
        sb.append("  angelica_ClipDist1 = vec4(").append(distances[4]).append(", ")
            .append(distances[5]).append(", ").append(distances[6]).append(", ")
            .append(distances[7]).append(");\n");
    }
}
