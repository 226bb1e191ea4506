// Interactive spring: one step of the ripple simulation from the state in unit 0 (height in r,
// its speed in g, 0 at rest) where each texel is a damped spring held at rest, with no spreading.
#ifdef VERTEX
attribute vec2 position;
attribute vec2 texcoord;
varying vec2 v_texcoord;

void main() {
    v_texcoord = texcoord;
    gl_Position = vec4(position, 0.0, 1.0);
}
#endif

#ifdef FRAGMENT
precision mediump float;
uniform sampler2D unit0;
// size, size, time, rain intensity (none below 0)
uniform vec4 params0;
// the touch in texture coordinates: current point in xy, previous in zw; -1 for none
uniform vec4 touch;
// step, its square root, damping
uniform vec4 dt;
// 1 on the first step: the water starts at rest
uniform int is_init;
varying vec2 v_texcoord;

// How far p is from the stroke from a to b, in texels
float strokeDistance(vec2 p, vec2 a, vec2 b) {
    vec2 ab = (b - a) * params0.xy;
    vec2 ap = (p - a) * params0.xy;
    float t = clamp(dot(ap, ab) / max(dot(ab, ab), 0.0001), 0.0, 1.0);
    return length(ap - ab * t);
}

// The height pushed down by the touch and by rain drops
float disturb(float height) {
    if (touch.x >= 0.0) {
        height -= 0.5 * (1.0 - smoothstep(0.0, 3.0, strokeDistance(v_texcoord, touch.zw, touch.xy)));
    }
    float drop = fract(sin(dot(floor(v_texcoord * params0.xy), vec2(12.9898, 78.233)) + params0.z) * 43758.5453);
    if (drop < params0.w * 0.0001) {
        height -= 0.5;
    }
    return height;
}

void main() {
    if (is_init == 1) {
        gl_FragColor = vec4(0.0);
        return;
    }
    vec2 state = texture2D(unit0, v_texcoord).rg;
    float speed = (state.g - state.r * 0.5 * dt.y) * dt.z;
    gl_FragColor = vec4(disturb(state.r + speed * dt.y), speed, 0.0, 1.0);
}
#endif
