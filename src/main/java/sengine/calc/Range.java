package sengine.calc;

/** Random values around a base: from base - variance to base + variance. */
public class Range {

	public final float base, variance;

	public Range(float base, float variance) {
		this.base = base;
		this.variance = variance;
	}

	public float generate() {
		return generateFor(base, variance, true);
	}

	/** From base to base + variance, or, symmetric, from base - variance to base + variance. */
	public static float generateFor(float base, float variance, boolean symmetric) {
		float r = (float) Math.random();
		return symmetric ? base + (r * 2 - 1) * variance : base + r * variance;
	}
}
