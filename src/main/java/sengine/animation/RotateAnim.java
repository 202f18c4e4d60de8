/*
 * Rotates the Animatable2D by the graph sampled at progress times the graph's length; any other
 * Animatable fails the cast.
 */
package sengine.animation;

import sengine.calc.Graph;
import sengine.graphics2d.Animatable;
import sengine.graphics2d.Animatable2D;

/** Rotates by the graph, in degrees. */
public class RotateAnim extends Animation {

	public final Graph graph;

	public RotateAnim(float length, Graph graph) {
		super(length);
		this.graph = graph;
	}

	@Override
	public void apply(float renderTime, float progress, Animatable a) {
		((Animatable2D) a).rotate(graph.generate(progress * graph.getLength()));
	}
}
