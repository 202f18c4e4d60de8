/*
 * Overlay menu over the grid that serves as the pause screen and the win or lose screen, chosen by
 * endgameStatus. The caller must set endgameStatus before the menu is shown. recreate then pauses
 * the map, picks the status art and sound, and attaches the buttons that status allows. release
 * undoes this: it resumes play after a pause, or hides the game-over ad otherwise. The back button
 * closes the menu and restarts the map after a win or loss. The menu button goes to the front UI,
 * and the share button posts the current level.
 */
package game17.grid;

import com.accurve.game17.Game;

import sengine.animation.Animation;
import sengine.animation.CompoundAnim;
import sengine.animation.FadeAnim;
import sengine.animation.ScaleAnim;
import sengine.audio.Audio;
import sengine.audio.Sound;
import sengine.calc.LinearGraph;
import sengine.calc.QuadraticGraph;
import sengine.graphics2d.Sprite;
import sengine.materials.ColorAttribute;
import sengine.ui.Clickable;
import sengine.ui.Menu;
import sengine.ui.StaticSprite;
import sengine.ui.UIElement;
import sengine.ui.UIElement.Metrics;

public class EndgameUI extends Menu<Grid> {

    static final String TAG = "EndgameUI";

    public static enum EndgameStatus {
	PAUSED,
	WIN,
	LOSE
    }

    /**
     * Read by both recreate and release; MenuButton sets it to null, which release treats like WIN
     * or LOSE, so the ad is hidden and the map is not resumed.
     */
    public EndgameStatus endgameStatus = EndgameStatus.PAUSED;

    Audio.Sound gameOverSound = Sound.load("sounds/vo-game-over.ogg");
    Audio.Sound levelUpSound = Sound.load("sounds/vo-level-up.ogg");

    StaticSprite bgElm;
    StaticSprite statusElm;

    Sprite pausedStatus;
    Sprite loseStatus;
    Sprite winStatus;

    public static class BackButton extends Clickable<Grid> {
	public BackButton(UIElement<?> viewport, Metrics metrics,
		Sprite buttonUp, Sprite buttonDown,
		Animation startAnim, Animation idleAnim, Animation pressedAnim, Animation releasedAnim, Animation endAnim) {
	    super(viewport, metrics, buttonUp, buttonDown, startAnim, idleAnim, pressedAnim, releasedAnim, endAnim);
	}

	@Override
	public boolean activated(Grid v) {
	    v.endgameUI.informBackButton(v);
	    return false;
	}
    }
    BackButton backButton;

    public static class MenuButton extends Clickable<Grid> {
	public MenuButton(UIElement<?> viewport, Metrics metrics, Sprite buttonUp, Sprite buttonDown,
		Animation startAnim, Animation idleAnim, Animation pressedAnim, Animation releasedAnim, Animation endAnim) {
	    super(viewport, metrics, buttonUp, buttonDown, startAnim, idleAnim, pressedAnim, releasedAnim, endAnim);
	}

	@Override
	public boolean activated(Grid v) {
	    v.endgameUI.endgameStatus = null;
	    v.endgameUI.detach();
	    v.ingameUI.detach();
	    v.frontUI.attach(v);
	    return false;
	}
    }
    MenuButton menuButton;

    public static class FacebookButton extends Clickable<Grid> {
	public FacebookButton(UIElement<?> viewport, Metrics metrics,
		Sprite buttonUp, Sprite buttonDown,
		Animation startAnim, Animation idleAnim, Animation pressedAnim, Animation releasedAnim, Animation endAnim) {
	    super(viewport, metrics, buttonUp, buttonDown, startAnim, idleAnim, pressedAnim, releasedAnim, endAnim);
	}

	@Override
	public boolean activated(Grid v) {
	    // After a win, recreate has already incremented v.level, so the shared rank is the new
	    // level.
	    String fbPostName = "Rank " + v.level + "!, I'm getting closer to winning my new Huawei phone!";
	    String fbPostDescription = "Let's play ShuttleSmash and win many awesome prizes for GrandCup 2014!";
	    Game.game.platform.facebookShareRank(fbPostName, fbPostDescription);
	    return false;
	}
    }
    FacebookButton facebookButton;

