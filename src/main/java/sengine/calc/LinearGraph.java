package sengine.calc;

public class LinearGraph extends Graph {

	public final float start, end, length;

	public LinearGraph(float start, float end, float length) {
		this.start = start;
		this.end = end;
		this.length = length;
	}

	@Override
	public float getLength() {
		return length;
	}

	@Override
	public float generate(float t) {
		float x = Math.max(0, Math.min(1, t / length));
		return start + (end - start) * x;
	}
}
