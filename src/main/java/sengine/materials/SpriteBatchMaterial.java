package sengine.materials;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import sengine.Sys;
import sengine.graphics2d.Material;
import sengine.graphics2d.Shader;

/**
 * Draws through Sys.sb (text): bind begins the batch, unbind ends it. Drawn in order with the
 * interface (target 2).
 */
public class SpriteBatchMaterial extends Material {
	static final String ID = "SpriteBatchMaterial";

	/** The shader Sys.sb is made with. */
	public static final Shader shader = Shader.load("shaders/SpriteBatch.glsl");

	public SpriteBatchMaterial() {
		super(2, GL20.GL_ALWAYS, false, 0, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public ShaderProgram bind() {
		Sys.sb.begin();
		return shader.bind();
	}

	@Override
	public void unbind() {
		Sys.sb.end();
	}

	public static class Type extends Material.Type {
		public Type() {
			super(ID);
		}

		@Override
		protected Material create(String name, String defaultsName) {
			return new SpriteBatchMaterial();
		}
	}
}
