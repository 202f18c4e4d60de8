package sengine.calc;

import static org.junit.Assert.*;

import java.util.HashSet;

import org.junit.Test;

public class GraphTest {

	/** LinearGraph and ConstantGraph give their values, clamped outside 0..length. */
	@Test
	public void linearAndConstant() {
		Graph linear = new LinearGraph(2, 4, 2);
		assertEquals(3, linear.generate(1), 1e-6f);
		assertEquals(2, linear.generate(-1), 0);
		assertEquals(4, linear.generate(5), 0);
		assertEquals(1, new ConstantGraph(1, 0.4f).generate(0.3f), 0);
	}

	/** QuadraticGraph decelerates above the line, accelerates below it, ends exactly. */
	@Test
	public void quadraticEasing() {
		assertEquals(0.75f, new QuadraticGraph(0, 1, 2, 0, true).generate(1), 1e-6f);
		assertEquals(0.25f, new QuadraticGraph(0, 1, 2, 0, false).generate(1), 1e-6f);
		assertEquals(0.5f, new QuadraticGraph(0, 1, 1, 1, true).generate(0.5f), 1e-6f);
		Graph in = new QuadraticGraph(0.7f, 1, 1, 0, true), out = new QuadraticGraph(1, 0.7f, 1, 0, false);
		assertEquals(0.7f, in.generate(0), 0);
		assertEquals(1, in.generate(1), 0);
		assertEquals(1, in.generate(9), 0);
		assertEquals(0.7f, out.generate(1), 0);
	}

	/** CompoundGraph plays graphs one after another (the serve marker's 0, 1.6, 1); a loop starts over. */
	@Test
	public void compoundInSequence() {
		Graph[] parts = { new LinearGraph(0, 1.6f, 0.5f), new LinearGraph(1.6f, 1, 0.5f) };
		Graph serve = new CompoundGraph(parts, false);
		assertEquals(1, serve.getLength(), 0);
		assertEquals(0.8f, serve.generate(0.25f), 1e-6f);
		assertEquals(1.6f, serve.generate(0.5f), 1e-6f);
		assertEquals(1, serve.generate(1), 1e-6f);
		assertEquals(1, serve.generate(3), 1e-6f);
		assertEquals(0.8f, new CompoundGraph(parts, true).generate(2.25f), 1e-6f);
	}

	/** SineGraph amplitude and base follow graphs: a dying wobble ends at 0, 1 +- 0.01 stays in 0.99..1.01. */
	@Test
	public void sineFollowsAmplitudeAndBase() {
		Graph wobble = new SineGraph(1, 3, 0, new LinearGraph(20, 0, 1), null, null);
		assertEquals(20 * 11 / 12f, wobble.generate(1 / 12f), 1e-3f);
		assertEquals(0, wobble.generate(1), 1e-5f);
		assertEquals(0, wobble.generate(5), 1e-5f);
		Graph breathe = new SineGraph(1, 1, 0, new ConstantGraph(0.01f, 1), new ConstantGraph(1, 1), null);
		for (float t = 0; t <= 1; t += 0.01f)
			assertEquals(1, breathe.generate(t), 0.01f + 1e-6f);
		assertEquals(1.01f, breathe.generate(0.25f), 1e-6f);
	}

	/** Range draws within base +- variance, or [base, base + variance] when not symmetric. */
	@Test
	public void rangeDrawsWithinBounds() {
		Range range = new Range(1.5f, 0.25f);
		float min = 9, max = -9, minUp = 9;
		for (int i = 0; i < 1000; i++) {
			float v = range.generate(), up = Range.generateFor(0, 0.6f, false);
			min = Math.min(min, v);
			max = Math.max(max, v);
			minUp = Math.min(minUp, up);
			assertTrue(up >= 0 && up <= 0.6f);
		}
		assertTrue(min >= 1.25f && min < 1.3f && max <= 1.75f && max > 1.7f && minUp < 0.05f);
	}

	/** SetRandomizedSelector gives every item once before any repeats. */
	@Test
	public void selectorGivesAllBeforeRepeats() {
		SetRandomizedSelector<String> selector = new SetRandomizedSelector<String>(new String[] { "a", "b", "c", "d" });
		for (int round = 0; round < 20; round++) {
			HashSet<String> seen = new HashSet<String>();
			for (int i = 0; i < 4; i++)
				assertTrue(seen.add(selector.select()));
		}
	}
}
