package sengine.calc;

/** A value for each moment from 0 to its length; moments outside are taken at the nearest end. */
public abstract class Graph {

	public final float length;

	protected Graph(float length) {
		this.length = length;
	}

	public float getLength() {
		return length;
	}

	public abstract float generate(float t);

	/** Where t lies in the graph, from 0 at its start to 1 at its end. */
	protected float progress(float t) {
		return Math.max(0, Math.min(1, t / length));
	}

	/** The graph's value at a share of its length, or the fallback without a graph. */
	static float sample(Graph graph, float progress, float fallback) {
		return graph == null ? fallback : graph.generate(progress * graph.length);
	}
}
