#version 330 compatibility
#import <sodium:generated/vertex_fetch.glsl>
#import <sodium:generated/vertex_format.glsl>

// The origin of the drawn region (8x4x8 sections) less the camera, in blocks.
uniform vec3 u_RegionOffset;

out vec4 v_Color;
out float v_Brightness;
out vec2 v_TexCoord;
#ifdef VERT_QUAD_RDH_FACTOR
out vec2 v_DiagonalWeights;
flat out vec4 v_RdhFactor;
#endif

void main() {
    _vert_fetch();
    // The section's place in its region: x | z << 3 | y << 6.
    uint section = _vert_section_index();
    vec3 sectionOffset = vec3(section & 7u, (section >> 6u) & 3u, (section >> 3u) & 7u) * 16.0;
    vec4 position = vec4(u_RegionOffset + sectionOffset + _vert_position(), 1.0);
    gl_Position = gl_ModelViewProjectionMatrix * position;
    gl_FogFragCoord = abs((gl_ModelViewMatrix * position).z);

    // The light levels are the game's (level << 4); brightness follows the game's light curve.
    float level = float(max(_vert_light().x, _vert_light().y) >> 4u);
    float dark = 1.0 - level / 15.0;
    v_Brightness = (1.0 - dark) / (dark * 3.0 + 1.0) * 0.95 + 0.05;
    v_Color = a_Color;
    v_TexCoord = _vert_tex_coord();
#ifdef VERT_QUAD_RDH_FACTOR
    v_DiagonalWeights = vec2(_vert_corner == 0 ? 1.0 : 0.0, _vert_corner == 2 ? 1.0 : 0.0);
    v_RdhFactor = _vert_rdh_factor();
#endif
}
