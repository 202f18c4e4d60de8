/*
 * Moves in a straight line from start to end over its length, holding start before 0 and end after
 * it.
 */
package sengine.calc;

public class LinearGraph extends Graph {

	public final float start, end;

	public LinearGraph(float start, float end, float length) {
		super(length);
		this.start = start;
		this.end = end;
	}

	@Override
	public float generate(float t) {
		return start + (end - start) * progress(t);
	}
}
