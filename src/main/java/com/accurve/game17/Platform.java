package com.accurve.game17;

/** The outside services the menus reach: ads, sharing, the Smash account and the store. */
public interface Platform {

	void facebookShareRank(String name, String description);

	void showAdOnGameOver();

	void hideAdOnGameOver();

	void postSmashPoints(int points, String description);

	/** A successful sign-in reaches the game through Globals.grid.setPlayer(name, score). */
	void startSmashLogin();

	/** Reaches the game through Globals.grid.setPlayer(null, 0). */
	void startSmashLogout();

	void showComingSoon();
}
