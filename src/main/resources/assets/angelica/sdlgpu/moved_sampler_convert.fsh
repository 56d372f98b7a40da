#version 450
// Copies one level of the bound texture, texel for texel, into a render target of another format.
layout(set = 2, binding = 0) uniform sampler2D source;
layout(set = 3, binding = 0) uniform Level {
    int level;
};
layout(location = 0) out vec4 color;

void main() {
    color = texelFetch(source, ivec2(gl_FragCoord.xy), level);
}
