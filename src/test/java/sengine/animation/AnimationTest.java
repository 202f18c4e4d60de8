/*
 * Plays animations on a Probe sprite that records the transforms applied to it, and checks the
 * values reached at chosen times. The values checked are fade alpha, move offsets, scale and
 * rotation, and how compound and sequence animations combine their parts.
 */
package sengine.animation;

import static org.junit.Assert.*;

import org.junit.Test;

import sengine.calc.CompoundGraph;
import sengine.calc.ConstantGraph;
import sengine.calc.Graph;
import sengine.calc.LinearGraph;
import sengine.calc.QuadraticGraph;
import sengine.graphics2d.Sprite;
import sengine.materials.ColorAttribute;

public class AnimationTest {

	/** Transforms add up as a UIElement's do. */
	static class Probe extends Sprite {
		float x, y, scale, angle;
		final ColorAttribute color = getAttribute(ColorAttribute.class);

		Probe() {
			super(1, null);
		}

		/**
		 * Resets the recorded transform first, so each call shows only what this update applied.
		 * The result is whether the instance is still running.
		 */
		boolean play(Animation.Instance anim, float delta) {
			x = y = angle = 0;
			scale = 1;
			return anim.updateAndApply(this, delta);
		}

		public void rotate(float theta) {
			angle += theta;
		}

		public void scale(float px, float py) {
			// Only the x factor is kept.
			scale *= px;
		}

		public void translate(float px, float py) {
			x += px;
			y += py;
		}
	}

	/** An instance plays once after reset(), ending on the end state; stop() ends it; loop() repeats. */
	@Test
	public void instancePlaysOnceAfterReset() {
		Animation fade = new FadeAnim(1, new LinearGraph(0, 1, 1));
		Probe probe = new Probe();
		probe.color.base.a = 0.5f;
		Animation.Instance once = fade.start();
		// A fresh instance from start() is inactive until reset.
		assertFalse(probe.play(once, 0.5f));
		assertEquals(1, probe.color.current.a, 0);
		once.reset();
		assertTrue(probe.play(once, 0.5f) && once.isActive());
		// Half of the 0..1 graph times base alpha 0.5 gives 0.25. At 1.1 s the graph has ended at
		// 1, giving 0.5 and false.
		assertEquals(0.25f, probe.color.current.a, 1e-6f);
		assertFalse(probe.play(once, 0.6f) || once.isActive());
		assertEquals(0.5f, probe.color.current.a, 1e-6f);
		once.reset();
		once.stop();
		assertFalse(probe.play(once, 0.1f) || once.isActive());
		Animation.Loop loop = fade.loop();
		loop.reset();
		assertTrue(loop.updateAndApply(probe, 0.75f));
		assertEquals(0.375f, probe.color.current.a, 1e-6f);
		// The loop wraps: 0.75 + 0.5 = 1.25 s replays from 0.25, giving 0.125.
		assertTrue(loop.updateAndApply(probe, 0.5f));
		assertEquals(0.125f, probe.color.current.a, 1e-6f);
	}

	/** MoveAnim, ScaleAnim and RotateAnim transform an Animatable2D by their graphs. */
	@Test
	public void transformsFollowGraphs() {
		Probe probe = new Probe();
		Animation.Instance slide = new MoveAnim(1, new ConstantGraph(0, 1), new QuadraticGraph(-0.2f, 0, 1, 0, true)).start();
		slide.reset();
		probe.play(slide, 0);
		assertEquals(-0.2f, probe.y, 1e-6f);
		assertTrue(probe.play(slide, 0.5f));
		// The decelerating quadratic from -0.2 to 0 is three quarters done at the halfway point:
		// -0.2 + 0.15 = -0.05.
		assertEquals(-0.05f, probe.y, 1e-6f);
		Graph pop = new CompoundGraph(new Graph[] { new LinearGraph(0, 1.6f, 0.5f), new LinearGraph(1.6f, 1, 0.5f) }, false);
		Animation.Instance serve = new ScaleAnim(0.7f, pop).start();
		serve.reset();
		// The length-1 graph is stretched over 0.7 s, so 0.35 s samples its peak of 1.6. By 0.7 s
		// it ends at 1 and the instance stops.
		probe.play(serve, 0.35f);
		assertEquals(1.6f, probe.scale, 1e-5f);
		assertFalse(probe.play(serve, 0.35f));
		assertEquals(1, probe.scale, 1e-5f);
		Animation.Instance wobble = new RotateAnim(0.4f, new LinearGraph(0, 20, 1)).start();
		wobble.reset();
		probe.play(wobble, 0.1f);
		// 0.1 of 0.4 s is a quarter of the 0..20 graph, giving 5.
		assertEquals(5, probe.angle, 1e-5f);
	}

	/** CompoundAnim plays parts together at their speeds, SequenceAnim one after another (the "+1"). */
	@Test
	public void compoundAndSequence() {
		Animation gained = new SequenceAnim(
				new CompoundAnim(0.4f, new Animation[] { new FadeAnim(1, new LinearGraph(0, 1, 1)), new MoveAnim(1, new ConstantGraph(0, 1), new LinearGraph(-1.2f, 0, 1)) }, new float[] { 1, 1 }),
				new MoveAnim(1, new ConstantGraph(0, 1), new LinearGraph(0, 0.4f, 1)),
				new CompoundAnim(0.4f, new Animation[] { new FadeAnim(1, new LinearGraph(1, 0, 1)), new MoveAnim(1, new ConstantGraph(0, 1), new LinearGraph(0.4f, 1.6f, 1)) }, new float[] { 1, 1 }));
		Probe probe = new Probe();
		Animation.Instance plus = gained.start();
		plus.reset();
		// Each row is delta, alpha and y, with the stages ending at 0.4, 1.4 and 1.8 s. So 0.2 s
		// is halfway up from -1.2, 0.9 s is halfway through the middle move, and 1.6 s is halfway
		// through the fade-out and the rise from 0.4 to 1.6. Alpha is preset to 0.5, so the middle
		// stage, which has no fade, leaves it there.
		float[][] expected = { { 0.2f, 0.5f, -0.6f }, { 0.7f, 0.5f, 0.2f }, { 0.7f, 0.5f, 1 }, { 0.2f, 0, 1.6f } };
		for (float[] e : expected) {
			probe.color.current.a = 0.5f;
			// Only the last step, reaching 1.8 s, finishes the sequence.
			assertEquals(e != expected[3], probe.play(plus, e[0]));
			assertEquals(e[1], probe.color.current.a, 1e-5f);
			assertEquals(e[2], probe.y, 1e-5f);
		}
		Animation.Instance both = new CompoundAnim(1, new Animation[] { new ScaleAnim(1, new LinearGraph(1, 2, 1)), new MoveAnim(1, new LinearGraph(0, 1, 1), new ConstantGraph(0, 1)) }, new float[] { 1, 2 }).start();
		both.reset();
		probe.play(both, 0.5f);
		assertEquals(1.5f, probe.scale, 1e-6f);
		// At speed 2 the move is done at 0.5 s while the scale is halfway; later updates hold the
		// move at its end.
		assertEquals(1, probe.x, 1e-6f);
		probe.play(both, 0.25f);
		assertEquals(1, probe.x, 1e-6f);
	}
}
