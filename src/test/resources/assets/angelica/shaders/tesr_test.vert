// An addon shader body: its #version is dropped, the prelude supplies one.
#version 120
angelica_out vec2 uv;
angelica_out vec2 light;
void main() {
    gl_Position = angelica_clipPosition();
    uv = angelica_uv();
    light = angelica_lightmapUv();
}
