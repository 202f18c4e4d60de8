/*
 * Builds and drives the in-match HUD for a Grid. It consists of a bottom bar holding player and
 * enemy scores and names, per-side shot-name labels, serve markers and plus-one toasts, plus a
 * pause button and two tutorial prompts placed directly on the viewport. The constructor creates
 * every element once but attaches only the bar, the score and name boxes and the pause button. The
 * rest are attached and detached later through the public inform, show and clear methods. recreate
 * resets names, scores and transient elements for a new match, and release removes the tutorial
 * prompts.
 */
package game17.grid;

import sengine.animation.Animation;
import sengine.animation.CompoundAnim;
import sengine.animation.FadeAnim;
import sengine.animation.MoveAnim;
import sengine.animation.NullAnim;
import sengine.animation.RotateAnim;
import sengine.animation.ScaleAnim;
import sengine.animation.SequenceAnim;
import sengine.calc.CompoundGraph;
import sengine.calc.ConstantGraph;
import sengine.calc.Graph;
import sengine.calc.LinearGraph;
import sengine.calc.QuadraticGraph;
import sengine.calc.SetRandomizedSelector;
import sengine.calc.SineGraph;
import sengine.graphics2d.Font;
import sengine.graphics2d.Sprite;
import sengine.ui.Clickable;
import sengine.ui.Menu;
import sengine.ui.StaticSprite;
import sengine.ui.TextBox;
import sengine.ui.Toast;
import sengine.ui.UIElement;

public class IngameUI extends Menu<Grid>
{
	/**
	 * Pool of opponent names; recreate draws one per match through select().
	 */
	SetRandomizedSelector<String> enemyNames = new SetRandomizedSelector<>( new String[] {
		"Binoay", "Shah", "Azmi", "Rizar",	"Shariff", "Ashraf", "Reza", "Arip"
		} );

	/**
	 * Score and name boxes are children of the bar and are never detached here; only their text
	 * changes, on recreate and on each gain.
	 */
	TextBox playerScoreElm;
	TextBox enemyScoreElm;
	TextBox playerNameElm;
	TextBox enemyNameElm;
	TextBox playerShotNameElm;
	TextBox enemyShotNameElm;
	StaticSprite playerServeElm;
	StaticSprite enemyServeElm;
	Toast playerGainedElm;
	Toast enemyGainedElm;
	PauseButton pauseButton;

	Animation attentionAnim;
	StaticSprite tutorialDefendElm;
	StaticSprite tutorialSmashElm;

