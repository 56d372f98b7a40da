#version 330 compatibility

uniform sampler2D u_BlockTex;

in vec4 v_Color;
in float v_Brightness;
in vec2 v_TexCoord;
#ifdef VERT_QUAD_RDH_FACTOR
in vec2 v_DiagonalWeights;
flat in vec4 v_RdhFactor;
#endif

out vec4 fragColor;

#ifdef CELERITAS_ATLAS_EDGE_MASK
// Per atlas cell: BORDER_LEFT 1, BORDER_RIGHT 2, BORDER_TOP 4, BORDER_BOTTOM 8, FALLBACK 16.
uniform usampler2D u_EdgeMask;

// The atlas texel at `texel` of mip `level`. Where the mask marks the cell of `home` (the
// fragment's own texel) as the edge of its sprite's content on a side, the read is held half a
// texel of that level inside the cell on that side, so it takes nothing of the next sprite. A
// FALLBACK cell has no single sprite to hold to, so it is read at `home` from level 0.
vec4 atlasTexel(vec2 texel, vec2 home, float level) {
    ivec2 cell = clamp(ivec2(home / CELERITAS_ATLAS_CELL_SIZE), ivec2(0), CELERITAS_ATLAS_EDGE_MASK_CELLS - 1);
    uint flags = texelFetch(u_EdgeMask, cell, 0).r;
    if ((flags & 16u) != 0u) return texelFetch(u_BlockTex, ivec2(home), 0);
    float margin = 0.5 * exp2(level);
    vec2 lo = vec2(cell) * CELERITAS_ATLAS_CELL_SIZE + margin, hi = vec2(cell + 1) * CELERITAS_ATLAS_CELL_SIZE - margin;
    if ((flags & 1u) != 0u) texel.x = max(texel.x, lo.x);
    if ((flags & 2u) != 0u) texel.x = min(texel.x, hi.x);
    if ((flags & 4u) != 0u) texel.y = max(texel.y, lo.y);
    if ((flags & 8u) != 0u) texel.y = min(texel.y, hi.y);
    return texelFetch(u_BlockTex, ivec2(texel / exp2(level)), int(level));
}

vec4 sampleAtlas(vec2 uv) {
    vec2 texel = uv * CELERITAS_ATLAS_SIZE;
    vec2 dx = dFdx(texel), dy = dFdy(texel);
    float level = clamp(floor(log2(max(length(dx), length(dy))) + 0.5), 0.0, CELERITAS_ATLAS_MAX_MIP);
#ifdef CELERITAS_TEX_FILTER_RGSS
    // Four reads on a rotated grid across the pixel's footprint, averaged.
    return 0.25 * (atlasTexel(texel + 0.125 * dx + 0.375 * dy, texel, level) + atlasTexel(texel + 0.375 * dx - 0.125 * dy, texel, level)
        + atlasTexel(texel - 0.125 * dx - 0.375 * dy, texel, level) + atlasTexel(texel - 0.375 * dx + 0.125 * dy, texel, level));
#else
    return atlasTexel(texel, texel, level);
#endif
}
#else
vec4 sampleAtlas(vec2 uv) {
    return texture(u_BlockTex, uv);
}
#endif

void main() {
    vec4 color = v_Color;
#ifdef VERT_QUAD_RDH_FACTOR
    color += v_DiagonalWeights.x * v_DiagonalWeights.y * v_RdhFactor;
#endif
    color *= vec4(vec3(v_Brightness), 1.0) * sampleAtlas(v_TexCoord);
    float fog = clamp((gl_Fog.end - gl_FogFragCoord) * gl_Fog.scale, 0.0, 1.0);
    fragColor = vec4(mix(gl_Fog.color.rgb, color.rgb, fog), color.a);
}
