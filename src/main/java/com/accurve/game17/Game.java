/*
 * Boots the engine and the grid game, then passes every later application callback straight to
 * Sys.system. create builds Sys first, because that sets Sys.system, the sprite batch and input
 * handling. It then installs the texture compressors and the renderer. Last, it builds the grid
 * with its three UIs, starts it as the universe and attaches the front UI.
 */
package com.accurve.game17;

import com.accurve.game17.desktop.PVRTool;
import com.badlogic.gdx.ApplicationListener;

import game17.graphics.GameRenderer;
import game17.grid.EndgameUI;
import game17.grid.FrontUI;
import game17.grid.Globals;
import game17.grid.Grid;
import game17.grid.IngameUI;
import sengine.Sys;
import sengine.graphics2d.TextureJET;
import sengine.graphics2d.compressors.ETC1RGB;
import sengine.graphics2d.compressors.Mosaic;
import sengine.graphics2d.compressors.PVRRGB;

/** The application: creates the engine and the game, and hands it every frame and event. */
public class Game implements ApplicationListener {

	public static Game game;

	public final Platform platform;

	public Game(Platform platform) {
		game = this;
		this.platform = platform;
	}

	@Override
	public void create() {
		new Sys();
		// PVR compression writes its input image and reads its output from these two paths under
		// the system temp directory.
		String pvrInput = System.getProperty("java.io.tmpdir") + "/pvr-in.png";
		String pvrOutput = System.getProperty("java.io.tmpdir") + "/pvr-out.pvr";
		TextureJET.compressors = new TextureJET.TextureCompressor[] {
				new PVRRGB(PVRTool.command(pvrInput, pvrOutput), pvrInput, pvrOutput, "", false),
				new ETC1RGB(false),
				new Mosaic(6, 8) };
		new GameRenderer();

		Grid grid = new Grid();
		Globals.grid = grid;
		grid.frontUI = new FrontUI();
		grid.ingameUI = new IngameUI();
		grid.endgameUI = new EndgameUI();
		// The front UI is attached only after the start, so the grid is already live and recreates
		// it at once.
		Sys.system.start(grid);
		grid.frontUI.attach(grid);
	}

	@Override
	public void render() {
		Sys.system.render();
	}

	@Override
	public void resize(int width, int height) {
		Sys.system.resize(width, height);
	}

	@Override
	public void pause() {
		Sys.system.pause();
	}

	@Override
	public void resume() {
		Sys.system.resume();
	}

	@Override
	public void dispose() {
		Sys.system.dispose();
	}
}