	public IngameUI()
	{
		// The bar sits on the viewport; its MoveAnims hold one axis constant at 0 and ease the
		// other between -0.2 and 0, inward as the start animation and outward as the end
		// animation.
		StaticSprite ingameBar = new StaticSprite(
			viewport,
			new UIElement.Metrics(0.0F, 0.0F, 0.6F, 0.5F, -0.5F, 0.0F), Sprite.load("mainui/bottom-bar.png"),
			new MoveAnim(1.0F, new ConstantGraph(0.0F, 1.0F), new QuadraticGraph(-0.2F, 0.0F, 1.0F, 0.0F, true)),
			null,
			new MoveAnim(1.0F, new ConstantGraph(0.0F, 1.0F), new QuadraticGraph(0.0F, -0.2F, 1.0F, 0.0F, false))
			);
		ingameBar.attach();

		Font forgottenFont = new Font("mainui/forgotbi.ttf");
		// Player and enemy elements form mirrored pairs whose metrics match except for the sign of
		// the last value; the player score is right-aligned while the enemy score is left-aligned.
		playerScoreElm = new TextBox(
			ingameBar,
			new UIElement.Metrics(0.0F, 0.0F, 0.16800644F, 0.0F, -0.115384616F, -0.11093248F),
			forgottenFont, Font.Alignment.RIGHT, Font.HAlignment.CENTER, 0.29186603F, null, null, null
			);
		playerScoreElm.attach();
		enemyScoreElm = new TextBox(
			ingameBar,
			new UIElement.Metrics(0.0F, 0.0F, 0.16800644F, 0.0F, -0.115384616F, 0.11093248F),
			forgottenFont, Font.Alignment.LEFT, Font.HAlignment.CENTER, 0.29186603F, null, null, null
			);
		enemyScoreElm.attach();
		playerNameElm = new TextBox(
			ingameBar,
			new UIElement.Metrics(0.0F, 0.0F, 0.18890676F, 0.0F, -0.24038461F, -0.35932475F),
			forgottenFont, Font.Alignment.CENTER, Font.HAlignment.CENTER, 0.15319149F, null, null, null
			);
		playerNameElm.attach();
		enemyNameElm = new TextBox(
			ingameBar,
			new UIElement.Metrics(0.0F, 0.0F, 0.18890676F, 0.0F, -0.24038461F, 0.35932475F),
			forgottenFont, Font.Alignment.CENTER, Font.HAlignment.CENTER, 0.15319149F, null, null, null
			);
		enemyNameElm.attach();

		// Shot names fade in over 0.2 and fade out over 0.8; both labels share these Animation
		// objects and stay detached until a shot name arrives.
		Animation shotStartAnim = new FadeAnim(0.2F, new LinearGraph(0.0F, 1.0F, 1.0F));
		Animation shotEndAnim = new FadeAnim(0.8F, new LinearGraph(1.0F, 0.0F, 1.0F));
		playerShotNameElm = new TextBox(
			ingameBar,
			new UIElement.Metrics(0.0F, 0.0F, 0.23231511F, 0.0F, 0.39423078F, -0.3392283F),
			forgottenFont, Font.Alignment.CENTER, Font.HAlignment.CENTER, 0.15224913F, shotStartAnim, null, shotEndAnim
			);
		enemyShotNameElm = new TextBox(
			ingameBar,
			new UIElement.Metrics(0.0F, 0.0F, 0.23231511F, 0.0F, 0.39423078F, 0.3392283F),
			forgottenFont, Font.Alignment.CENTER, Font.HAlignment.CENTER, 0.15224913F, shotStartAnim, null, shotEndAnim
			);

		// Serve marker scales from 0 up to 1.6 and settles at 1 over 0.7, then loops a 0.4
		// rotation driven by a SineGraph followed by a 0.5 NullAnim pause, and on removal swells
		// to 1.6 before shrinking to 0 over 0.5.
		Animation serveStartAnim = new ScaleAnim(
			0.7F,
			new CompoundGraph(new Graph[] {
				new LinearGraph(0.0F, 1.6F, 0.5F),
				new LinearGraph(1.6F, 1.0F, 0.5F)
				}, false)
			);
		Animation serveIdleAnim = new SequenceAnim(
			new RotateAnim(
				0.4F,
				new SineGraph(1.0F, 3.0F, 0.0F, new LinearGraph(20.0F, 0.0F, 1.0F), null, null)
				),
			new NullAnim(0.5F)
			);
		Animation serveEndAnim = new ScaleAnim(
			0.5F,
			new CompoundGraph(new Graph[] {
				new LinearGraph(1.0F, 1.6F, 0.5F),
				new LinearGraph(1.6F, 0.0F, 0.5F)
				}, false)
			);
		playerServeElm = new StaticSprite(
			ingameBar,
			new UIElement.Metrics(0.0F, 0.0F, 0.0659164F, 0.0659164F, 0.0F, -0.086538464F, -0.17202573F),
			Sprite.load("mainui/score-bg-serve.png"),
			serveStartAnim, serveIdleAnim, serveEndAnim
			);
		// The enemy marker differs from the player's only in the sign of its fourth and last
		// metric values.
		enemyServeElm = new StaticSprite(
			ingameBar,
			new UIElement.Metrics(0.0F, 0.0F, 0.0659164F, -0.0659164F, 0.0F, -0.086538464F, 0.17202573F),
			Sprite.load("mainui/score-bg-serve.png"),
			serveStartAnim, serveIdleAnim, serveEndAnim
			);

		// The plus-one toast runs three phases in sequence: 0.4 fading in while moving from -1.2
		// to 0, 1.0 drifting from 0 to 0.4, then 0.4 fading out while moving from 0.4 to 1.6, 1.8
		// in total.
		Animation gainedAnim = new SequenceAnim(
			new CompoundAnim(
				0.4F,
				new Animation[] {
					new FadeAnim(1.0F, new LinearGraph(0.0F, 1.0F, 1.0F)),
					new MoveAnim(1.0F, new ConstantGraph(0.0F, 1.0F), new LinearGraph(-1.2F, 0.0F, 1.0F))
				}, new float[] {
					1.0F, 1.0F
				}
				),
			new MoveAnim(1.0F, new ConstantGraph(0.0F, 1.0F), new LinearGraph(0.0F, 0.4F, 1.0F)),
			new CompoundAnim(
				0.4F,
				new Animation[] {
					new FadeAnim(1.0F, new LinearGraph(1.0F, 0.0F, 1.0F)),
					new MoveAnim(1.0F, new ConstantGraph(0.0F, 1.0F), new LinearGraph(0.4F, 1.6F, 1.0F))
				}, new float[] {
					1.0F, 1.0F
				}
			)
		);
		playerGainedElm = new Toast(
			ingameBar,
			new UIElement.Metrics(0.0F, 0.0F, 0.07475884F, 0.0F, 0.6730769F, -0.062700965F),
			Sprite.load("mainui/plus-one.png"),
			0.0F, gainedAnim, null, null
			);
		enemyGainedElm = new Toast(
			ingameBar,
			new UIElement.Metrics(0.0F, 0.0F, 0.07475884F, 0.0F, 0.6730769F, 0.062700965F),
			Sprite.load("mainui/plus-one.png"),
			0.0F, gainedAnim, null, null
			);

		// Shared by both scale graphs so pressing shrinks the button from 1 to this size and
		// releasing grows it back from the same value.
		float pressedSize = 0.8F;
		Animation pressedAnim = new ScaleAnim(0.3F, new QuadraticGraph(1.0F, pressedSize, 1.0F, 0.0F, true));
		Animation releasedAnim = new ScaleAnim(0.3F, new QuadraticGraph(pressedSize, 1.0F, 1.0F, 0.0F, true));
		Sprite mat = Sprite.load("mainui/pause-button.png");
		// The same sprite serves as the up and down image, so press feedback comes only from the
		// scale animations.
		pauseButton = new PauseButton(
			viewport, new UIElement.Metrics(0.6F, -0.1F, 0.06F, -0.5F, 0.5F, -0.5F),
			mat, mat, null, null, pressedAnim, releasedAnim, null
			);
		pauseButton.attach();

		// Tutorial prompts fade and scale in from 0.7 over 0.15, loop slowScaleAnim over 1.5 while
		// shown, and fade and scale back to 0.7 over 0.15 on removal.
		Animation fadeAppearAnim = new CompoundAnim(
			0.15F,
			new Animation[] {
				new FadeAnim(1.0F, new LinearGraph(0.0F, 1.0F, 1.0F)),
				new ScaleAnim(1.0F, new QuadraticGraph(0.7F, 1.0F, 1.0F, 0.0F, true))
			}, new float[] {
				1.0F, 1.0F
			}
			);
		Animation fadeDisappearAnim = new CompoundAnim(
			0.15F,
			new Animation[] {
				new FadeAnim(1.0F, new LinearGraph(1.0F, 0.0F, 1.0F)),
				new ScaleAnim(1.0F, new QuadraticGraph(1.0F, 0.7F, 1.0F, 0.0F, false))
			}, new float[] {
				1.0F, 1.0F
			}
			);
		Animation slowScaleAnim = new ScaleAnim(
			1.5F,
			new SineGraph(1.0F, 1.0F, 0.0F, new ConstantGraph(0.01F, 1.0F), new ConstantGraph(1.0F, 1.0F), null)
			);
		// Kept as a field because showTutorialAttention starts a new instance of it on demand.
		attentionAnim = new RotateAnim(
			0.6F, new SineGraph(1.0F, 3.0F, 0.0F, new LinearGraph(10.0F, 0.0F, 1.0F), null, null)
			);
		tutorialDefendElm = new StaticSprite(
			viewport,
			new UIElement.Metrics(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F), Sprite.load("mainui/tutorial-defend.png"),
			fadeAppearAnim, slowScaleAnim, fadeDisappearAnim
			);
		tutorialSmashElm = new StaticSprite(
			viewport,
			new UIElement.Metrics(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F), Sprite.load("mainui/tutorial-smash.png"),
			fadeAppearAnim, slowScaleAnim, fadeDisappearAnim
			);
	}

