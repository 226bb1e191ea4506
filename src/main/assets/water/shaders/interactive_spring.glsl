// Interactive spring: one step of the ripple state in unit 0 (height in r, its speed in g, 0 at
// rest) where each texel is a damped spring pulled back to rest, with no spreading.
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
// step, its square root, damping
uniform vec4 dt;
varying vec2 v_texcoord;

void main() {
    vec2 state = texture2D(unit0, v_texcoord).rg;
    float speed = (state.g - state.r * 0.5 * dt.y) * dt.z;
    gl_FragColor = vec4(state.r + speed * dt.y, speed, 0.0, 1.0);
}
#endif
