package sengine.calc;

/**
 * base + amplitude * sin(2 pi (cycles * t / length + phase + phaseShift)). The amplitude, base and
 * phase shift follow their graphs over the length; a missing graph is 1, 0 and 0.
 */
public class SineGraph extends Graph {

	public final float length, cycles, phase;
	public final Graph amplitude, base, phaseShift;

	public SineGraph(float length, float cycles, float phase, Graph amplitude, Graph base, Graph phaseShift) {
		this.length = length;
		this.cycles = cycles;
		this.phase = phase;
		this.amplitude = amplitude;
		this.base = base;
		this.phaseShift = phaseShift;
	}

	@Override
	public float getLength() {
		return length;
	}

	@Override
	public float generate(float t) {
		t = Math.max(0, Math.min(length, t));
		float angle = cycles * t / length + phase + sample(phaseShift, t, length, 0);
		return sample(base, t, length, 0) + sample(amplitude, t, length, 1) * (float) Math.sin(angle * 2 * Math.PI);
	}
}
