// Trail tube in the colour (0.6, 0.9, 1.0), with the alpha of each vertex, tinted by u_color.
#ifdef GL_ES
precision mediump float;
#endif
varying float v_alpha;

#ifdef VERTEX
attribute vec4 a_position;
attribute vec4 a_color;
uniform mat4 u_projTrans;
uniform mat4 u_worldTrans;

void main() {
	v_alpha = a_color.a;
	gl_Position = u_projTrans * u_worldTrans * a_position;
}
#endif

#ifdef FRAGMENT
uniform vec4 u_color;

void main() {
	gl_FragColor = vec4(0.6, 0.9, 1.0, v_alpha) * u_color;
}
#endif
