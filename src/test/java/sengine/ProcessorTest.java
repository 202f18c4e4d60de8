/*
 * Checks that a Processor.Task runs processAsync once, then completeSync repeatedly until it
 * returns true. start() spreads those calls over frames, while finish() runs them all at once on
 * the caller. The last test covers how an exception in the async part is handled.
 */
package sengine;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import game17.TestGame;

public class ProcessorTest {

	/**
	 * Records the thread of every call and the frame id of every completeSync call. completeSync
	 * returns true on call number syncs, and syncs 0 makes processAsync throw instead.
	 */
	static class T extends Processor.Task {
		final List<Thread> threads = new ArrayList<Thread>();
		final List<Long> frames = new ArrayList<Long>();
		final int syncs;

		T(int syncs, boolean ignoreException) {
			async = sync = true;
			this.syncs = syncs;
			this.ignoreException = ignoreException;
		}

		protected void processAsync() {
			threads.add(Thread.currentThread());
			if (syncs == 0)
				throw new IllegalStateException("broken");
		}

		protected boolean completeSync() {
			threads.add(Thread.currentThread());
			frames.add(Gdx.graphics == null ? 0 : Gdx.graphics.getFrameId());
			return frames.size() == syncs;
		}
	}

	/** start() runs processAsync off the render thread, then completeSync on it once a frame until true. */
	@Test
	public void startCompletesOnRenderThread() throws Exception {
		TestGame.start();
		Thread render = TestGame.run(() -> Thread.currentThread());
		T task = new T(3, false);
		task.start();
		assertTrue(TestGame.waitFor(() -> task.isComplete(), 60));
		assertNotSame(render, task.threads.get(0));
		// Entry 0 is the async call; entries 1 to 3 are the three sync calls, each on a different
		// frame.
		for (Thread t : task.threads.subList(1, 4))
			assertSame(render, t);
		assertEquals(3, new HashSet<Long>(task.frames).size());
	}

	/** finish() runs what is left on the calling thread, after a started async part is done. */
	@Test
	public void finishCompletesOnCallingThread() {
		T task = new T(2, false);
		task.finish();
		assertTrue(task.isComplete());
		assertEquals(3, task.threads.size());
		for (Thread t : task.threads)
			assertSame(Thread.currentThread(), t);
		// The sleep keeps the async part running when finish is called, so finish must wait for
		// it. Two entries show the async part was not run again.
		T slow = new T(1, false) {
			protected void processAsync() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				super.processAsync();
			}
		};
		slow.start();
		slow.finish();
		assertTrue(slow.isComplete());
		assertEquals(2, slow.threads.size());
	}

	/** An exception in processAsync completes the task when ignored, else finish() throws it. */
	@Test
	public void asyncExceptionIgnoredOrThrown() {
		T ignored = new T(0, true);
		ignored.finish();
		assertTrue(ignored.isComplete());
		// The ignored exception completes the task without any completeSync call.
		assertTrue(ignored.frames.isEmpty());
		T thrown = new T(0, false);
		try {
			thrown.finish();
			fail();
		} catch (RuntimeException e) {
			// finish wraps the exception, and the task still counts as complete.
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
		assertTrue(thrown.isComplete());
	}
}
