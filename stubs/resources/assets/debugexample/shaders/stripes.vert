// The example mod's tile shader; the tile-renderer prelude supplies #version and the angelica_* inputs.
angelica_out vec2 uv;
void main() {
    gl_Position = angelica_clipPosition();
    uv = angelica_uv();
}
