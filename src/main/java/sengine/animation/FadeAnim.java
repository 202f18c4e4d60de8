/*
 * Fades by setting the current alpha to the base alpha times the graph. Progress from 0 to 1 is
 * stretched over the graph's whole length, and an Animatable without a ColorAttribute is left as
 * it is.
 */
package sengine.animation;

import sengine.calc.Graph;
import sengine.graphics2d.Animatable;
import sengine.materials.ColorAttribute;

/** Sets the alpha to the base alpha times the graph. */
public class FadeAnim extends Animation {

	public final Graph graph;

	public FadeAnim(float length, Graph graph) {
		super(length);
		this.graph = graph;
	}

	@Override
	public void apply(float renderTime, float progress, Animatable a) {
		ColorAttribute color = a.getAttribute(ColorAttribute.class);
		if (color != null)
			color.current.a = color.base.a * graph.generate(progress * graph.getLength());
	}
}
