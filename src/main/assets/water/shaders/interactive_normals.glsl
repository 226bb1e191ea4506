// Interactive normals: the water's normal from the simulated height in unit 1, each component
// packed from -1..1 into 0..1.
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
uniform sampler2D unit1;
uniform vec2 resolution;
varying vec2 v_texcoord;

void main() {
    vec2 texel = 1.0 / resolution;
    float dx = texture2D(unit1, v_texcoord + vec2(texel.x, 0.0)).r - texture2D(unit1, v_texcoord - vec2(texel.x, 0.0)).r;
    float dy = texture2D(unit1, v_texcoord + vec2(0.0, texel.y)).r - texture2D(unit1, v_texcoord - vec2(0.0, texel.y)).r;
    gl_FragColor = vec4(normalize(vec3(-dx, -dy, 0.5)) * 0.5 + 0.5, 1.0);
}
#endif
