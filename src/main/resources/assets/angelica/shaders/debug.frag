#version 330 core

in vec4 v_Color;
#ifdef TEXTURED
in vec2 v_TexCoord;
// The glyph texture, bound on unit 0.
uniform sampler2D u_Texture;
#endif

out vec4 fragColor;

void main() {
    vec4 color = v_Color;
#ifdef TEXTURED
    color *= texture(u_Texture, v_TexCoord);
#endif
    if (color.a == 0.0) discard;
    fragColor = color;
}
