// Blue and yellow stripes that run across the tile with u_Time, over the tile's texture.
angelica_in vec2 uv;
uniform float u_Time;
void main() {
    float stripe = step(0.5, fract((uv.x + uv.y) * 3.0 - u_Time));
    angelica_FragColor = vec4(mix(vec3(0.15, 0.3, 1.0), vec3(1.0, 0.85, 0.1), stripe) * angelica_sampleTexture(uv).rgb, 1.0);
}
