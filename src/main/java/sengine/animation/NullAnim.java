/*
 * Applies nothing for its length, so inside a sequence it holds a pause.
 */
package sengine.animation;

import sengine.graphics2d.Animatable;

/** Waits. */
public class NullAnim extends Animation {

	public NullAnim(float length) {
		super(length);
	}

	@Override
	public void apply(float renderTime, float progress, Animatable a) {
	}
}
