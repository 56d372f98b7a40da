#version 330 core

// Writes the echoed glow depth; the depth test (LESS) keeps the nearer of it and the layer depth.
uniform sampler2D u_GlowDepth;

void main() {
    gl_FragDepth = texelFetch(u_GlowDepth, ivec2(gl_FragCoord.xy), 0).r;
}
