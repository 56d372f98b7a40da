// Decodes the quad-relative chunk vertex format from the inputs the generated vertex fetch fills.
// a_QuadData.x: three 7-bit origins in quarter blocks biased by 32 (bits 0-20), the offset shift
// (21-23), the low byte of the section index (24-31); a_QuadData.y: material (0-3), extension (4-31).
// Per vertex: the top 16 of each 21-bit position offset and 20-bit texture coordinate, whose low
// bits are in a_LowBits (5 per axis at 0/5/10, 4 per coordinate at 15/19); a_LightCoord holds
// block | sky << 8; a_Color the vertex colour.

// The vertex position in blocks from the origin of its section.
vec3 _vert_position() {
    vec3 origin = vec3((uvec3(a_QuadData.x) >> uvec3(0u, 7u, 14u)) & 0x7Fu);
    uint shift = (a_QuadData.x >> 21u) & 7u;
    uvec3 offset = (a_Position << 5u) | ((uvec3(a_LowBits) >> uvec3(0u, 5u, 10u)) & 0x1Fu);
    return (origin - 32.0) * 0.25 + vec3(offset) * exp2(float(shift) - 20.0);
}

vec2 _vert_tex_coord() {
    uvec2 low = (uvec2(a_LowBits) >> uvec2(15u, 19u)) & 0xFu;
    return vec2((a_TexCoord << 4u) | low) / 1048576.0;
}

// Block light and sky light, as the encoder was given them (bits 0-7 and 16-23 of its light).
uvec2 _vert_light() {
    return uvec2(a_LightCoord & 0xFFu, a_LightCoord >> 8u);
}

uint _vert_section_index() {
    return a_QuadData.x >> 24u;
}

uint _vert_material() {
    return a_QuadData.y & 0xFu;
}

#ifdef VERT_QUAD_RDH_FACTOR
// The extension holds, in 7 signed bits per channel (r lowest), the colour sum of corners 1 and 3
// less that of corners 0 and 2, scaled by 63/510 of a colour unit. Returned in colour units (0-1):
// bilinear colour = colour interpolated on the triangles split along corners 0-2 + w0 * w2 * factor.
vec4 _vert_rdh_factor() {
    ivec4 channels = ivec4(uvec4(a_QuadData.y) << uvec4(21u, 14u, 7u, 0u)) >> 25;
    return vec4(channels) * (2.0 / 63.0);
}
#endif
