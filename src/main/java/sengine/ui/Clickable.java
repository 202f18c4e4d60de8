/*
 * Turns touches into button behaviour. A touch down inside claims the pointer, swaps in the down
 * sprite and restarts the pressed animation. The matching touch up restores the up sprite,
 * restarts the released animation and calls activated if it ends inside. Both animations run as
 * windowAnim, which the element plays each frame. applyMatrix keeps the element's model matrix so
 * render can draw the optional label over the sprite with it.
 */
package sengine.ui;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.InputEvent;

import sengine.Universe;
import sengine.animation.Animation;
import sengine.graphics2d.Font;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;
import sengine.materials.ColorAttribute;

/**
 * A button: shows the down sprite and plays pressedAnim while touched, the up sprite and
 * releasedAnim once let go, and calls activated when let go inside. It may carry a label.
 */
public class Clickable<U extends Universe> extends StaticSprite {

	final Sprite up, down;
	final Animation.Instance pressedAnim, releasedAnim;
	/**
	 * Pointer holding the button, or -1 when none; while one holds, touch downs from other
	 * pointers are ignored.
	 */
	int touchedPointer = -1;

	Font font = null;
	Font.Style style = null;
	String text = null;
	final Matrix4 textMatrix = new Matrix4();

	public Clickable(UIElement<?> parent, Metrics metrics, Sprite up, Sprite down, Animation startAnim, Animation idleAnim, Animation pressedAnim, Animation releasedAnim, Animation endAnim) {
		super(parent, metrics, up, startAnim, idleAnim, endAnim);
		this.up = up;
		this.down = down;
		// Started once here; play resets this same instance on each press or release instead of
		// starting a new one.
		this.pressedAnim = pressedAnim != null ? pressedAnim.start() : null;
		this.releasedAnim = releasedAnim != null ? releasedAnim.start() : null;
	}

	/** Called when the button is let go inside. */
	public boolean activated(U v) {
		return false;
	}

	public void setTextVisuals(Font font, Font.Style style, String text) {
		this.font = font;
		this.style = style;
		this.text = text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public void applyMatrix() {
		super.applyMatrix();
		// Kept so render can draw the label with the button's transform after the sprite has been
		// drawn.
		textMatrix.set(Matrices.model);
		// The label fades with the button.
		if (font != null)
			font.getAttribute(ColorAttribute.class).current.set(getAttribute(ColorAttribute.class).current);
	}

	@Override
	protected void render(Universe v, float r, float renderTime) {
		super.render(v, r, renderTime);
		if (text != null) {
			Matrices.push();
			Matrices.model.set(textMatrix);
			font.render(text, style);
			Matrices.pop();
		}
	}

	void play(Animation.Instance anim) {
		windowAnim = anim;
		if (anim != null)
			anim.reset();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean input(Universe v, InputEvent.Type inputType, int key, char character, int scrolledAmount, int pointer, float x, float y, int button) {
		if (inputType == InputEvent.Type.touchDown && touchedPointer == -1 && isInside(v, x, y)) {
			touchedPointer = pointer;
			setVisuals(down);
			play(pressedAnim);
			return true;
		}
		// Matched by pointer only, so letting go outside still releases the button, just without
		// calling activated.
		if (inputType == InputEvent.Type.touchUp && touchedPointer == pointer) {
			touchedPointer = -1;
			setVisuals(up);
			play(releasedAnim);
			if (isInside(v, x, y))
				activated((U) v);
			return true;
		}
		return false;
	}
}
