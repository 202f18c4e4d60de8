/*
 * Builds and runs the front menu that sits over a demo map. The constructor creates every sprite,
 * text box and button once, but most stay detached. They are attached together, with a Smash login
 * request, when render finds both the play button and the splash toast detached. recreate shows
 * the saved level on the rank button and asks Grid for a demo map. The nested Clickable subclasses
 * turn presses into Grid or platform calls, and PlayButton detaches the whole menu after starting
 * a real map. Grid.setPlayer feeds login results back through the shared text fields and
 * updateLoginStatus.
 */
package game17.grid;

import com.accurve.game17.Game;

import game17.grid.EndgameUI.FacebookButton;
import sengine.Sys;
import sengine.animation.Animation;
import sengine.animation.CompoundAnim;
import sengine.animation.FadeAnim;
import sengine.animation.ScaleAnim;
import sengine.calc.LinearGraph;
import sengine.calc.QuadraticGraph;
import sengine.graphics2d.Font;
import sengine.graphics2d.Font.Alignment;
import sengine.graphics2d.Font.HAlignment;
import sengine.graphics2d.Font.Style;
import sengine.graphics2d.Sprite;
import sengine.materials.ColorAttribute;
import sengine.ui.Clickable;
import sengine.ui.Menu;
import sengine.ui.StaticSprite;
import sengine.ui.TextBox;
import sengine.ui.Toast;
import sengine.ui.UIElement;
import sengine.ui.UIElement.Metrics;

public class FrontUI extends Menu<Grid> {

	static final String TAG = "FrontUI";

	// SmashII
	TextBox smashNameText;
	/**
	 * Child of smashNameText, so it is placed relative to the name text; render attaches it.
	 */
	StaticSprite smashScoreBg;
	TextBox smashScoreText;
	/**
	 * Both buttons use the same parent and Metrics, so they occupy one spot; updateLoginStatus
	 * swaps which one is shown.
	 */
	SmashLoginButton smashLoginButton;
	SmashLogoutButton smashLogoutButton;

	// buttons
	PlayButton playButton, tutorialButton;
	RankButton rankButton;
	StoreButton storeButton;

	// activation toast
	Toast frontSplash;
	/**
	 * Parented to rankButton with the same Metrics the tutorial button uses under playButton.
	 */
	FacebookButton facebookButton;

	// misc
	StaticSprite logo;
	TextBox version;

