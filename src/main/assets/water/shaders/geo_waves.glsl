// Geometric waves: blends two frames of the wave animation into the wave data texture. Units 0
// and 1 hold the frames before and after the time, geo_frame_time is the second one's weight,
// offset moves the frames (xy the first, zw the second) and params3 scales each channel's
// departure from rest (0.5).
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
uniform sampler2D unit1;
uniform float geo_frame_time;
uniform vec4 params3;
uniform vec4 offset;
varying vec2 v_texcoord;

void main() {
    vec4 first = texture2D(unit0, v_texcoord + offset.xy);
    vec4 second = texture2D(unit1, v_texcoord + offset.zw);
    gl_FragColor = 0.5 + (mix(first, second, geo_frame_time) - 0.5) * params3;
}
#endif
