/*
 * Turns the overall progress into a time, finds the one animation that time falls in, and applies
 * that animation with the progress inside it.
 */
package sengine.animation;

import sengine.graphics2d.Animatable;

/** Plays its animations one after another; its length is theirs together. */
public class SequenceAnim extends Animation {

	public final Animation[] anims;

	public SequenceAnim(Animation... anims) {
		super(totalLength(anims));
		this.anims = anims;
	}

	static float totalLength(Animation[] anims) {
		float length = 0;
		for (Animation anim : anims)
			length += anim.length;
		return length;
	}

	@Override
	public void apply(float renderTime, float progress, Animatable a) {
		// With lengths 1 and 2 and progress 0.5, t is 1.5, which is past the first, so t becomes
		// 0.5 and the last gets 0.5 / 2 = 0.25.
		float t = progress * length;
		int last = anims.length - 1;
		for (int i = 0; i < last; i++) {
			if (t < anims[i].length) {
				anims[i].apply(renderTime, t / anims[i].length, a);
				return;
			}
			t -= anims[i].length;
		}
		// The last animation takes any remaining time, clamped to 1, and gets 1 if its length is
		// zero.
		anims[last].apply(renderTime, anims[last].length > 0 ? Math.min(1, t / anims[last].length) : 1, a);
	}
}
