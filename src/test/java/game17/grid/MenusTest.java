package game17.grid;

import static game17.TestGame.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import sengine.Sys;
import sengine.ui.Menu;
import sengine.ui.UIElement;

/** The menus' elements: placed by their Metrics, buttons, text, toasts and the menu handler. */
public class MenusTest {

	@Before
	public void frontMenu() throws Exception {
		new GameJobsTest().frontMenu();
	}

	static void assertEdges(UIElement<?> e, float left, float top) {
		assertEquals(left, e.x - e.width / 2, 1e-4f);
		assertEquals(top, e.y + e.height / 2, 1e-4f);
	}

	/** Metrics: width a share of the parent's width, offsets in parent sizes, shifts in own sizes, the 7-float form's own height. */
	@Test
	public void metricsPlaceElements() throws Exception {
		FrontUI ui = grid().frontUI;
		float length = grid().length;
		assertEdges(ui.logo, -0.5f, length / 2);
		assertEquals(0.3f, ui.logo.width, 1e-6f);
		assertEquals(-length / 2, ui.version.y - ui.version.height / 2, 1e-4f);
		assertEquals(ui.playButton.x, ui.storeButton.x, 1e-6f);
		assertEquals(0.2f * length, ui.playButton.y - ui.rankButton.y, 1e-4f);
		assertEquals(ui.playButton.x - ui.playButton.width / 2 - 0.7f * ui.tutorialButton.width, ui.tutorialButton.x, 1e-4f);
		GameJobsTest.startMatch(true);
		IngameUI ingame = grid().ingameUI;
		assertEquals(ingame.playerServeElm.width, ingame.playerServeElm.height, 1e-6f);
		assertEquals(-ingame.enemyServeElm.width, ingame.enemyServeElm.height, 1e-6f);
	}

	/** A button plays its pressed animation on a touch inside and is activated only when let go inside. */
	@Test
	public void buttonActivatesWhenReleasedInside() throws Exception {
		final FrontUI.StoreButton store = grid().frontUI.storeButton;
		final int x = screenX(store.x), y = screenY(store.y), outside = screenY(store.y + store.height);
		int calls = platformCalls.size();
		assertTrue("pressed", run(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Sys.system.touchDown(x, y, 0, 0);
				return store.windowAnim.isActive();
			}
		}));
		run(new Runnable() {
			@Override
			public void run() {
				Sys.system.touchUp(x, outside, 0, 0);
				Sys.system.touchDown(x, outside, 0, 0);
				Sys.system.touchUp(x, outside, 0, 0);
			}
		});
		assertEquals(calls, platformCalls.size());
		tap(store);
		assertEquals("showComingSoon", platformCalls.get(calls));
	}

	/** A text box draws its text into its window. */
	@Test
	public void textBoxDrawsText() throws Exception {
		final UIElement<?> version = grid().frontUI.version;
		play(0.2f);
		int brightest = run(new Callable<Integer>() {
			@Override
			public Integer call() {
				int w = Math.round(version.width * Sys.system.getWidth()), h = Math.round(version.height * Sys.system.getHeight() / grid().length);
				ByteBuffer pixels = BufferUtils.newByteBuffer(w * h * 4);
				Gdx.gl.glReadPixels(screenX(version.x) - w / 2, Sys.system.getHeight() - screenY(version.y) - h / 2, w, h, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixels);
				int brightest = 0;
				for (int i = 0; i < w * h * 4; i += 4)
					brightest = Math.max(brightest, Math.min(pixels.get(i) & 0xFF, pixels.get(i + 2) & 0xFF));
				return brightest;
			}
		});
		assertTrue("white text", brightest > 200);
	}

	/** A toast shows through its animation and its time, then leaves by itself (the "+1"). */
	@Test
	public void toastLeavesByItself() throws Exception {
		GameJobsTest.startMatch(true);
		final IngameUI ui = grid().ingameUI;
		final float shownAt = run(new Callable<Float>() {
			@Override
			public Float call() {
				ui.informPlayerGained(1);
				return grid().getRenderTime();
			}
		});
		// Each frame until it leaves, how long it has shown; its animation takes 1.8 s.
		final float[] shown = { 0 };
		assertTrue("it leaves", waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				if (!ui.playerGainedElm.isAttached())
					return true;
				shown[0] = grid().getRenderTime() - shownAt;
				return false;
			}
		}, 60));
		assertTrue("it shows through its animation", shown[0] > 1.4f);
	}

	/** A menu's handler hears when it is attached to the running game and when it leaves it. */
	@Test
	public void menuHandlerHearsAttachAndDetach() throws Exception {
		final List<String> heard = new ArrayList<String>();
		final Menu<Grid> menu = new Menu<Grid>();
		menu.setHandler(new Menu.MenuHandler<Grid, Menu<Grid>>() {
			@Override
			public void onDoneAttached(Menu<Grid> m, Grid universe) {
				heard.add("attached " + (universe == grid()));
			}

			@Override
			public void onDoneDetached(Menu<Grid> m, Grid universe) {
				heard.add("detached");
			}
		});
		run(new Runnable() {
			@Override
			public void run() {
				menu.attach(grid());
				menu.attach(grid());
				menu.detach();
				menu.detach();
			}
		});
		assertEquals("[attached true, detached]", heard.toString());
	}
}
