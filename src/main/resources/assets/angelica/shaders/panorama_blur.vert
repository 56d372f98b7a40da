#version 330 core

// One triangle covering the screen, built from gl_VertexID (no vertex buffer).
out vec2 v_TexCoord;

void main() {
    vec2 uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    v_TexCoord = uv;
    gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
}
