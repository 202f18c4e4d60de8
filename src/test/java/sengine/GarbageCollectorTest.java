package sengine;

import static org.junit.Assert.*;

import org.junit.Test;

import game17.TestGame;

public class GarbageCollectorTest {

	static class C implements GarbageCollector.Collectible {
		int calls;
		boolean done;

		public boolean performGC(boolean force) {
			calls++;
			return done;
		}
	}

	/** update() asks what was added once tInterval has passed, and drops what answers true. */
	@Test
	public void collectsNowAndThenAndDropsFreed() throws Exception {
		// On the render thread, as the game's own rounds run: with tInterval 0 it also collects the game's meshes.
		TestGame.run(() -> {
			C c = new C();
			GarbageCollector.add(c);
			try {
				GarbageCollector.tInterval = 1000;
				GarbageCollector.tLastCollected = Sys.getTime();
				GarbageCollector.update();
				assertEquals(0, c.calls);
				GarbageCollector.tInterval = 0;
				GarbageCollector.update();
				assertTrue(c.calls > 0);
				assertTrue(GarbageCollector.collectibles.contains(c, true));
				c.done = true;
				GarbageCollector.update();
				assertFalse(GarbageCollector.collectibles.contains(c, true));
			} finally {
				GarbageCollector.tInterval = 1;
				GarbageCollector.collectibles.removeValue(c, true);
			}
		});
	}
}