	/**
	 * Called by Grid.setPlayer after the player fields change: a logged-in player gets the logout
	 * button, anyone else the login button, and the other one goes through detachWithAnim.
	 */
	public void updateLoginStatus(Grid grid) {
		if (grid.playerLoggedIn) {
			smashLoginButton.detachWithAnim();
			smashLogoutButton.attach();
		} else {
			smashLoginButton.attach();
			smashLogoutButton.detachWithAnim();
		}
	}
	/**
	 * Only the underlay, the score text and the splash toast are attached here; everything else
	 * waits for render, which attaches the rest once the splash has gone.
	 */
	public FrontUI() {
		// STEP is the length of every start, appear and disappear animation below; press and
		// release use 0.3 instead.
		final float STEP = 0.15f;
		final Animation fadeStartAnim = new FadeAnim(STEP, new LinearGraph(
				0f, 1f, 1f));
		// Fade and scale run together, with a scale graph going from 0.7 to 1, so buttons grow in
		// as they fade in.
		final Animation fadeAppearAnim = new CompoundAnim(STEP, new Animation[] {
				new FadeAnim(1f, new LinearGraph(0f, 1f, 1f)),
				new ScaleAnim(1f, new QuadraticGraph(.7f, 1f, 1f, 0f, true)) },
				new float[] { 1f, 1f });

		// Mirror of fadeAppearAnim (fade 1 to 0, scale 1 to 0.7), used as each button's end
		// animation.
		final Animation fadeDisappearAnim = new CompoundAnim(STEP,
				new Animation[] {
						new FadeAnim(1f, new LinearGraph(1f, 0f, 1f)),
						new ScaleAnim(1f, new QuadraticGraph(1f, .7f, 1f, 0f,
								false)) }, new float[] { 1f, 1f });

		final Animation pressedAnim = new ScaleAnim(.3f, new QuadraticGraph(1f,
				.8f, 1f, 0f, true));
		final Animation releasedAnim = new ScaleAnim(.3f, new QuadraticGraph(
				.8f, 1f, 1f, 0f, true));

		final float BUTTON_WIDTH = 0.4f;
		final float BUTTON_HEIGHT = 0f;
		// Each button after play adds BUTTON_STEP to buttonYOffset, so play, rank and store get
		// 0.1, -0.1 and -0.3 while buttonXOffset stays 0.28.
		final float BUTTON_STEP = -0.2f;
		final float BUTTON_PARENT_XOFFSET = 0.28f;
		final float BUTTON_PARENT_YOFFSET = 0.1f;
		float buttonXOffset = BUTTON_PARENT_XOFFSET;
		float buttonYOffset = BUTTON_PARENT_YOFFSET;

		final float SMASH_WIDTH = 0.35f;
		final float SMASH_HEIGHT = 0f;
		final float SMASH_XOFFSET = 0.37f;
		final float SMASH_YOFFSET = 0.28f;

		// One font instance is shared by every text box and by the rank button's label.
		Font mainFont = new Font("mainui/forgotbi.ttf", 64);

		Sprite underlaySprite = Sprite.load("mainui/underlay-front.png");
		ColorAttribute underlayColor = underlaySprite.getAttribute(ColorAttribute.class);
		// Base and current colour are both set to white at 0.75 alpha, so the underlay is
		// translucent from its first frame.
		underlayColor.base.set(underlayColor.current.set(1, 1, 1,
				0.75f));
		// Attached at once and kept in no field, so it stays for the life of the menu.
		new StaticSprite(viewport,
				new Metrics(0, 0, 1, 0f, 0, 0), underlaySprite, null, null,
				null).attach();


		// Parent of the score background and the login/logout buttons; shows the guest greeting
		// until Grid.setPlayer replaces it.
		smashNameText = new TextBox(viewport, new Metrics(
				0, 0, SMASH_WIDTH, SMASH_HEIGHT, SMASH_XOFFSET, SMASH_YOFFSET), mainFont,
				Alignment.CENTER, HAlignment.CENTER, 0.11619048f, fadeStartAnim,
				null, null);
		smashNameText.setText("Welcome Guest !");

		smashScoreBg = new StaticSprite(smashNameText,
		new Metrics(0, 0, 0.53269841269841263f, 0,
				-1.2185793f, -0.23492063492063492f),
		Sprite.load("mainui/smashpoints-bg.png"),
				fadeStartAnim, null, null);

		smashScoreText = new TextBox(smashScoreBg, new Metrics(
				0, 0, 0.70679380214692123f, 0, 0f, 0.11442193313264107f), mainFont,
				Alignment.CENTER, HAlignment.CENTER, 0.22428331f, fadeStartAnim,
				null, null);
		smashScoreText.setText("0");
		// Attached now, unlike its parent smashScoreBg, which render attaches later.
		smashScoreText.attach();
		{

			Sprite buttonSprite = Sprite.load("mainui/login-button.png");
			// One sprite serves as both up and down image; press feedback comes from pressedAnim
			// and releasedAnim.
			smashLoginButton = new SmashLoginButton(smashNameText,
					new Metrics(
							0, 0, 0.42476190476190473f, 0, -1.2076503f, 0.28761904761904761f),
					buttonSprite, buttonSprite, fadeAppearAnim,
					null,
					pressedAnim, releasedAnim, fadeDisappearAnim);

			buttonSprite = Sprite.load("mainui/logout-button.png");
			smashLogoutButton = new SmashLogoutButton(smashNameText,
					new Metrics(
							0, 0, 0.42476190476190473f, 0, -1.2076503f, 0.28761904761904761f),
					buttonSprite, buttonSprite, fadeAppearAnim,
					null, pressedAnim, releasedAnim, fadeDisappearAnim);
		}


		// create buttons
		// // play
		{
			Sprite buttonSprite = Sprite.load("mainui/play-button.png");
			// showTutorial is false, so Grid forces the tutorial only on the first real game of a
			// save with no tutorial recorded.
			playButton = new PlayButton(
					viewport,
					new Metrics(
							0, 0, BUTTON_WIDTH, BUTTON_HEIGHT, buttonYOffset, buttonXOffset),
					buttonSprite, buttonSprite, fadeAppearAnim, null, pressedAnim, releasedAnim,
					fadeDisappearAnim, false);
		}
		// // tutorial
		{
			Sprite buttonSprite = Sprite
					.load("mainui/tutorial-button.png");
			// Child of playButton; showTutorial true makes every press start a map with the
			// tutorial.
			tutorialButton = new PlayButton(playButton, new Metrics(
					-0.70F, 0f, 0.18700787401574804f, 0, 0f, -0.5f
					),
					buttonSprite,
					buttonSprite, fadeAppearAnim, null, pressedAnim, releasedAnim, fadeDisappearAnim,
					true);
		}
		// // rank
		{
			// Moves rank one BUTTON_STEP from play (0.1 to -0.1).
			buttonYOffset += BUTTON_STEP;

			Sprite buttonSprite = Sprite.load("mainui/rank-button.png");
			rankButton = new RankButton(viewport, new Metrics(
							0, 0, BUTTON_WIDTH, BUTTON_HEIGHT, buttonYOffset, buttonXOffset),
					buttonSprite, buttonSprite, fadeAppearAnim, null, pressedAnim, releasedAnim,
					fadeDisappearAnim);
			// The label starts at "0"; recreate replaces it with Grid.level.
			rankButton.setTextVisuals(mainFont, new Style(-2f / 41f, 0.05691057f, 0.5081301f,
					0.188f, Alignment.CENTER), "0");
		}
		// // store
		{
			// Store lands at -0.3.
			buttonYOffset += BUTTON_STEP;

			Sprite buttonSprite = Sprite.load("mainui/shop-button.png");
			storeButton = new StoreButton(viewport, new Metrics(
					0, 0, BUTTON_WIDTH, BUTTON_HEIGHT, buttonYOffset, buttonXOffset),
					buttonSprite, buttonSprite, fadeAppearAnim, null, pressedAnim, releasedAnim,
					fadeDisappearAnim);
		}

		// activation toast
		{
			// Attached immediately; render holds back the rest of the menu until this toast is no
			// longer attached.
			frontSplash = new Toast(viewport, new Metrics(
					0, 0, 1, 0, 0, 0), Sprite
					.load("mainui/splash.png"), 3f, null, null,
					new FadeAnim(1f, new LinearGraph(1f, 0f, 1f)));
			frontSplash.attach();
		}

		// social buttons
		{
			Sprite buttonSprite = Sprite.load("mainui/fb-button.png");
			// Uses the same Metrics as the tutorial button, so it sits beside rank the way the
			// tutorial button sits beside play.
			facebookButton = new FacebookButton(rankButton,
					new Metrics(
					-0.70F, 0f, 0.18700787401574804f, 0, 0f, -0.5f
					),buttonSprite,buttonSprite, fadeAppearAnim, null, pressedAnim, releasedAnim, fadeDisappearAnim);

		}

		// create misc
		// // game logo
		{
			Sprite logoSprite = Sprite.load("mainui/logo.png");
			logo = new StaticSprite(viewport,
					new Metrics(0.5f, 0f, 0.3f, -0.5f, 0.5f, -0.5f), logoSprite,
					fadeStartAnim, null, null);
		}
		// // version
		{
			version = new TextBox(viewport, new Metrics(
					0.6f, 0f, 0.3f, 0.5f, -0.5f, -0.5f),
					mainFont, Alignment.LEFT, HAlignment.CENTER, 0.3f,
					fadeStartAnim, null, null);
			// Fixed text; nothing in this code changes it later.
			version.setText("BETA VERSION");
		}
	}

