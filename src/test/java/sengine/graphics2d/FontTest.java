package sengine.graphics2d;

import static org.junit.Assert.*;

import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont.TextBounds;

import org.junit.Test;

import game17.TestGame;

public class FontTest {

	/** getTextBounds fits text into width 1 and the length; wrap breaks a sentence into lines with height/width within the length. */
	@Test
	public void measuresAndWrapsText() throws Exception {
		TestGame.run(() -> {
			Font font = new Font("mainui/forgotbi.ttf");
			TextBounds wide = font.getTextBounds("PLAY AGAIN", 0.5f);
			assertEquals(1, wide.width, 1e-4);
			assertTrue(wide.height < 0.5f);
			TextBounds tall = font.getTextBounds("A\nB\nC", 0.5f);
			assertEquals(0.5f, tall.height, 1e-4);
			assertTrue(tall.width < 1);
			String sentence = "the quick brown fox jumps over the lazy dog and back again";
			String wrapped = font.wrap(sentence, 0.5f);
			assertEquals(sentence, wrapped.replace('\n', ' '));
			assertTrue(wrapped, wrapped.split("\n").length > 2);
			TextBounds bounds = font.getTextBounds(wrapped, 0.5f);
			assertTrue(bounds.height / bounds.width <= 0.5f);
			return null;
		});
	}

	/** A font of its own size and filters: an empty text positions and draws before any glyph is made, and a copy keeps its size and filters. */
	@Test
	public void ownFontDrawsEmptyTextAndCopiesWhole() throws Exception {
		TestGame.run(() -> {
			Font font = new Font("mainui/forgotbi.ttf", TextureFilter.Nearest, TextureFilter.Nearest, 20, Material.load("default.SpriteBatchMaterial"));
			font.render("", Font.Alignment.CENTER, 0.5f);
			Renderer.renderer.render();
			Font copy = font.instantiate();
			assertSame(font.font, copy.font);
			return null;
		});
	}
}
