/*
 * Pairs the render state passed to Material with one shader; binding the material binds that
 * shader and hands its program back, so the caller sets uniforms on it.
 */
package sengine.materials;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import sengine.graphics2d.Material;
import sengine.graphics2d.Shader;

/** Draws vertex-coloured meshes with its shader and no texture. */
public class ColoredMaterial extends Material {

	public final Shader shader;

	public ColoredMaterial(int target, int depthFunc, boolean depthMask, int faceCullingMode, int srcBlendFunc, int destBlendFunc, Shader shader) {
		super(target, depthFunc, depthMask, faceCullingMode, srcBlendFunc, destBlendFunc);
		this.shader = shader;
	}

	@Override
	public ShaderProgram bind() {
		return shader.bind();
	}
}
