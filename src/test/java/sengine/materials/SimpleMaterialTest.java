package sengine.materials;

import static org.junit.Assert.*;

import org.junit.Test;

import game17.TestGame;
import sengine.graphics2d.Material;

public class SimpleMaterialTest {

	/** The garbage collector frees the texture of a SimpleMaterial unused for tGarbageTime, and the next bind loads it again. */
	@Test
	public void unusedTextureIsFreedAndReloaded() throws Exception {
		TestGame.run(() -> {
			SimpleMaterial material = Material.load("mainui/tutorial-defend.png.SimpleMaterial");
			material.bind();
			assertFalse(material.performGC(false));
			assertNotNull(material.texture);
			material.tLastUsed -= material.tGarbageTime + 1;
			assertTrue(material.performGC(false));
			assertNull(material.texture);
			assertNull(material.loader);
			material.bind();
			assertEquals(material.length, (float) material.texture.getHeight() / material.texture.getWidth(), 0);
			return null;
		});
	}
}
