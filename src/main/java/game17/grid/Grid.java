/*
 * Holds the universe's game state: player login details, the saved level and tutorial flag, the
 * camera, the current GridMap and the three menus. resetMap swaps in a new map, decides whether to
 * force the tutorial, and attaches the in-game UI for real games. The level and tutorial flag
 * reach disk through commitSaveState and come back through reloadSaveState, which the constructor
 * calls. Platform login results reach the menus through setPlayer, which posts its changes to the
 * libGDX app thread.
 */
package game17.grid;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.OrthographicCamera;

import java.util.HashMap;

import sengine.File.FileSystem;
import sengine.Sys;
import sengine.Universe;
import sengine.graphics2d.Matrices;

public class Grid extends Universe {

	static final String TAG = "Grid";

	// data keys
	public static final String SS_LEVEL = "SS_LEVEL";
	/**
	 * Keys under which commitSaveState stores level and isTutorialShown.
	 */
	public static final String SS_TUTORIAL_SHOWN = "SS_TUTORIAL_SHOWN";

	// player data
	public String playerName = "Guest";
	public int playerScore = 0;
	/**
	 * Changed only by setPlayer; FrontUI.updateLoginStatus reads it.
	 */
	public boolean playerLoggedIn = false;

	// PLAYER LEVEL
	public int level = 0;
	/**
	 * Persisted; set when the tutorial button is used or when the tutorial is forced on a first
	 * real game.
	 */
	public boolean isTutorialShown = false;

	// play field
	public OrthographicCamera camera;
	public float length;
	public GridMap map;

	// menus
	public FrontUI frontUI;
	public IngameUI ingameUI;
	public EndgameUI endgameUI;

	// data persistance
	public HashMap<String, Object> savedData;
	/**
	 * Local storage file read by reloadSaveState and written by commitSaveState.
	 */
	public final FileHandle saveFile = Gdx.files.local("save.fs");

	public Grid() {
		super(Globals.TIMESTEP);
		// The save is loaded during construction, so level and the tutorial flag are ready before
		// any menu reads them.
		reloadSaveState();
	}

	/**
	 * Example: first Play press on a fresh save gives isDemo false, showTutorial false and
	 * isTutorialShown false, so the tutorial is forced and the flag is set and saved; later
	 * presses skip it, and demo maps never force it.
	 */
	public void resetMap(boolean isDemo, boolean showTutorial) {
		if (map != null)
			map.detach();

		// set tutorial state
		if (showTutorial) {
			// The tutorial-button path sets the flag in memory only; it reaches disk at the next
			// commitSaveState.
			isTutorialShown = true;
		} else
		// this is not a demo
		if (!isDemo)
		// the tutorial has not yet been shown
		if (!isTutorialShown) {
			// show the tutorial but this time
			showTutorial = true;
			isTutorialShown = true;
			// and save the state
			commitSaveState();
		}

		map = new GridMap(isDemo, showTutorial);
		// Demo maps play behind the front menu without the in-game UI. The in-game UI resets
		// itself when attached, so it goes first and the map's serve marker is kept; the map is
		// put under the menus.
		if (!isDemo)
			ingameUI.attach(this);
		map.attach(this, 0);
	}

	// serialization
	public Object getSavedData(String key) {
		// Returns null for a key that was never stored.
		return savedData.get(key);
	}

	public void setSavedData(String key, Object value) {
		savedData.put(key, value);
	}

	public void clearSaveState() {
		// Resets the in-memory data to an empty map and level 0; nothing is written until
		// commitSaveState.
		savedData = new HashMap<String, Object>();
		level = 0;
	}

	public void commitSaveState() {
		try {
			// Level and flag are copied into the map just before encoding, so entries added
			// through setSavedData are written with them.
			savedData.put(SS_LEVEL, level);
			savedData.put(SS_TUTORIAL_SHOWN, isTutorialShown);
			FileSystem.encode(saveFile, savedData);
		} catch (Throwable t) {
			// Write failures are logged and swallowed; the in-memory state stays as it was.
			Sys.error(TAG, "Failed to write save", t);
		}
	}

	public void reloadSaveState() {
		if (!saveFile.exists())
			clearSaveState();
		else
			try {
				FileSystem fileSystem = new FileSystem(saveFile, true);
				savedData = fileSystem.getAll();

				// A missing key yields null, and unboxing it throws; the catch below then falls
				// back to defaults.
				level = (Integer) savedData.get(SS_LEVEL);
				isTutorialShown = (Boolean) savedData.get(SS_TUTORIAL_SHOWN);
			} catch (Throwable t) {
				Sys.error(TAG, "Failed to read save", t);
				clearSaveState();
			}
	}

	@Override
	protected float resize(int width, int height) {
		Gdx.gl.glViewport(0, 0, width, height);

		length = Globals.LENGTH;

		// The camera is always 1 unit wide and 0.5625 tall whatever the window size; it is rebuilt
		// on each resize, and the map is told afterwards.
		camera = new OrthographicCamera(1, length);
		camera.update();

		if (map != null)
			map.resize(this, width, height);

		return length;
	}

	@Override
	protected void render(Universe universe,
			float interpolation, float renderTime) {
		// Installs this camera and an identity model matrix each frame for the drawing that
		// follows.
		Matrices.camera = this.camera;
		Matrices.model.idt();
	}

	@Override
	protected void pause() {
		// Going to the background mid-game runs the same handler as pressing the in-game pause
		// button.
		if (ingameUI.isAttached())
			ingameUI.pauseButton.activated(this);
	}

	@Override
	protected void resume() {
	}

	@Override
	protected void stopped() {
	}

	@Override
	public Camera getCamera() {
		return camera;
	}

	public void setPlayer(final String name, final int score) {
		// The changes are posted to the libGDX app thread, so callers on other threads never touch
		// the UI directly.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// A null name means logged out: the player becomes Guest with score 0, and the
				// score argument is ignored.
				if (name == null) {
					playerLoggedIn = false;
					playerName = "Guest";
					playerScore = 0;
				} else {
					playerLoggedIn = true;
					playerName = name;
					playerScore = score;
				}

				ingameUI.playerNameElm.setText(playerName);
				frontUI.smashNameText.setText("Welcome "+playerName + " !");
				frontUI.smashScoreText.setText(Integer.toString(playerScore));
				frontUI.updateLoginStatus(Grid.this);
			}
		});
	}
}
