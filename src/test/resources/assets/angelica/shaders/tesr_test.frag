angelica_in vec2 uv;
angelica_in vec2 light;
uniform vec4 u_Tint;
void main() {
    vec4 c = angelica_sampleTexture(uv) * angelica_sampleLightmap(light) * u_Tint;
    if (!angelica_alphaTest(c.a)) discard;
    angelica_FragColor = vec4(angelica_fog(c.rgb, 1.0), c.a);
}
