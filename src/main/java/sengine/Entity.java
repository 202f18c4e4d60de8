package sengine;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.utils.SnapshotArray;

/**
 * A node of the universe's tree. Each entity keeps its own time: the parent's time scaled by
 * timeMultiplier. process runs at fixed steps of that time, render every frame with the fraction
 * between the last two steps, and children render between their parent's render and renderFinish.
 */
public class Entity<U extends Universe> {

	Entity<?> parent = null;
	final SnapshotArray<Entity<?>> children = new SnapshotArray<Entity<?>>(Entity.class);
	/** True from recreate (attach to the running tree) until release (detach from it). */
	boolean live = false;

	public boolean processEnabled = false;
	public boolean inputEnabled = false;
	/** Scales this entity's time and its children's: 0 freezes them. */
	public float timeMultiplier = 1;

	float renderTime = 0;
	float renderDeltaTime = 0;
	long processSteps = 0;

	public void attach(Entity<?> parent) {
		attach(parent, -1);
	}

	/**
	 * Attaching to the current parent again does nothing. An index of -1 appends, so the entity
	 * renders after its siblings.
	 */
	public void attach(Entity<?> parent, int index) {
		if (this.parent == parent)
			return;
		if (this.parent != null)
			detach();
		if (index < 0 || index > parent.children.size)
			parent.children.add(this);
		else
			parent.children.insert(index, this);
		this.parent = parent;
		Universe universe = getUniverse();
		if (universe != null && universe.live)
			recreateTree(universe);
	}

	public void detach() {
		if (parent == null)
			return;
		Universe universe = live ? getUniverse() : null;
		parent.children.removeValue(this, true);
		parent = null;
		if (universe != null)
			releaseTree(universe);
	}

	public boolean isAttached() {
		return parent != null;
	}

	/** True when this entity hangs, through its parents, from a running universe. */
	public boolean isEffectivelyAttached() {
		Universe universe = getUniverse();
		return universe != null && universe.live;
	}

	public float getRenderTime() {
		return renderTime;
	}

	public float getRenderDeltaTime() {
		return renderDeltaTime;
	}

	/** The universe at the root of this entity's tree, or null. */
	protected Universe getUniverse() {
		Entity<?> e = this;
		while (e.parent != null)
			e = e.parent;
		return e instanceof Universe ? (Universe) e : null;
	}

	@SuppressWarnings("unchecked")
	void recreateTree(Universe universe) {
		if (live)
			return;
		live = true;
		recreate((U) universe);
		Object[] items = children.begin();
		for (int c = 0, n = children.size; c < n; c++) {
			Entity<?> child = (Entity<?>) items[c];
			if (child.parent == this)
				child.recreateTree(universe);
		}
		children.end();
	}

	@SuppressWarnings("unchecked")
	void releaseTree(Universe universe) {
		if (!live)
			return;
		live = false;
		release((U) universe);
		Object[] items = children.begin();
		for (int c = 0, n = children.size; c < n; c++)
			((Entity<?>) items[c]).releaseTree(universe);
		children.end();
	}

	/** Advances this entity's time by the parent's delta, then processes, renders and recurses. */
	@SuppressWarnings("unchecked")
	void update(Universe universe, float parentDelta) {
		U u = (U) universe;
		float interval = universe.fixedProcessInterval;
		renderDeltaTime = parentDelta * timeMultiplier;
		renderTime += renderDeltaTime;
		// Steps are counted, not summed, and a step due within a rounding error is taken, so a
		// second is 25 steps of 0.04 whatever the frames.
		while (renderTime - (processSteps + 1) * interval >= -interval * 1e-3f) {
			processSteps++;
			if (processEnabled)
				process(u, processSteps * interval);
		}
		float interpolation = Math.max(0, (renderTime - processSteps * interval) / interval);
		render(u, interpolation, renderTime);
		Object[] items = children.begin();
		for (int c = 0, n = children.size; c < n; c++) {
			Entity<?> child = (Entity<?>) items[c];
			if (child.parent == this)
				child.update(universe, renderDeltaTime);
		}
		children.end();
		renderFinish(u, interpolation, renderTime);
	}

	/** Children get the event first, the last attached (drawn on top) before the others. */
	@SuppressWarnings("unchecked")
	boolean dispatchInput(Universe universe, InputEvent.Type inputType, int key, char character, int scrolledAmount, int pointer, float x, float y, int button) {
		if (!inputEnabled)
			return false;
		Object[] items = children.begin();
		try {
			for (int c = children.size - 1; c >= 0; c--) {
				Entity<?> child = (Entity<?>) items[c];
				if (child.parent == this && child.dispatchInput(universe, inputType, key, character, scrolledAmount, pointer, x, y, button))
					return true;
			}
		} finally {
			children.end();
		}
		return input((U) universe, inputType, key, character, scrolledAmount, pointer, x, y, button);
	}

	protected void recreate(U v) {
	}

	protected void release(U v) {
	}

	protected void process(U v, float renderTime) {
	}

	protected void render(U v, float interpolation, float renderTime) {
	}

	protected void renderFinish(U v, float interpolation, float renderTime) {
	}

	protected boolean input(U v, InputEvent.Type inputType, int key, char character, int scrolledAmount, int pointer, float x, float y, int button) {
		return false;
	}
}
