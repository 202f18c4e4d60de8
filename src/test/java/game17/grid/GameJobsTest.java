package game17.grid;

import static game17.TestGame.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import game17.grid.EndgameUI.EndgameStatus;
import game17.grid.TouchHandler.TutorialState;

/** The game's jobs, played through the start as a player would. */
public class GameJobsTest {

	@Before
	public void frontMenu() throws Exception {
		start();
		assertTrue("the front menu comes after the splash", waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid().frontUI.playButton.isAttached();
			}
		}, 60));
		toFrontMenu();
		play(0.1f);
	}

	static void startMatch(final boolean tutorialShown) throws Exception {
		run(new Runnable() {
			@Override
			public void run() {
				grid().isTutorialShown = tutorialShown;
			}
		});
		tap(grid().frontUI.playButton);
		play(0.3f);
	}

	static void score(final int player, final int enemy) throws Exception {
		run(new Runnable() {
			@Override
			public void run() {
				GridMap map = grid().map;
				for (int i = 0; i < player; i++)
					map.informPlayerGainedScore(grid());
				for (int i = 0; i < enemy; i++)
					map.informEnemyGainedScore(grid());
			}
		});
	}

	static String shotName() throws Exception {
		return text(grid().ingameUI.playerShotNameElm);
	}

	/** Start: the front menu, a demo match behind it (computer against computer, camera behind the player), sign-in asked by itself. */
	@Test
	public void startShowsDemoBehindFrontMenu() throws Exception {
		GridMap map = grid().map;
		assertTrue(map.isAttached() && map.player.isAutoAI && map.enemy.isAutoAI && map.isCameraAtPlayer);
		assertFalse("a demo takes no swipes", map.touchHandler.isAttached());
		assertTrue(platformCalls.contains("startSmashLogin"));
		assertFalse(grid().ingameUI.isAttached());
	}

	/** Play: a real match, the tutorial forced (and saved) the first time, the bar with names, 0-0, pause button and serve marker. */
	@Test
	public void playStartsMatch() throws Exception {
		startMatch(false);
		Grid grid = grid();
		IngameUI ui = grid.ingameUI;
		assertFalse(grid.frontUI.isAttached());
		assertFalse(grid.map.player.isAutoAI);
		assertEquals(TutorialState.DEFEND, grid.map.touchHandler.tutorialState);
		assertTrue(new Grid().isTutorialShown);
		assertEquals("Guest", text(ui.playerNameElm));
		assertFalse(text(ui.enemyNameElm).isEmpty());
		assertEquals("0", text(ui.playerScoreElm));
		assertEquals("0", text(ui.enemyScoreElm));
		assertTrue(ui.pauseButton.isAttached() && ui.playerServeElm.isAttached());
		// Once shown, the tutorial is not forced again.
		toFrontMenu();
		startMatch(true);
		assertEquals(TutorialState.FINISHED, grid.map.touchHandler.tutorialState);
	}

	/** Tutorial: "defend" first, a wrong swipe wobbles it, up serves; on the return the shuttlecock waits for the smash swipe down. */
	@Test
	public void tutorialTeachesDefendThenSmash() throws Exception {
		tap(grid().frontUI.tutorialButton);
		play(0.3f);
		final IngameUI ui = grid().ingameUI;
		final GridMap map = grid().map;
		assertTrue(ui.tutorialDefendElm.isAttached());
		swipe(0, -0.15f);
		assertTrue(ui.tutorialDefendElm.windowAnim.isActive());
		assertNull(map.player.orderedShot);
		// A tap is no swipe: it orders nothing and the tutorial waits on.
		swipe(0, 0);
		assertNull(map.player.orderedShot);
		assertTrue(ui.tutorialDefendElm.isAttached());
		swipe(0, 0.15f);
		assertEquals("Serving", shotName());
		run(new Runnable() {
			@Override
			public void run() {
				map.touchHandler.informReceivingShot(grid());
			}
		});
		assertEquals(TutorialState.SMASH, map.touchHandler.tutorialState);
		assertEquals(0, map.shuttlecock.timeMultiplier, 0);
		assertTrue(ui.tutorialSmashElm.isAttached());
		swipe(0, 0.15f);
		assertEquals(TutorialState.SMASH, map.touchHandler.tutorialState);
		swipe(0, -0.15f);
		assertEquals(TutorialState.FINISHED, map.touchHandler.tutorialState);
		assertEquals(1, map.shuttlecock.timeMultiplier, 0);
		assertFalse(map.enemy.aiDisableSmash);
	}

	/** Swipes: a drag draws a trail and orders a shot by its direction; holding the shuttlecock serves; the crowd reacts; the computer answers. */
	@Test
	public void swipesOrderShots() throws Exception {
		startMatch(true);
		final GridMap map = grid().map;
		swipe(-0.15f, -0.1f);
		assertEquals("Serving", shotName());
		assertTrue("a trail is drawn", map.touchHandler.activeTrails.size > 0);
		// The crowd is told to cheer (1) or be sad (2); when it turns depends on a random delay.
		assertNotEquals("the crowd reacts", 0, map.playerCrowd.responseAnimIdx);
		assertTrue("the computer answers the serve", waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid().ingameUI.enemyShotNameElm.isAttached();
			}
		}, 60));
		run(new Runnable() {
			@Override
			public void run() {
				map.player.isHoldingShuttlecock = false;
			}
		});
		float[][] swipes = { { -0.15f, 0.1f }, { 0.15f, -0.1f }, { 0, 0.15f }, { 0, -0.15f } };
		String[] shots = { "Defensive Left", "Smash Right", "Defensive Straight", "Smash Straight" };
		for (int i = 0; i < swipes.length; i++) {
			swipe(swipes[i][0], swipes[i][1]);
			assertEquals(shots[i], shotName());
		}
	}

	/** Points: where the shuttlecock lands decides the point; "+1", the score and the crowds follow; 8 with a lead of 2 wins or loses. */
	@Test
	public void pointsDecideTheMatch() throws Exception {
		startMatch(true);
		final GridMap map = grid().map;
		final Shuttlecock shuttlecock = map.shuttlecock;
		// In on the enemy's side is the player's point, out there the enemy's, though the drawn
		// position still lags on the player's side of the net.
		float[] landings = { 2, 2, 8 };
		for (final float x : landings)
			run(new Runnable() {
				@Override
				public void run() {
					shuttlecock.holdingPlayer = null;
					shuttlecock.tFloorAssessScheduled = -1;
					shuttlecock.pos1.set(x, 1.02f, -6);
					shuttlecock.posI.set(x, 1.1f, 0.2f);
					shuttlecock.velocity.set(0, -0.1f, 0);
					shuttlecock.process(grid(), shuttlecock.getRenderTime());
				}
			});
		assertEquals(2, map.playerScore);
		assertEquals(1, map.enemyScore);
		IngameUI ui = grid().ingameUI;
		assertTrue(ui.playerGainedElm.isAttached() && ui.enemyGainedElm.isAttached());
		assertEquals("2", text(ui.playerScoreElm));
		assertTrue("the player's fans turn sad after the enemy's point", waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Crowd fans = map.playerCrowd;
				for (int c = 0; c < fans.crowdTypes.length; c++)
					if (fans.animBaseLayers[c].getAnimation() != fans.crowdTypes[c].anims[2])
						return false;
				return true;
			}
		}, 60));
		final int level = grid().level;
		int calls = platformCalls.size();
		score(5, 6);
		score(1, 0);
		assertFalse("8-7 plays on", grid().endgameUI.isAttached());
		score(1, 0);
		assertEquals(EndgameStatus.WIN, grid().endgameUI.endgameStatus);
		assertTrue(grid().endgameUI.isAttached() && !ui.isAttached());
		assertEquals(level + 1, grid().level);
		assertEquals(level + 1, new Grid().level);
		assertEquals("[showAdOnGameOver, postSmashPoints 20]", platformCalls.subList(calls, platformCalls.size()).toString());
		toFrontMenu();
		startMatch(true);
		score(0, 8);
		assertEquals(EndgameStatus.LOSE, grid().endgameUI.endgameStatus);
		assertEquals(level + 1, grid().level);
	}

	/** Pause: the button (or the window losing focus) freezes the match and shows the paused menu; back resumes; menu returns to the front menu. */
	@Test
	public void pauseFreezesMatch() throws Exception {
		startMatch(true);
		final GridMap map = grid().map;
		final EndgameUI endgame = grid().endgameUI;
		tap(grid().ingameUI.pauseButton);
		play(0.2f);
		assertEquals(EndgameStatus.PAUSED, endgame.endgameStatus);
		assertTrue(endgame.isAttached());
		assertEquals(0, map.timeMultiplier, 0);
		float time = map.shuttlecock.getRenderTime();
		play(0.2f);
		assertEquals(time, map.shuttlecock.getRenderTime(), 0);
		tap(endgame.backButton);
		assertFalse(endgame.isAttached());
		assertEquals(1, map.timeMultiplier, 0);
		assertTrue(grid().ingameUI.isAttached());
		run(new Runnable() {
			@Override
			public void run() {
				grid().pause();
			}
		});
		assertTrue(endgame.isAttached());
		assertEquals(0, map.timeMultiplier, 0);
		play(0.2f);
		tap(endgame.menuButton);
		assertTrue(grid().frontUI.isAttached());
		assertFalse(grid().ingameUI.isAttached() || endgame.isAttached());
	}

	/** After a win or a loss: back starts a new match, menu returns to the front menu. */
	@Test
	public void afterMatchBackOrMenu() throws Exception {
		startMatch(true);
		GridMap first = grid().map;
		score(8, 0);
		play(0.2f);
		int calls = platformCalls.size();
		tap(grid().endgameUI.backButton);
		assertNotSame(first, grid().map);
		assertFalse(grid().map.player.isAutoAI);
		assertEquals(0, grid().map.playerScore);
		assertTrue(grid().ingameUI.isAttached() && !grid().endgameUI.isAttached());
		assertTrue(platformCalls.subList(calls, platformCalls.size()).contains("hideAdOnGameOver"));
		score(0, 8);
		play(0.2f);
		tap(grid().endgameUI.menuButton);
		assertTrue(grid().frontUI.isAttached() && grid().map.player.isAutoAI);
	}

	/** Saved state: the rank button shows the saved level after a restart. */
	@Test
	public void rankShowsSavedLevel() throws Exception {
		run(new Runnable() {
			@Override
			public void run() {
				grid().level = 4;
				grid().commitSaveState();
				grid().level = 0;
				grid().reloadSaveState();
			}
		});
		toFrontMenu();
		assertEquals("4", text(grid().frontUI.rankButton));
	}

	/** Sign-in and sign-out with the stand-in: name, welcome text, score and login/logout button follow; posted points add up. */
	@Test
	public void signInAndOut() throws Exception {
		final FrontUI ui = grid().frontUI;
		tap(ui.smashLoginButton);
		play(0.1f);
		assertFalse("no player named: still Guest", grid().playerLoggedIn);
		System.setProperty("smash.player", "Ana");
		System.setProperty("smash.score", "120");
		try {
			tap(ui.smashLoginButton);
			play(0.1f);
			assertTrue(grid().playerLoggedIn);
			assertEquals("Welcome Ana !", text(ui.smashNameText));
			assertEquals("120", text(ui.smashScoreText));
			assertTrue(ui.smashLogoutButton.isAttached());
			run(new Runnable() {
				@Override
				public void run() {
					com.accurve.game17.Game.game.platform.postSmashPoints(20, "test");
				}
			});
			play(0.1f);
			assertEquals("140", text(ui.smashScoreText));
			tap(ui.smashLogoutButton);
			play(0.1f);
			assertFalse(grid().playerLoggedIn);
			assertEquals("Welcome Guest !", text(ui.smashNameText));
			assertEquals("0", text(ui.smashScoreText));
			assertTrue(ui.smashLoginButton.isAttached());
		} finally {
			System.clearProperty("smash.player");
			System.clearProperty("smash.score");
		}
	}

	/** Store ("coming soon") and Facebook share (the rank text) reach the platform; rank is only logged. */
	@Test
	public void buttonsReachPlatform() throws Exception {
		FrontUI ui = grid().frontUI;
		int calls = platformCalls.size();
		tap(ui.rankButton);
		assertEquals(calls, platformCalls.size());
		tap(ui.storeButton);
		tap(ui.facebookButton);
		assertEquals("showComingSoon", platformCalls.get(calls));
		assertTrue(platformCalls.get(calls + 1).startsWith("facebookShareRank Rank " + grid().level + "!"));
	}
}
