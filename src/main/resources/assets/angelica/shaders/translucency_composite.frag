#version 330 core

// Merges the translucency layers (premultiplied colour, each with its own depth) onto the main target:
// layers hidden by the main depth snapshot are dropped, the rest are blended far to near.
// The result is premultiplied; the nearest visible depth is written back.
uniform sampler2D u_Depth;
uniform sampler2D u_Layer0;
uniform sampler2D u_Layer1;
uniform sampler2D u_Layer2;
uniform sampler2D u_LayerDepth0;
uniform sampler2D u_LayerDepth1;
uniform sampler2D u_LayerDepth2;
#ifdef TERRAIN_BEHIND
uniform sampler2D u_TerrainBehind;
#endif
uniform int u_LayerMask;

layout(location = 0) out vec4 fragColor;

void main() {
    ivec2 p = ivec2(gl_FragCoord.xy);
    float scene = texelFetch(u_Depth, p, 0).r;
    vec4 color[3];
    float depth[3];
    color[0] = texelFetch(u_Layer0, p, 0);
    color[1] = texelFetch(u_Layer1, p, 0);
    color[2] = texelFetch(u_Layer2, p, 0);
    depth[0] = texelFetch(u_LayerDepth0, p, 0).r;
    depth[1] = texelFetch(u_LayerDepth1, p, 0).r;
    depth[2] = texelFetch(u_LayerDepth2, p, 0).r;
    // Layers not drawn this frame, or behind what the main target drew since, take no part.
    for (int i = 0; i < 3; i++) {
        if ((u_LayerMask & (1 << i)) == 0 || depth[i] > scene) {
            color[i] = vec4(0.0);
            depth[i] = 1.0;
        }
    }
    // Sort far to near (three elements).
    for (int pass = 0; pass < 2; pass++) {
        for (int i = 0; i < 2 - pass; i++) {
            if (depth[i] < depth[i + 1]) {
                vec4 c = color[i]; color[i] = color[i + 1]; color[i + 1] = c;
                float d = depth[i]; depth[i] = depth[i + 1]; depth[i + 1] = d;
            }
        }
    }
    vec4 acc = vec4(0.0);
#ifdef TERRAIN_BEHIND
    // Terrain drawn behind the block entity layer lies behind every layer.
    if ((u_LayerMask & 1) != 0) acc = texelFetch(u_TerrainBehind, p, 0);
#endif
    float nearest = scene;
    for (int i = 0; i < 3; i++) {
        acc = color[i] + (1.0 - color[i].a) * acc;
        if (color[i].a > 0.0) nearest = min(nearest, depth[i]);
    }
    fragColor = acc;
    gl_FragDepth = nearest;
}
