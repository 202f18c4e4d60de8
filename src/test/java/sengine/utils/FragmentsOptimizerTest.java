package sengine.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class FragmentsOptimizerTest {

	/** optimize returns every fragment once, ordered by their unsigned bytes so that equal ones sit together. */
	@Test
	public void ordersAllFragmentsByTheirBytes() {
		byte[][] fragments = { { 3, 1 }, { 1, 2 }, { (byte) 0x80 }, { 3, 1 }, { 1 }, { 0, 9 } };
		assertArrayEquals(new int[] { 5, 4, 1, 0, 3, 2 }, FragmentsOptimizer.optimize(fragments));
	}
}
