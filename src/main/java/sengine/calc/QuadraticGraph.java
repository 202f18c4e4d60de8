package sengine.calc;

/**
 * From start to end along a parabola: decelerating (fast first, settling at the end, for what pops
 * in) or accelerating (slow first, for what leaves). linearity mixes in a straight line: 0 is
 * purely quadratic, 1 purely linear.
 */
public class QuadraticGraph extends Graph {

	public final float start, end, linearity;
	public final boolean decelerating;

	public QuadraticGraph(float start, float end, float length, float linearity, boolean decelerating) {
		super(length);
		this.start = start;
		this.end = end;
		this.linearity = linearity;
		this.decelerating = decelerating;
	}

	@Override
	public float generate(float t) {
		float x = progress(t);
		float curve = decelerating ? 1 - (1 - x) * (1 - x) : x * x;
		return start + (end - start) * ((1 - linearity) * curve + linearity * x);
	}
}
