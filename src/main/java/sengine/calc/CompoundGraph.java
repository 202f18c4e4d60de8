/*
 * Runs a list of graphs end to end, and its length is the sum of theirs. With loop set, time wraps
 * around that total before the right graph is found.
 */
package sengine.calc;

/** Graphs one after another; a looping one starts over after the last. */
public class CompoundGraph extends Graph {

	public final Graph[] graphs;
	public final boolean loop;

	public CompoundGraph(Graph[] graphs, boolean loop) {
		super(totalLength(graphs));
		this.graphs = graphs;
		this.loop = loop;
	}

	static float totalLength(Graph[] graphs) {
		float length = 0;
		for (Graph graph : graphs)
			length += graph.length;
		return length;
	}

	@Override
	public float generate(float t) {
		if (loop && length > 0) {
			t %= length;
			// Java's % keeps the sign of t, so a negative t needs length added: with length 3, a t
			// of -1 stays -1 and then becomes 2.
			if (t < 0)
				t += length;
		}
		int last = graphs.length - 1;
		for (int i = 0; i < last; i++) {
			float graphLength = graphs[i].length;
			if (t < graphLength)
				return graphs[i].generate(t);
			t -= graphLength;
		}
		return graphs[last].generate(t);
	}
}
