package sengine.utils;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders fragments so that equal and similar ones sit together, which the compression that follows
 * makes use of: by their bytes, compared in order.
 */
public class FragmentsOptimizer {

	public static int[] optimize(final byte[][] fragments) {
		Integer[] order = new Integer[fragments.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		Arrays.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				byte[] x = fragments[a], y = fragments[b];
				for (int i = 0, n = Math.min(x.length, y.length); i < n; i++)
					if (x[i] != y[i])
						return (x[i] & 0xFF) - (y[i] & 0xFF);
				return x.length - y.length;
			}
		});
		int[] result = new int[order.length];
		for (int i = 0; i < order.length; i++)
			result[i] = order[i];
		return result;
	}
}
