/*
 * Holds the one running universe and serves as the libGDX input processor, so every frame, size
 * change, pause and event reaches that universe through it. The constructor must run before start,
 * because it sets the static system and sprite batch and takes over input. Each render clamps the
 * frame time, completes due loader tasks, runs a garbage round, updates the universe tree, and
 * then has the renderer draw what the update queued.
 */
package sengine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;

import sengine.graphics2d.Renderer;
import sengine.materials.SpriteBatchMaterial;

/**
 * The engine's system: runs one universe with the application's frames, sizes, pauses and input,
 * completes loading tasks, collects garbage, and has the renderer draw what the frame queued.
 */
public class Sys implements InputProcessor {
	static final String TAG = "Sys";

	public static Sys system;
	/** The SpriteBatch that Font draws with. */
	public static SpriteBatch sb;
	/** Frames longer than this are cut short, so a stall does not burst the fixed steps. */
	public static float maxFrameTime = 0.25f;

	/**
	 * Set when the class loads; getTime counts seconds from here, and GarbageCollector compares
	 * that against tInterval.
	 */
	static final long tStarted = System.nanoTime();

	Universe universe = null;

	public Sys() {
		system = this;
		sb = new SpriteBatch(1000, SpriteBatchMaterial.shader.bind());
		Gdx.input.setInputProcessor(this);
	}

	public static float getTime() {
		// For example, 1.5e9 nanoseconds after class load this returns 1.5.
		return (System.nanoTime() - tStarted) / 1e9f;
	}

	public static void debug(String tag, String msg) {
		if (Gdx.app != null)
			Gdx.app.debug(tag, msg);
	}

	public static void error(String tag, String msg) {
		if (Gdx.app != null)
			Gdx.app.error(tag, msg);
		else
			System.err.println(tag + ": " + msg);
	}

	public static void error(String tag, String msg, Throwable e) {
		if (Gdx.app != null)
			Gdx.app.error(tag, msg, e);
		else {
			System.err.println(tag + ": " + msg);
			e.printStackTrace();
		}
	}

	public int getWidth() {
		return Gdx.graphics.getWidth();
	}

	public int getHeight() {
		return Gdx.graphics.getHeight();
	}

	/** Stops the running universe, if any, and starts this one at the current screen size. */
	public void start(Universe universe) {
		if (this.universe != null)
			this.universe.stop();
		this.universe = universe;
		universe.start(getWidth(), getHeight());
	}

	public void render() {
		float delta = Gdx.graphics.getDeltaTime();
		// A 2-second stall becomes 0.25, which for a universe stepping every 0.04 s is 6 process
		// steps instead of 50.
		if (delta > maxFrameTime)
			delta = maxFrameTime;
		// Tasks complete before the update, so their results are ready for this frame's process
		// and render.
		Processor.completeTasks();
		GarbageCollector.update();
		if (universe != null)
			universe.update(delta);
		// This runs even with no universe, so anything queued elsewhere is still drawn.
		Renderer.renderer.render();
	}

	public void resize(int width, int height) {
		if (universe != null)
			universe.viewLength = universe.resize(width, height);
	}

	public void pause() {
		if (universe != null)
			universe.pause();
	}

	public void resume() {
		if (universe != null)
			universe.resume();
		// Caches are told even when no universe is running.
		NamedCache.recreateAll();
	}

	public void dispose() {
		if (universe != null)
			universe.stop();
		// Cleared after stop so that later frames and input reach nothing; every collectible is
		// then freed by force before the caches are released.
		universe = null;
		GarbageCollector.collectAll();
		NamedCache.releaseAll();
	}

	boolean input(InputEvent.Type type, int key, char character, int scrolled, int pointer, int x, int y, int button) {
		// With no universe the event is reported as unhandled.
		return universe != null && universe.input(type, key, character, scrolled, pointer, x, y, button);
	}

	@Override
	public boolean keyDown(int keycode) {
		// Values an event does not carry are passed as zero.
		return input(InputEvent.Type.keyDown, keycode, (char) 0, 0, 0, 0, 0, 0);
	}

	@Override
	public boolean keyUp(int keycode) {
		return input(InputEvent.Type.keyUp, keycode, (char) 0, 0, 0, 0, 0, 0);
	}

	@Override
	public boolean keyTyped(char character) {
		return input(InputEvent.Type.keyTyped, 0, character, 0, 0, 0, 0, 0);
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return input(InputEvent.Type.touchDown, 0, (char) 0, 0, pointer, screenX, screenY, button);
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return input(InputEvent.Type.touchUp, 0, (char) 0, 0, pointer, screenX, screenY, button);
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return input(InputEvent.Type.touchDragged, 0, (char) 0, 0, pointer, screenX, screenY, 0);
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return input(InputEvent.Type.mouseMoved, 0, (char) 0, 0, 0, screenX, screenY, 0);
	}

	@Override
	public boolean scrolled(int amount) {
		return input(InputEvent.Type.scrolled, 0, (char) 0, amount, 0, 0, 0, 0);
	}
}
