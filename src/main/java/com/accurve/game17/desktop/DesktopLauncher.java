/*
 * Starts the desktop build: a 960 by 540 window running Game, with a DesktopPlatform for the
 * outside services.
 */
package com.accurve.game17.desktop;

import com.accurve.game17.Game;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

/** Opens the game in a 16:9 window. */
public class DesktopLauncher {

	public static void main(String[] args) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "Game17";
		config.width = 960;
		config.height = 540;
		// Game's constructor sets Game.game before the application calls create.
		new LwjglApplication(new Game(new DesktopPlatform()), config);
	}
}
