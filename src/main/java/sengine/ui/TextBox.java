package sengine.ui;

import sengine.animation.Animation;
import sengine.graphics2d.Font;
import sengine.graphics2d.MaterialAttribute;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

/**
 * Text laid into its window with a font and alignments; length is the window's height over width.
 * It is a StaticSprite whose sprite draws the text.
 */
public class TextBox extends StaticSprite {

	public final Font font;
	public final Font.Alignment alignment;
	public final Font.HAlignment hAlignment;
	String text = "";

	public TextBox(UIElement<?> parent, Metrics metrics, Font font, Font.Alignment alignment, Font.HAlignment hAlignment, float length, Animation startAnim, Animation idleAnim, Animation endAnim) {
		super(parent, metrics, null, startAnim, idleAnim, endAnim);
		this.font = font;
		this.alignment = alignment;
		this.hAlignment = hAlignment;
		this.length = length;
		mat = new TextSprite();
	}

	public void setText(String text) {
		this.text = text;
	}

	/** Draws the box's text, tinted through the font. */
	class TextSprite extends Sprite {
		TextSprite() {
			super(TextBox.this.length, null);
		}

		@Override
		public Sprite instantiate() {
			return new TextSprite();
		}

		@Override
		public void render() {
			if (text.length() == 0)
				return;
			Matrices.push();
			// The font lays text into a box whose top-left corner is the origin.
			Matrices.model.translate(-0.5f, length / 2, 0);
			font.render(text, alignment, hAlignment, length);
			Matrices.pop();
		}

		@Override
		public <T extends MaterialAttribute> T getAttribute(Class<T> attribType) {
			return font.getAttribute(attribType);
		}
	}
}
