package sengine;

import com.badlogic.gdx.utils.Array;

/**
 * Asks what was added, now and then, to free what it no longer uses. An object that answers true
 * is dropped from the list; it adds itself again when it is used once more.
 */
public class GarbageCollector {

	public interface Collectible {
		boolean performGC(boolean force);
	}

	/** Seconds between two rounds. */
	public static float tInterval = 1;

	static final Array<Collectible> collectibles = new Array<Collectible>(false, 64, Collectible.class);
	static float tLastCollected = 0;

	public static synchronized void add(Collectible c) {
		if (!collectibles.contains(c, true))
			collectibles.add(c);
	}

	/** One round, if tInterval has passed since the last. */
	public static synchronized void update() {
		float time = Sys.getTime();
		if (time - tLastCollected < tInterval)
			return;
		tLastCollected = time;
		for (int c = collectibles.size - 1; c >= 0; c--)
			if (collectibles.items[c].performGC(false))
				collectibles.removeIndex(c);
	}

	/** Frees everything, as when the application stops. */
	public static synchronized void collectAll() {
		for (int c = collectibles.size - 1; c >= 0; c--)
			collectibles.items[c].performGC(true);
		collectibles.clear();
	}
}
