package sengine.ui;

import static org.junit.Assert.*;

import org.junit.Test;

import game17.TestGame;
import game17.grid.Grid;
import sengine.graphics2d.Sprite;

public class StaticSpriteTest {

	/** setVisuals on an element in the running game draws its own copy, so its changes leave the shared sprite alone. */
	@Test
	public void attachedElementCopiesNewVisuals() throws Exception {
		TestGame.run(() -> {
			Menu<Grid> menu = new Menu<Grid>();
			StaticSprite element = new StaticSprite(menu.viewport, new UIElement.Metrics(0, 0, 1, 0, 0, 0), Sprite.load("mainui/play-button.png"), null, null, null);
			element.attach();
			menu.attach(TestGame.grid());
			Sprite shared = Sprite.load("mainui/rank-button.png");
			element.setVisuals(shared);
			assertNotSame(shared, element.mat);
			menu.detach();
			return null;
		});
	}
}
