package sengine.graphics2d;

import static org.junit.Assert.*;

import org.junit.Test;

import game17.GLProbe;
import game17.TestGame;
import game17.graphics.ShadedMaterial;
import sengine.materials.SimpleMaterial;

public class SpriteTest {

	/** Material.load creates a material once by the type after the last dot; Sprite.load adds SimpleMaterial to a bare name. */
	@Test
	public void materialsLoadByTypeOnce() throws Exception {
		TestGame.run(() -> {
			Material simple = Material.load("mainui/you-win.png.SimpleMaterial");
			assertSame(simple, Sprite.load("mainui/you-win.png").getMaterial());
			assertSame(simple, Sprite.load("mainui/you-win.png.SimpleMaterial").getMaterial());
			assertEquals("mainui/you-win.png", ((SimpleMaterial) simple).textureFilename);
			Material shaded = Material.load("mainui/you-win.png.ShadedMaterial");
			assertTrue(shaded instanceof ShadedMaterial);
			for (String name : new String[] { "mainui/you-win.png.Unknown", "noType" }) {
				try {
					Material.load(name);
					fail(name);
				} catch (IllegalArgumentException expected) {
				}
			}
			return null;
		});
	}

	/** Sprite.render draws a quad 1 wide and length high, centred on the model matrix. */
	@Test
	public void spriteDrawsQuadOfItsLength() throws Exception {
		int[] seen = TestGame.run(() -> {
			GLProbe.ortho();
			Matrices.push();
			Sprite sprite = Sprite.load("mainui/play-button.png");
			assertEquals(0.25f, sprite.length, 0);
			Matrices.model.idt().scale(8, 8, 1);
			sprite.render();
			Renderer.renderer.render();
			Matrices.pop();
			// 60 pixels a unit: the quad spans x 240..720 and y 210..330
			return new int[] { GLProbe.pixel(480, 270), GLProbe.pixel(250, 215), GLProbe.pixel(710, 325), GLProbe.pixel(480, 340), GLProbe.pixel(480, 200), GLProbe.pixel(230, 270) };
		});
		assertEquals(0x30B050, seen[0]);
		assertTrue(seen[1] != 0 && seen[2] != 0);
		assertArrayEquals(new int[] { 0, 0, 0 }, new int[] { seen[3], seen[4], seen[5] });
	}
}