    public EndgameUI() {
	// Both parts run together over 0.15 seconds: opacity goes from 0 to 1 while scale eases from
	// 0.7 to 1; fadeDisappearAnim reverses this.
	Animation fadeAppearAnim = new CompoundAnim(0.15f, new Animation[] {
		new FadeAnim(1, new LinearGraph(0, 1, 1)),
		new ScaleAnim(1, new QuadraticGraph(0.7f, 1, 1, 0, true)) },
		new float[] { 1, 1 });
	Animation fadeDisappearAnim = new CompoundAnim(0.15f, new Animation[] {
		new FadeAnim(1, new LinearGraph(1, 0, 1)),
		new ScaleAnim(1, new QuadraticGraph(1, 0.7f, 1, 0, false)) },
		new float[] { 1, 1 });
	// Buttons use the same sprite for up and down, so these scale-to-0.8 and scale-back animations
	// are the only press feedback.
	float pressedSize = 0.8f;
	Animation pressedAnim = new ScaleAnim(0.3f, new QuadraticGraph(1, pressedSize, 1, 0, true));
	Animation releasedAnim = new ScaleAnim(0.3f, new QuadraticGraph(pressedSize, 1, 1, 0, true));

	Sprite mat = Sprite.load("mainui/underlay-ingame.png");
	ColorAttribute color = mat.getAttribute(ColorAttribute.class);
	// color.current.set returns the colour, so both base and current become white at 75% opacity.
	color.base.set(color.current.set(1, 1, 1, 0.75f));
	// The dimming underlay is attached once and kept for the menu's lifetime; no field refers to
	// it.
	new StaticSprite(viewport, new Metrics(0, 0, 1, 0, 0, 0),
		mat, new FadeAnim(1, new LinearGraph(0, 1, 1)), null, null).attach();
	bgElm = new StaticSprite(viewport, new Metrics(0, 0, 0.4f, 0, -0.07f, 0),
		Sprite.load("mainui/ingame-menu-bg.png"),
		fadeAppearAnim, null, fadeDisappearAnim);
	statusElm = new StaticSprite(bgElm, new Metrics(0, 0, 1.2f, 0, 0.6f, 0),
		Sprite.load("mainui/paused.png"),
		fadeAppearAnim, null, fadeDisappearAnim);

	pausedStatus = Sprite.load("mainui/paused.png");
	loseStatus = Sprite.load("mainui/you-lost.png");
	winStatus = Sprite.load("mainui/you-win.png");

	mat = Sprite.load("mainui/back-button.png");
	backButton = new BackButton(bgElm, new Metrics(0, 0, 0.18831168f, 0, -0.2244898f, -0.34632036f), mat, mat,
		fadeAppearAnim, null, pressedAnim, releasedAnim, fadeDisappearAnim);
	mat = Sprite.load("mainui/leaderboards-button.png");
	menuButton = new MenuButton(bgElm, new Metrics(0, 0, 0.18831168f, 0, -0.2244898f, -0.09307359f), mat, mat,
		fadeAppearAnim, null, pressedAnim, releasedAnim, fadeDisappearAnim);
	mat = Sprite.load("mainui/fb-button.png");
	facebookButton = new FacebookButton(bgElm, new Metrics(0, 0, 0.18831168f, 0, -0.2244898f, 0.22077923f), mat, mat,
		fadeAppearAnim, null, pressedAnim, releasedAnim, fadeDisappearAnim);

	// Background and status art stay attached permanently, while the buttons are attached per
	// showing in recreate, so the share button appears only after a win or loss.
	bgElm.attach();
	statusElm.attach();
    }

    void informBackButton(Grid v) {
	if (endgameStatus != EndgameStatus.PAUSED) {
	    // Only a finished match restarts the map; after a pause, release resumes the existing map
	    // instead.
	    v.resetMap(false, false);
	}
	detachWithAnim();
    }

    @Override
    protected void recreate(Grid v) {
	// Pauses on every showing; only release with PAUSED resumes it.
	v.map.pause();
	backButton.attach();
	menuButton.attach();
	if (endgameStatus != EndgameStatus.PAUSED) {
	    v.ingameUI.detach();
	    Game.game.platform.showAdOnGameOver();
	}

	if (endgameStatus == EndgameStatus.PAUSED) {
	    statusElm.setVisuals(pausedStatus);
	    Audio.pauseMusic();
	} else if (endgameStatus == EndgameStatus.WIN) {
	    statusElm.setVisuals(winStatus);
	    levelUpSound.play(1, 1);
	    // Raises the level and saves it before the share button can read it.
	    v.level++;
	    v.commitSaveState();
	    facebookButton.attach();
	    Game.game.platform.postSmashPoints(20, "Points for winning match with " + v.map.playerScore + "," + v.map.enemyScore);
	} else {
	    statusElm.setVisuals(loseStatus);
	    gameOverSound.play(1, 1);
	    facebookButton.attach();
	}
    }

    @Override
    protected void release(Grid v) {
	if (endgameStatus == EndgameStatus.PAUSED) {
	    Audio.resumeMusic(true);
	    v.map.resume();
	    v.ingameUI.attach(v);
	} else {
	    Game.game.platform.hideAdOnGameOver();
	}
	backButton.detach();
	menuButton.detach();
	facebookButton.detach();
    }
}