	/**
	 * Shows the player marker and removes the enemy marker at once with detach rather than
	 * detachWithAnim, so only one serve marker is visible.
	 */
	public void informPlayerServe()
	{
		playerServeElm.attach();
		enemyServeElm.detach();
	}

	public void informEnemyServe()
	{
		enemyServeElm.attach();
		playerServeElm.detach();
	}

	/**
	 * Unlike the switch above, both markers leave through their end animation.
	 */
	public void informServeFinished()
	{
		playerServeElm.detachWithAnim();
		enemyServeElm.detachWithAnim();
	}

	/**
	 * score is the new total, not an increment, and replaces the displayed text; for example,
	 * passing 5 shows "5", while the toast plays its plus-one animation.
	 */
	public void informPlayerGained( int score )
	{
		playerGainedElm.attach();
		playerScoreElm.setText( Integer.toString(score) );
	}

	public void informEnemyGained( int score )
	{
		enemyGainedElm.attach();
		enemyScoreElm.setText( Integer.toString(score) );
	}

	/**
	 * A null name hides the label through its fade-out; any other name replaces the text before
	 * attaching, so the label appears already showing it.
	 */
	public void informPlayerShot( String name )
	{
		if ( name == null )
			playerShotNameElm.detachWithAnim();

		else
		{
			playerShotNameElm.setText(name);
			playerShotNameElm.attach();
		}
	}

