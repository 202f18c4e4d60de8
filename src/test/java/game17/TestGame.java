package game17;

import com.accurve.game17.Game;
import com.accurve.game17.desktop.DesktopPlatform;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import game17.grid.Globals;
import game17.grid.Grid;
import sengine.Sys;
import sengine.ui.UIElement;

/**
 * Starts the game once for all tests, as the desktop start does, with the platform stand-in
 * wrapped so that its calls are recorded, and runs test code on the render thread.
 */
public class TestGame {

	public static final List<String> platformCalls = Collections.synchronizedList(new ArrayList<String>());
	static LwjglApplication app = null;

	public static synchronized void start() throws Exception {
		if (app != null)
			return;
		final CountDownLatch created = new CountDownLatch(1);
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.width = 960;
		config.height = 540;
		config.forceExit = false;
		app = new LwjglApplication(new Game(new RecordingPlatform()) {
			@Override
			public void create() {
				super.create();
				created.countDown();
			}
		}, config);
		if (!created.await(60, TimeUnit.SECONDS))
			throw new AssertionError("The game did not start");
	}

	/** Runs the task on the render thread, before the next frame, and returns its result. */
	public static <T> T run(Callable<T> task) throws Exception {
		start();
		FutureTask<T> future = new FutureTask<T>(task);
		Gdx.app.postRunnable(future);
		return future.get(30, TimeUnit.SECONDS);
	}

	public static void run(final Runnable task) throws Exception {
		run(new Callable<Object>() {
			@Override
			public Object call() {
				task.run();
				return null;
			}
		});
	}

	/** Lets the game play on until its own clock has moved on by the given seconds, however slowly the frames come. */
	public static void play(final float seconds) throws Exception {
		final float end = run(new Callable<Float>() {
			@Override
			public Float call() {
				return grid().getRenderTime() + seconds;
			}
		});
		if (!waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid().getRenderTime() >= end;
			}
		}, 60))
			throw new AssertionError("The game did not play on");
	}

	/** Checks the condition on the render thread at every frame until it holds; false if it did not within the time. */
	public static boolean waitFor(final Callable<Boolean> condition, float seconds) throws Exception {
		start();
		final AtomicReference<Object> outcome = new AtomicReference<Object>();
		final CountDownLatch decided = new CountDownLatch(1);
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				if (outcome.get() != null)
					return;
				try {
					if (!condition.call()) {
						// Runnables posted now run at the next frame.
						Gdx.app.postRunnable(this);
						return;
					}
					outcome.compareAndSet(null, true);
				} catch (Throwable e) {
					outcome.compareAndSet(null, e);
				}
				decided.countDown();
			}
		});
		decided.await((long) (seconds * 1000), TimeUnit.MILLISECONDS);
		outcome.compareAndSet(null, false);
		if (outcome.get() instanceof Throwable)
			throw new ExecutionException((Throwable) outcome.get());
		return (Boolean) outcome.get();
	}

	/** The text an element shows (a TextBox's, or a button's label). */
	public static String text(Object element) throws Exception {
		for (Class<?> c = element.getClass(); c != null; c = c.getSuperclass())
			try {
				Field field = c.getDeclaredField("text");
				field.setAccessible(true);
				return (String) field.get(element);
			} catch (NoSuchFieldException e) {
				continue;
			}
		return null;
	}

	public static Grid grid() {
		return Globals.grid;
	}

	/** Back to the front menu, with its demo match, whatever was showing. */
	public static void toFrontMenu() throws Exception {
		run(new Runnable() {
			@Override
			public void run() {
				Grid grid = grid();
				grid.endgameUI.endgameStatus = null;
				grid.endgameUI.detach();
				grid.ingameUI.detach();
				grid.frontUI.detach();
				grid.frontUI.attach(grid);
			}
		});
	}

	/** Screen position (pixels, y down) of a point in the grid camera's world units. */
	public static int screenX(float x) {
		return Math.round((x - grid().camera.position.x + 0.5f) * Sys.system.getWidth());
	}

	public static int screenY(float y) {
		return Math.round((0.5f - (y - grid().camera.position.y) / grid().length) * Sys.system.getHeight());
	}

	/** A tap at the centre of an element's window. */
	public static void tap(UIElement<?> element) throws Exception {
		final int x = screenX(element.x), y = screenY(element.y);
		run(new Runnable() {
			@Override
			public void run() {
				Sys.system.touchDown(x, y, 0, 0);
				Sys.system.touchUp(x, y, 0, 0);
			}
		});
	}

	/** A drag from the screen's centre by (dx, dy) world units, y up. */
	public static void swipe(final float dx, final float dy) throws Exception {
		final int x = screenX(0), y = screenY(0);
		run(new Runnable() {
			@Override
			public void run() {
				Sys.system.touchDown(x, y, 0, 0);
				Sys.system.touchDragged(screenX(dx / 2), screenY(dy / 2), 0);
			}
		});
		run(new Runnable() {
			@Override
			public void run() {
				Sys.system.touchDragged(screenX(dx), screenY(dy), 0);
				Sys.system.touchUp(screenX(dx), screenY(dy), 0, 0);
			}
		});
	}

	/** The stand-in platform, with each call recorded by name. */
	static class RecordingPlatform extends DesktopPlatform {
		@Override
		public void facebookShareRank(String name, String description) {
			platformCalls.add("facebookShareRank " + name);
			super.facebookShareRank(name, description);
		}

		@Override
		public void showAdOnGameOver() {
			platformCalls.add("showAdOnGameOver");
			super.showAdOnGameOver();
		}

		@Override
		public void hideAdOnGameOver() {
			platformCalls.add("hideAdOnGameOver");
			super.hideAdOnGameOver();
		}

		@Override
		public void postSmashPoints(int points, String description) {
			platformCalls.add("postSmashPoints " + points);
			super.postSmashPoints(points, description);
		}

		@Override
		public void startSmashLogin() {
			platformCalls.add("startSmashLogin");
			super.startSmashLogin();
		}

		@Override
		public void startSmashLogout() {
			platformCalls.add("startSmashLogout");
			super.startSmashLogout();
		}

		@Override
		public void showComingSoon() {
			platformCalls.add("showComingSoon");
			super.showComingSoon();
		}
	}
}
