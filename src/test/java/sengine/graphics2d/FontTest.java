package sengine.graphics2d;

import static org.junit.Assert.*;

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
}
