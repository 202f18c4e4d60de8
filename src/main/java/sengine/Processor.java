package sengine;

import com.badlogic.gdx.utils.Array;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks in two parts: processAsync on a worker thread, then completeSync on the render thread,
 * once a frame, until it returns true.
 */
public class Processor {
	static final String TAG = "Processor";

	static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	static final Array<Task> started = new Array<Task>(false, 16, Task.class);

	/** One completeSync for each started task whose async part is done. */
	static void completeTasks() {
		Task[] tasks;
		synchronized (started) {
			tasks = started.toArray();
		}
		for (Task task : tasks)
			if (task.asyncDone)
				task.sync();
	}

	public static abstract class Task {
		/** Whether processAsync runs, and whether completeSync runs. */
		public boolean async = false;
		public boolean sync = false;
		/** While true, an exception is logged and ends the task instead of being thrown. */
		public boolean ignoreException = false;

		volatile boolean asyncDone = false;
		volatile boolean complete = false;
		boolean started = false;
		Throwable error = null;

		protected void processAsync() {
		}

		protected boolean completeSync() {
			return true;
		}

		public boolean isComplete() {
			return complete;
		}

		/** Queues the async part on the worker; the render thread completes the rest. */
		public void start() {
			if (started)
				return;
			started = true;
			synchronized (Processor.started) {
				Processor.started.add(this);
			}
			if (async) {
				worker.execute(new Runnable() {
					@Override
					public void run() {
						runAsync();
					}
				});
			} else
				asyncDone = true;
		}

		/** Blocks until the task is complete, running what is left on this thread. */
		public void finish() {
			if (!started) {
				started = true;
				runAsync();
			} else {
				synchronized (this) {
					while (!asyncDone) {
						try {
							wait();
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
					}
				}
			}
			while (!complete)
				sync();
		}

		void runAsync() {
			try {
				if (async)
					processAsync();
			} catch (Throwable e) {
				if (ignoreException) {
					Sys.error(TAG, "Task failed: " + this, e);
					complete = true;
				} else
					error = e;
			}
			synchronized (this) {
				asyncDone = true;
				notifyAll();
			}
		}

		void sync() {
			if (!complete) {
				if (error != null) {
					complete = true;
					throw new RuntimeException("Task failed: " + this, error);
				}
				try {
					complete = !sync || completeSync();
				} catch (RuntimeException e) {
					if (!ignoreException)
						throw e;
					Sys.error(TAG, "Task failed: " + this, e);
					complete = true;
				}
			}
			if (complete) {
				synchronized (Processor.started) {
					Processor.started.removeValue(this, true);
				}
			}
		}
	}
}
