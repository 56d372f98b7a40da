#version 330 core

// One corner of a line segment expanded to a screen-space quad (glsm.streaming.LineQuads): six corners per
// segment, as two triangles; each corner carries its own endpoint and the segment's other endpoint.
in vec3 a_Position;
in vec4 a_Color;
in vec3 a_LineOtherEnd;

uniform mat4 u_MVP;
uniform float u_LineWidth;
uniform vec2 u_ViewportSize;

out vec4 v_Color;

// Which side of the segment each corner lies on, seen from its own endpoint towards the other one.
const float SIDE[6] = float[6](-1.0, 1.0, -1.0, -1.0, -1.0, 1.0);
const float NEAR_W = 1.0e-4;

void main() {
    vec4 self = u_MVP * vec4(a_Position, 1.0);
    vec4 other = u_MVP * vec4(a_LineOtherEnd, 1.0);
    // An endpoint behind the eye is moved along the segment to just in front of it, so the screen-space
    // direction stays that of the visible part.
    if (self.w < NEAR_W && other.w >= NEAR_W) self = mix(other, self, (other.w - NEAR_W) / (other.w - self.w));
    if (other.w < NEAR_W && self.w >= NEAR_W) other = mix(self, other, (self.w - NEAR_W) / (self.w - other.w));

    vec2 dir = (other.xy / other.w - self.xy / self.w) * u_ViewportSize;
    vec2 normal = length(dir) > 1.0e-6 ? normalize(vec2(-dir.y, dir.x)) : vec2(0.0, 1.0);
    // Half the width in pixels, turned into clip space at this corner's depth.
    vec2 offset = normal * (SIDE[gl_VertexID % 6] * u_LineWidth) / u_ViewportSize;
    gl_Position = self + vec4(offset * self.w, 0.0, 0.0);
    v_Color = a_Color;
}