	/**
	 * Refreshes the rank label from the saved level, then starts a demo map; with isDemo true,
	 * Grid neither forces the tutorial nor attaches the in-game UI.
	 */
	@Override
	protected void recreate(Grid universe) {
		rankButton.setText(Integer.toString(universe.level));
		universe.resetMap(true, false);
	}

	@Override
	protected void render(Grid universe, float interpolation, float renderTime) {
		// Runs every frame, but the guard passes only while play is detached and the splash is
		// gone; after the attaches below it fails again until playButton is detached.
		if (!playButton.isAttached() && !frontSplash.isAttached()) {
			// A login is requested each time the menu content appears; its result reaches the UI
			// through Grid.setPlayer.
			Game.game.platform.startSmashLogin();
			logo.attach();
			playButton.attach();
			tutorialButton.attach();
			rankButton.attach();
			storeButton.attach();
			facebookButton.attach();

			smashNameText.attach();
			smashScoreBg.attach();
			// Attached whatever the login state; updateLoginStatus swaps it for the logout button
			// when setPlayer reports a logged-in player.
			smashLoginButton.attach();
			version.attach();
		}
	}

	/**
	 * Shared by the play and tutorial buttons; showTutorial is the only difference between them.
	 */
	public static class PlayButton extends Clickable<Grid> {

