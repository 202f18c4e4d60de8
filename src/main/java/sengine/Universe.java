package sengine;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.scenes.scene2d.InputEvent;

/**
 * Root of an entity tree. Sys runs it: resize, then every frame one pass over the tree, and the
 * application's pause, resume and stop. Input reaches its entities in the camera's world units,
 * measured from the camera's position.
 */
public abstract class Universe extends Entity<Universe> {

	public final float fixedProcessInterval;
	/** What resize returned: the view's height when its width is 1. */
	float viewLength = 1;

	public Universe(float fixedProcessInterval) {
		this.fixedProcessInterval = fixedProcessInterval;
		inputEnabled = true;
	}

	/** Returns the length of the view: its height when its width is 1. */
	protected abstract float resize(int width, int height);

	protected abstract void pause();

	protected abstract void resume();

	protected abstract void stopped();

	public abstract Camera getCamera();

	void start(int width, int height) {
		viewLength = resize(width, height);
		recreateTree(this);
	}

	void stop() {
		stopped();
		releaseTree(this);
	}

	void update(float delta) {
		update(this, delta);
	}

	/** Screen coordinates (pixels, y down) become world units from the camera's position. */
	boolean input(InputEvent.Type inputType, int key, char character, int scrolledAmount, int pointer, int screenX, int screenY, int button) {
		Camera camera = getCamera();
		float x = ((float) screenX / Sys.system.getWidth() - 0.5f) * camera.viewportWidth;
		float y = (0.5f - (float) screenY / Sys.system.getHeight()) * viewLength * camera.viewportWidth;
		return dispatchInput(this, inputType, key, character, scrolledAmount, pointer, x, y, button);
	}
}
