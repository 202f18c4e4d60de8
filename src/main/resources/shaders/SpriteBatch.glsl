// Sys.sb's shader: glyphs placed by u_worldTrans, tinted by u_color.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoord;

#ifdef VERTEX
attribute vec4 a_position;
attribute vec4 a_color;
attribute vec2 a_texCoord0;
uniform mat4 u_projTrans;
uniform mat4 u_worldTrans;

void main() {
	v_color = a_color;
	v_texCoord = a_texCoord0;
	gl_Position = u_projTrans * u_worldTrans * a_position;
}
#endif

#ifdef FRAGMENT
uniform sampler2D u_texture;
uniform vec4 u_color;

void main() {
	gl_FragColor = v_color * texture2D(u_texture, v_texCoord) * u_color;
}
#endif
