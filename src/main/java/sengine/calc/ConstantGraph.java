/*
 * Returns one value at every time, while its length still counts when graphs are chained.
 */
package sengine.calc;

public class ConstantGraph extends Graph {

	public final float value;

	public ConstantGraph(float value, float length) {
		super(length);
		this.value = value;
	}

	@Override
	public float generate(float t) {
		return value;
	}
}
