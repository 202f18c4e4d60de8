package sengine.graphics2d;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * One render instruction: what to draw with which material, and the model matrix, camera, scissor
 * and tint in force when it was queued. The renderer binds it (once for a run of instructions
 * sharing a bindObject), renders it and unbinds it.
 */
public abstract class MaterialConfiguration {

	static final float[] transformVectors = new float[12];

	public Material material = null;
	public final Matrix4 modelMatrix = new Matrix4();
	public Camera camera = null;
	public Rectangle scissor = null;
	/** Tint, set by a ColorAttribute. */
	public final Color color = new Color(Color.WHITE);
	/** Instructions with the same bindObject share one bind. */
	public Object bindObject = null;

	public abstract void bind(ShaderProgram shader);

	public abstract void unbind(ShaderProgram shader);

	public abstract void render(ShaderProgram shader);

	/**
	 * Sets the uniforms of this instruction that the shader has: u_projTrans (the camera),
	 * u_worldTrans (the model matrix), or u_instanceModelVectors slot 0, and u_color.
	 */
	public void apply(ShaderProgram shader) {
		shader.setUniformMatrix("u_projTrans", camera.combined);
		int loc = shader.fetchUniformLocation("u_instanceModelVectors", false);
		if (loc != -1) {
			setTransformVectors(transformVectors, 0, modelMatrix);
			shader.setUniform4fv(loc, transformVectors, 0, 12);
		}
		loc = shader.fetchUniformLocation("u_worldTrans", false);
		if (loc != -1)
			shader.setUniformMatrix(loc, modelMatrix);
		loc = shader.fetchUniformLocation("u_color", false);
		if (loc != -1)
			shader.setUniformf(loc, color);
	}

	public void clear() {
		material = null;
		camera = null;
		scissor = null;
		color.set(Color.WHITE);
	}

	/** Writes the first three rows of the matrix as three vec4 at slot index (12 floats a slot). */
	public static void setTransformVectors(float[] vectors, int index, Matrix4 m) {
		float[] v = m.val;
		int o = index * 12;
		vectors[o] = v[Matrix4.M00];
		vectors[o + 1] = v[Matrix4.M01];
		vectors[o + 2] = v[Matrix4.M02];
		vectors[o + 3] = v[Matrix4.M03];
		vectors[o + 4] = v[Matrix4.M10];
		vectors[o + 5] = v[Matrix4.M11];
		vectors[o + 6] = v[Matrix4.M12];
		vectors[o + 7] = v[Matrix4.M13];
		vectors[o + 8] = v[Matrix4.M20];
		vectors[o + 9] = v[Matrix4.M21];
		vectors[o + 10] = v[Matrix4.M22];
		vectors[o + 11] = v[Matrix4.M23];
	}
}
