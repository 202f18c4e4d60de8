package sengine.animation;

import sengine.graphics2d.Animatable;

/**
 * Changes an Animatable over its length: apply sets the state at a progress from 0 to 1. start()
 * gives an instance that plays once, loop() one that repeats.
 */
public abstract class Animation {

	public final float length;

	public Animation(float length) {
		this.length = length;
	}

	public abstract void apply(float renderTime, float progress, Animatable a);

	public Instance start() {
		return new Instance();
	}

	public Loop loop() {
		return new Loop();
	}

	/** Plays once from reset(): each update applies the next state, and false once done. */
	public class Instance {
		float time = 0;
		boolean active = false;

		public void reset() {
			time = 0;
			active = true;
		}

		public void stop() {
			active = false;
		}

		public boolean isActive() {
			return active;
		}

		/** Applies the state after delta more seconds; returns false, having applied the end, once done. */
		public boolean updateAndApply(Animatable a, float delta) {
			if (!active)
				return false;
			time += delta;
			if (time >= length) {
				time = length;
				active = false;
			}
			apply(time, length > 0 ? time / length : 1, a);
			return active;
		}
	}

	/** Plays over and over. */
	public class Loop {
		float time = 0;

		public void reset() {
			time = 0;
		}

		public boolean updateAndApply(Animatable a, float delta) {
			time += delta;
			if (length > 0)
				time %= length;
			apply(time, length > 0 ? time / length : 0, a);
			return true;
		}
	}
}
