package sengine.calc;

/** A value for each moment from 0 to its length; moments outside are taken at the nearest end. */
public abstract class Graph {

	public abstract float getLength();

	public abstract float generate(float t);

	/** Samples the graph at the same share of its length as t is of length. */
	static float sample(Graph graph, float t, float length, float fallback) {
		return graph == null ? fallback : graph.generate(t / length * graph.getLength());
	}
}
