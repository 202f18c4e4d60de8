package sengine.calc;

/**
 * base + amplitude * sin(2 pi (cycles * t / length + phase + phaseShift)). The amplitude, base and
 * phase shift follow their graphs over the length; a missing graph is 1, 0 and 0.
 */
public class SineGraph extends Graph {

	public final float cycles, phase;
	public final Graph amplitude, base, phaseShift;

	public SineGraph(float length, float cycles, float phase, Graph amplitude, Graph base, Graph phaseShift) {
		super(length);
		this.cycles = cycles;
		this.phase = phase;
		this.amplitude = amplitude;
		this.base = base;
		this.phaseShift = phaseShift;
	}

	@Override
	public float generate(float t) {
		float x = progress(t);
		float angle = cycles * x + phase + sample(phaseShift, x, 0);
		return sample(base, x, 0) + sample(amplitude, x, 1) * (float) Math.sin(angle * 2 * Math.PI);
	}
}
