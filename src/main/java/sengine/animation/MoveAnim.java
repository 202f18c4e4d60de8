/*
 * Translates the Animatable2D by the x and y graphs, each sampled at progress times its own
 * length, so graphs of different lengths both run start to end. Any other Animatable fails the
 * cast.
 */
package sengine.animation;

import sengine.calc.Graph;
import sengine.graphics2d.Animatable;
import sengine.graphics2d.Animatable2D;

/** Moves by the two graphs, in the animatable's own units. */
public class MoveAnim extends Animation {

	public final Graph x, y;

	public MoveAnim(float length, Graph x, Graph y) {
		super(length);
		this.x = x;
		this.y = y;
	}

	@Override
	public void apply(float renderTime, float progress, Animatable a) {
		((Animatable2D) a).translate(x.generate(progress * x.getLength()), y.generate(progress * y.getLength()));
	}
}