		public final boolean showTutorial;

		public PlayButton(UIElement<?> parent, Metrics metrics, Sprite up,
				Sprite down, Animation startAnim, Animation keepAnim,
				Animation pressedAnim, Animation unpressedAnim,
				Animation endAnim, boolean showTutorial) {
			super(parent, metrics, up, down, startAnim, keepAnim,
					pressedAnim, unpressedAnim, endAnim);
			this.showTutorial = showTutorial;
		}

		@Override
		public boolean activated(Grid universe) {
			// The real map and in-game UI are set up through resetMap before the front menu is
			// removed.
			universe.resetMap(false, this.showTutorial);
			universe.frontUI.detach();
			return false;
		}
	}

	public static class RankButton extends Clickable<Grid> {

		public RankButton(UIElement<?> parent, Metrics metrics, Sprite up,
				Sprite down, Animation startAnim, Animation keepAnim,
				Animation pressedAnim, Animation unpressedAnim,
				Animation endAnim) {
			super(parent, metrics, up, down, startAnim, keepAnim,
					pressedAnim, unpressedAnim, endAnim);
		}

		@Override
		public boolean activated(Grid universe) {
			// Only logs the press; no screen is opened.
			Sys.debug(TAG, "Activated " + this);
			return false;
		}
	}

	public static class SmashLoginButton extends Clickable<Grid> {

		public SmashLoginButton(UIElement<?> parent, Metrics metrics, Sprite up,
				Sprite down, Animation startAnim, Animation keepAnim,
				Animation pressedAnim, Animation unpressedAnim,
				Animation endAnim) {
			super(parent, metrics, up, down, startAnim, keepAnim,
					pressedAnim, unpressedAnim, endAnim);
		}

		@Override
		public boolean activated(Grid universe) {
			// Same platform call render makes when the menu appears.
			Game.game.platform.startSmashLogin();
			return false;
		}
	}

	public static class SmashLogoutButton extends Clickable<Grid> {

		public SmashLogoutButton(UIElement<?> parent, Metrics metrics, Sprite up,
				Sprite down, Animation startAnim, Animation keepAnim,
				Animation pressedAnim, Animation unpressedAnim,
				Animation endAnim) {
			super(parent, metrics, up, down, startAnim, keepAnim,
					pressedAnim, unpressedAnim, endAnim);
		}

		@Override
		public boolean activated(Grid universe) {
			Game.game.platform.startSmashLogout();
			return false;
		}
	}

	public static class StoreButton extends Clickable<Grid> {

		public StoreButton(UIElement<?> parent, Metrics metrics, Sprite up,
				Sprite down, Animation startAnim, Animation keepAnim,
				Animation pressedAnim, Animation unpressedAnim,
				Animation endAnim) {
			super(parent, metrics, up, down, startAnim, keepAnim,
					pressedAnim, unpressedAnim, endAnim);
		}

		@Override
		public boolean activated(Grid universe) {
			// The store press only triggers the platform's coming-soon notice.
			Game.game.platform.showComingSoon();
			return false;
		}
	}

}