	public void informEnemyShot( String name )
	{
		if ( name == null )
			enemyShotNameElm.detachWithAnim();

		else
		{
			enemyShotNameElm.setText(name);
			enemyShotNameElm.attach();
		}
	}

	/**
	 * Pause control attached directly to the viewport; activating it opens the endgame UI in its
	 * paused state.
	 */
	public static class PauseButton extends Clickable<Grid>
	{
		public PauseButton(
			UIElement<?> viewport, UIElement.Metrics metrics, Sprite buttonUp, Sprite buttonDown,
			Animation startAnim, Animation idleAnim, Animation pressedAnim, Animation releasedAnim, Animation endAnim
			)
		{
			super(viewport, metrics, buttonUp, buttonDown, startAnim, idleAnim, pressedAnim, releasedAnim, endAnim);
		}

		public boolean activated( Grid grid )
		{
			// The status is set before attach so the endgame UI is already PAUSED when it is
			// attached.
			grid.endgameUI.endgameStatus = EndgameUI.EndgameStatus.PAUSED;
			grid.endgameUI.attach(grid);
			return false;
		}
	}

	/**
	 * Switches prompts: the new one attaches while the other leaves through its end animation.
	 */
	public void showTutorialDefend()
	{
		tutorialDefendElm.attach();
		tutorialSmashElm.detachWithAnim();
	}

	public void showTutorialSmash()
	{
		tutorialSmashElm.attach();
		tutorialDefendElm.detachWithAnim();
	}

	public void clearTutorial()
	{
		tutorialDefendElm.detachWithAnim();
		tutorialSmashElm.detachWithAnim();
	}

	/**
	 * A prompt that is not attached is left alone. For each attached prompt, its window animation
	 * is replaced by a fresh instance of the rotation wobble and reset so it plays from the start.
	 */
	public void showTutorialAttention()
	{
		if ( tutorialDefendElm.isAttached() )
		{
			tutorialDefendElm.windowAnim = attentionAnim.start();
			tutorialDefendElm.windowAnim.reset();
		}

		if ( tutorialSmashElm.isAttached() )
		{
			tutorialSmashElm.windowAnim = attentionAnim.start();
			tutorialSmashElm.windowAnim.reset();
		}
	}

	/**
	 * Resets the HUD for a new match: names, zeroed scores, and an immediate detach of serve
	 * markers, toasts and shot labels so nothing from a previous match lingers.
	 */
	protected void recreate( Grid grid )
	{
		playerNameElm.setText(grid.playerName);
		// A new opponent name is drawn on every call.
		enemyNameElm.setText( enemyNames.select() );
		playerScoreElm.setText("0");
		enemyScoreElm.setText("0");
		playerServeElm.detach();
		enemyServeElm.detach();
		playerGainedElm.detach();
		enemyGainedElm.detach();
		playerShotNameElm.detach();
		enemyShotNameElm.detach();
	}

	/**
	 * Only the tutorial prompts are detached here; the bar and pause button stay attached.
	 */
	protected void release( Grid grid )
	{
		tutorialDefendElm.detach();
		tutorialSmashElm.detach();
	}
}
