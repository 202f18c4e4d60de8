package sengine.calc;

/** Graphs one after another; a looping one starts over after the last. */
public class CompoundGraph extends Graph {

	public final Graph[] graphs;
	public final boolean loop;
	final float length;

	public CompoundGraph(Graph[] graphs, boolean loop) {
		this.graphs = graphs;
		this.loop = loop;
		float length = 0;
		for (Graph graph : graphs)
			length += graph.getLength();
		this.length = length;
	}

	@Override
	public float getLength() {
		return length;
	}

	@Override
	public float generate(float t) {
		if (loop && length > 0) {
			t %= length;
			if (t < 0)
				t += length;
		}
		int last = graphs.length - 1;
		for (int i = 0; i < last; i++) {
			float graphLength = graphs[i].getLength();
			if (t < graphLength)
				return graphs[i].generate(t);
			t -= graphLength;
		}
		return graphs[last].generate(t);
	}
}
