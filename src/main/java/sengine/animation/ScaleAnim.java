/*
 * Scales the Animatable2D by the graph sampled at progress times its length.
 */
package sengine.animation;

import sengine.calc.Graph;
import sengine.graphics2d.Animatable;
import sengine.graphics2d.Animatable2D;

/** Scales by the graph on both axes. */
public class ScaleAnim extends Animation {

	public final Graph graph;

	public ScaleAnim(float length, Graph graph) {
		super(length);
		this.graph = graph;
	}

	@Override
	public void apply(float renderTime, float progress, Animatable a) {
		// One value is used for both axes, so the shape keeps its proportions.
		float scale = graph.generate(progress * graph.getLength());
		((Animatable2D) a).scale(scale, scale);
	}
}
