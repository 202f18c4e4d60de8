/*
 * Drives an entity tree by hand through a bare Universe, checking fixed-step processing, render
 * nesting, time scaling, the recreate and release lifecycle, and input order. Each E appends its
 * name plus a code letter to a shared list, so the list records the order of the engine's calls.
 */
package sengine;

import static org.junit.Assert.*;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.scenes.scene2d.InputEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EntityTest {

	static class U extends Universe {
		U(float interval) {
			super(interval);
		}

		protected float resize(int w, int h) {
			return 1;
		}

		protected void pause() {}

		protected void resume() {}

		protected void stopped() {}

		public Camera getCamera() {
			return null;
		}
	}

	/**
	 * The code letters are + for recreate, - for release, r for render, f for renderFinish and i
	 * for input. input returns handles, which decides whether dispatch stops at this entity.
	 */
	static class E extends Entity<Universe> {
		final String name;
		final List<String> log;
		int steps;
		float interpolation, lastStep;
		boolean handles;

		E(String name, List<String> log, Entity<?> parent) {
			this.name = name;
			this.log = log;
			attach(parent);
		}

		protected void recreate(Universe v) {
			log.add(name + "+");
		}

		protected void release(Universe v) {
			log.add(name + "-");
		}

		protected void process(Universe v, float t) {
			steps++;
			lastStep = t;
		}

		protected void render(Universe v, float i, float t) {
			interpolation = i;
			log.add(name + "r");
		}

		protected void renderFinish(Universe v, float i, float t) {
			log.add(name + "f");
		}

		protected boolean input(Universe v, InputEvent.Type type, int key, char c, int s, int p, float x, float y, int b) {
			log.add(name + "i");
			return handles;
		}
	}

	/**
	 * Starting the universe first means the entity is recreated on attach. Without processEnabled,
	 * process is not run, as b's zero steps in the render test show.
	 */
	static E running(float interval, List<String> log) {
		U u = new U(interval);
		u.start(1, 1);
		E e = new E("a", log, u);
		e.processEnabled = true;
		return e;
	}

	/** process runs at fixed steps of the entity's time, whatever the frame rate. */
	@Test
	public void processRunsAtFixedSteps() {
		// Each entity covers one second at a 0.01 s step. To match fine's 100 steps, coarse must
		// run 25 steps in each 0.25 s frame.
		E fine = running(0.01f, new ArrayList<String>()), coarse = running(0.01f, new ArrayList<String>());
		for (int i = 0; i < 100; i++)
			((Universe) fine.parent).update(0.01f);
		for (int i = 0; i < 4; i++)
			((Universe) coarse.parent).update(0.25f);
		assertEquals(100, coarse.steps);
		assertEquals(coarse.steps, fine.steps);
	}

	/** render gets the fraction past the last step; children render inside their parent's render and renderFinish. */
	@Test
	public void renderInterpolatesAndNestsChildren() {
		List<String> log = new ArrayList<String>();
		E a = running(0.25f, log);
		E b = new E("b", log, a);
		log.clear();
		((Universe) a.parent).update(0.625f);
		// 0.625 s at a 0.25 s step runs two steps, the second at 0.5. The 0.125 s left over is
		// half a step, hence interpolation 0.5.
		assertEquals(2, a.steps);
		assertEquals(0.5f, a.lastStep, 0);
		assertEquals(0.5f, a.interpolation, 1e-4f);
		assertEquals(0, b.steps);
		// Children render between the parent's render and renderFinish.
		assertEquals(Arrays.asList("ar", "br", "bf", "af"), log);
	}

	/** timeMultiplier scales the time of an entity and its children; 0 freezes them. */
	@Test
	public void timeMultiplierScalesSubtree() {
		List<String> log = new ArrayList<String>();
		E a = running(0.125f, log);
		E b = new E("b", log, a);
		b.processEnabled = true;
		Universe u = (Universe) a.parent;
		a.timeMultiplier = 2;
		u.update(0.25f);
		// Multiplier 2 gives the child b 0.5 s from a 0.25 s frame, which is 4 steps of 0.125 s.
		// At multiplier 0, b's time stands still.
		assertEquals(0.5f, b.getRenderTime(), 0);
		assertEquals(4, b.steps);
		a.timeMultiplier = 0;
		u.update(0.25f);
		assertEquals(0.5f, b.getRenderTime(), 0);
		assertEquals(4, b.steps);
	}

	/** recreate on attach to the running tree, release on detach, nothing while the tree is not running. */
	@Test
	public void recreateAndReleaseFollowRunningTree() {
		List<String> log = new ArrayList<String>();
		U u = new U(0.1f);
		E a = new E("a", log, u), b = new E("b", log, a);
		assertTrue(log.isEmpty());
		assertFalse(b.isEffectivelyAttached());
		u.start(1, 1);
		E c = new E("c", log, b);
		// Nothing is recreated before start. start recreates a and b, and c is recreated as soon
		// as it joins the running tree.
		assertEquals(Arrays.asList("a+", "b+", "c+"), log);
		assertTrue(c.isEffectivelyAttached());
		log.clear();
		a.detach();
		assertEquals(Arrays.asList("a-", "b-", "c-"), log);
		assertFalse(c.isEffectivelyAttached());
		// b's branch is detached, so swapping c for d logs nothing until a rejoins, which
		// recreates a, b and d.
		c.detach();
		new E("d", log, b);
		assertEquals(3, log.size());
		a.attach(u);
		assertEquals(Arrays.asList("a-", "b-", "c-", "a+", "b+", "d+"), log);
		u.stop();
		assertFalse(a.isEffectivelyAttached());
		// stop releases the tree; d- is the third entry after the six already logged.
		assertEquals("d-", log.get(8));
	}

	/** Input reaches only enabled entities, children first, the last attached first, and stops once handled. */
	@Test
	public void inputReachesEnabledTopmostFirst() {
		List<String> log = new ArrayList<String>();
		U u = new U(0.1f);
		E p = new E("p", log, u), c1 = new E("c1", log, p), c2 = new E("c2", log, p), off = new E("off", log, p);
		// d's input is enabled but its parent off's is not, so the event never reaches d.
		new E("d", log, off).inputEnabled = true;
		p.inputEnabled = c1.inputEnabled = c2.inputEnabled = true;
		assertFalse(u.dispatchInput(u, InputEvent.Type.touchDown, 0, (char) 0, 0, 0, 0, 0, 0));
		// The last attached child is asked first and the parent after its children. No handler
		// returned true, so dispatch returns false.
		assertEquals(Arrays.asList("c2i", "c1i", "pi"), log);
		log.clear();
		c1.handles = true;
		// Once c1 handles the event, p is never asked.
		assertTrue(u.dispatchInput(u, InputEvent.Type.touchDown, 0, (char) 0, 0, 0, 0, 0, 0));
		assertEquals(Arrays.asList("c2i", "c1i"), log);
	}
}
