package sengine.calc;

public class ConstantGraph extends Graph {

	public final float value, length;

	public ConstantGraph(float value, float length) {
		this.value = value;
		this.length = length;
	}

	@Override
	public float getLength() {
		return length;
	}

	@Override
	public float generate(float t) {
		return value;
	}
}
