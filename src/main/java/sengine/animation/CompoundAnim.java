package sengine.animation;

import sengine.graphics2d.Animatable;

/** Plays its animations together; each runs at its speed times the compound's progress, up to its end. */
public class CompoundAnim extends Animation {

	public final Animation[] anims;
	public final float[] speeds;

	public CompoundAnim(float length, Animation[] anims, float[] speeds) {
		super(length);
		this.anims = anims;
		this.speeds = speeds;
	}

	@Override
	public void apply(float renderTime, float progress, Animatable a) {
		for (int i = 0; i < anims.length; i++)
			anims[i].apply(renderTime, Math.min(1, progress * speeds[i]), a);
	}
}
