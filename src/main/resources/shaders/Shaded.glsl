// Textured and lit from above. The model transform of each copy is three rows in
// u_instanceModelVectors, picked by a_instance (0 for a plain mesh).
#ifdef GL_ES
precision mediump float;
#endif
varying vec2 v_texCoord;
varying float v_light;

#ifdef VERTEX
attribute vec4 a_position;
attribute vec2 a_texCoord0;
attribute vec3 a_normal;
attribute float a_instance;
uniform mat4 u_projTrans;
uniform vec4 u_instanceModelVectors[96];

void main() {
	int i = int(a_instance) * 3;
	vec4 r0 = u_instanceModelVectors[i];
	vec4 r1 = u_instanceModelVectors[i + 1];
	vec4 r2 = u_instanceModelVectors[i + 2];
	vec3 normal = normalize(vec3(dot(r0.xyz, a_normal), dot(r1.xyz, a_normal), dot(r2.xyz, a_normal)));
	v_light = 0.5 + 0.5 * max(dot(normal, normalize(vec3(0.3, 1.0, 0.6))), 0.0);
	v_texCoord = a_texCoord0;
	gl_Position = u_projTrans * vec4(dot(r0, a_position), dot(r1, a_position), dot(r2, a_position), 1.0);
}
#endif

#ifdef FRAGMENT
uniform sampler2D u_texture;
uniform vec4 u_color;

void main() {
	gl_FragColor = vec4(texture2D(u_texture, v_texCoord).rgb * v_light, 1.0) * u_color;
}
#endif
