/*
 * Checks the shared renderer inside the running game: the order in which queued instructions are
 * drawn across its targets, and that each instruction keeps the drawing state of the moment it was
 * queued, read back as pixels.
 */
package game17.graphics;

import static org.junit.Assert.*;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Rectangle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import game17.GLProbe;
import game17.TestGame;
import sengine.graphics2d.Material;
import sengine.graphics2d.MaterialConfiguration;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Renderer;
import sengine.graphics2d.Shader;
import sengine.graphics2d.Sprite;
import sengine.materials.ColorAttribute;

public class GameRendererTest {

	/** render() draws target 0, ground shadows (3) and 1 each grouped by material, then 2 in the order added, and clears them. */
	@Test
	public void drawsTargetsInOrder() throws Exception {
		List<String> drawn = new ArrayList<String>();
		TestGame.run(() -> {
			Material[] m = new Material[7];
			// Material i gets target i of this table; with the letters "abscduv" that puts a and b
			// on 0, s on 3, c and d on 1, u and v on 2.
			for (int i = 0; i < 7; i++)
				m[i] = new Material(new int[] { 0, 0, 3, 1, 1, 2, 2 }[i], GL20.GL_LEQUAL, false, 0, GL20.GL_ONE, GL20.GL_ZERO) {
					public ShaderProgram bind() {
						return Shader.load("shaders/SimpleMaterial.glsl").bind();
					}
				};
			// a b: target 0, s: 3, c d: 1, u v: 2
			for (String name : "u1 a1 c1 b1 s1 d1 a2 v1 c2 u2".split(" ")) {
				MaterialConfiguration config = new MaterialConfiguration() {
					public void bind(ShaderProgram shader) {
					}

					public void unbind(ShaderProgram shader) {
					}

					public void render(ShaderProgram shader) {
						drawn.add(name);
					}
				};
				config.material = m["abscduv".indexOf(name.charAt(0))];
				Renderer.renderer.addInstruction(config);
			}
			Renderer.renderer.render();
			for (int t = 0; t < 4; t++)
				assertEquals(0, Renderer.renderer.targets[t].size);
			return null;
		});
		// u1 is queued first but drawn late: target 0 comes first, with a1 and a2 together before
		// b1.
		assertEquals("[a1, a2, b1, s1, c1, c2, d1, u1, v1, u2]", drawn.toString());
	}

	/** An instruction keeps the model matrix, camera, scissor and ColorAttribute tint in force when it was added. */
	@Test
	public void instructionsKeepStateWhenAdded() throws Exception {
		int[] seen = TestGame.run(() -> {
			GLProbe.ortho();
			Matrices.push();
			Sprite tinted = Sprite.load("mainui/play-button.png"), plain = tinted.instantiate();
			ColorAttribute tint = tinted.getAttribute(ColorAttribute.class);
			tint.current.set(Color.MAGENTA);
			// Pixel 180 is world x -5 and pixel 300 is world x -3, both near this quad's centre at
			// -4, but only 180 lies inside the scissor's 0 to 240.
			Matrices.model.idt().translate(-4, 0, 0).scale(4, 4, 1);
			Matrices.currentScissor = new Rectangle(0, 0, 240, 540);
			tinted.render();
			Matrices.currentScissor = null;
			Matrices.model.idt().translate(4, 0, 0).scale(4, 4, 1);
			plain.render();
			Renderer.renderer.render();
			Matrices.pop();
			return new int[] { GLProbe.pixel(180, 270), GLProbe.pixel(300, 270), GLProbe.pixel(720, 270), tint.current.toIntBits() };
		});
		// The tint reads white at the end while the left pixel still shows it, so the tint was
		// taken when the sprite was queued.
		assertArrayEquals(new int[] { 0x300050, 0, 0x30B050, Color.WHITE.toIntBits() }, seen);
	}
}
