package com.accurve.game17.desktop;

import com.accurve.game17.Platform;
import com.badlogic.gdx.Gdx;

import game17.grid.Globals;

/**
 * Stand-in for the outside services behind Game.platform (ads, Facebook sharing, the Smash account
 * and the store), which cannot be had here. Each call is logged. Sign-in succeeds only when the
 * system properties smash.player and smash.score name a player and a score; otherwise the player
 * stays Guest. Posted points add to the signed-in player's score.
 */
public class DesktopPlatform implements Platform {
	static final String TAG = "Platform";

	boolean signedIn = false;
	String player = null;
	int score = 0;

	@Override
	public void facebookShareRank(String name, String description) {
		Gdx.app.log(TAG, "Facebook share: " + name + " / " + description);
	}

	@Override
	public void showAdOnGameOver() {
		Gdx.app.log(TAG, "Ad shown on game over");
	}

	@Override
	public void hideAdOnGameOver() {
		Gdx.app.log(TAG, "Ad hidden");
	}

	@Override
	public void postSmashPoints(int points, String description) {
		Gdx.app.log(TAG, "Smash points posted: " + points + " (" + description + ")");
		if (!signedIn) {
			Gdx.app.log(TAG, "Points dropped: nobody is signed in");
			return;
		}
		score += points;
		Globals.grid.setPlayer(player, score);
	}

	@Override
	public void startSmashLogin() {
		String name = System.getProperty("smash.player");
		String points = System.getProperty("smash.score");
		Gdx.app.log(TAG, "Smash sign-in asked");
		if (name == null || name.isEmpty() || points == null || !points.matches("\\d+")) {
			Gdx.app.log(TAG, "Smash sign-in failed: smash.player and smash.score are not set");
			return;
		}
		signedIn = true;
		player = name;
		score = Integer.parseInt(points);
		Gdx.app.log(TAG, "Smash signed in: " + player + ", " + score);
		Globals.grid.setPlayer(player, score);
	}

	@Override
	public void startSmashLogout() {
		Gdx.app.log(TAG, "Smash signed out: " + player);
		signedIn = false;
		player = null;
		score = 0;
		Globals.grid.setPlayer(null, 0);
	}

	@Override
	public void showComingSoon() {
		Gdx.app.log(TAG, "Store: coming soon");
	}
}
