package sengine.graphics2d;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import org.junit.Test;

import game17.TestGame;

public class ShaderTest {

	/** Shader.load compiles the VERTEX and FRAGMENT parts of one file into a program, for every shader the game loads. */
	@Test
	public void gameShadersCompile() throws Exception {
		TestGame.run(() -> {
			for (String name : new String[] { "Shaded", "SimpleMaterial", "SpriteBatch", "TrailMaterial", "TouchTrailMaterial" }) {
				ShaderProgram program = Shader.load("shaders/" + name + ".glsl").bind();
				assertTrue(name, program.isCompiled());
				assertTrue(name, program.hasAttribute("a_position") && program.hasUniform("u_color"));
			}
			return null;
		});
	}

	/** A shader that does not compile is refused with the compiler's log. */
	@Test
	public void brokenShaderThrows() throws Exception {
		String error = TestGame.run(() -> {
			Gdx.files.external("game17/test/Broken.glsl").writeString("void main() { nothing; }", false);
			try {
				Shader.load("test/Broken.glsl").bind();
				return null;
			} catch (RuntimeException e) {
				return e.getMessage();
			}
		});
		assertTrue(error, error.startsWith("Failed to compile shader test/Broken.glsl: ") && error.contains("nothing"));
	}
}
