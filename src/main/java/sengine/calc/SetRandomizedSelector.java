package sengine.calc;

import java.util.Random;

/** Picks the items of a set in a random order, each once before any repeats. */
public class SetRandomizedSelector<T> {

	public final T[] items;
	final int[] order;
	int next;
	final Random random = new Random();

	public SetRandomizedSelector(T[] items) {
		this.items = items;
		order = new int[items.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		next = order.length;
	}

	public int selectIndex() {
		if (next == order.length) {
			for (int i = order.length - 1; i > 0; i--) {
				int j = random.nextInt(i + 1);
				int swap = order[i];
				order[i] = order[j];
				order[j] = swap;
			}
			next = 0;
		}
		return order[next++];
	}

	public T select() {
		return items[selectIndex()];
	}
}
