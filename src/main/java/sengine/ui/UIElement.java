package sengine.ui;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Matrix4;

import sengine.Entity;
import sengine.Universe;
import sengine.animation.Animation;
import sengine.graphics2d.Animatable2D;
import sengine.graphics2d.MaterialAttribute;
import sengine.graphics2d.Matrices;

/**
 * A 2D element placed in its parent's window by its Metrics. Every frame calculateWindow places it
 * and plays its window animation; animations move, turn and scale it in its own units, and
 * applyMatrix sets the model matrix so that a quad 1 wide and length high fills the window.
 */
public class UIElement<U extends Universe> extends Entity<U> implements Animatable2D {

	/**
	 * Where an element sits: width is a share of the parent's width, height (when given) too, else
	 * the width times the element's length. The offsets move its centre from the parent's centre
	 * by parent widths (x) and parent heights (y); the shifts move it by its own widths and
	 * heights.
	 */
	public static class Metrics {
		public final float xShift, yShiftByWidth, width, height, yShift, yOffset, xOffset;

		public Metrics(float xShift, float yShiftByWidth, float width, float yShift, float yOffset, float xOffset) {
			this(xShift, yShiftByWidth, width, Float.NaN, yShift, yOffset, xOffset);
		}

		public Metrics(float xShift, float yShiftByWidth, float width, float height, float yShift, float yOffset, float xOffset) {
			this.xShift = xShift;
			this.yShiftByWidth = yShiftByWidth;
			this.width = width;
			this.height = height;
			this.yShift = yShift;
			this.yOffset = yOffset;
			this.xOffset = xOffset;
		}
	}

	/** The root of a menu: its window is the whole view of the universe's camera. */
	public static class Viewport extends UIElement<Universe> {
		public Viewport() {
			super(null);
		}

		@Override
		public void calculateWindow() {
		}

		@Override
		protected void render(Universe v, float r, float renderTime) {
			Camera camera = v.getCamera();
			x = camera.position.x;
			y = camera.position.y;
			width = camera.viewportWidth;
			height = camera.viewportHeight;
			length = height / width;
		}
	}

	protected final UIElement<?> parentElement;
	public Metrics metrics = null;
	/** Height over width. */
	public float length = 1;
	/** Plays on the window while active. */
	public Animation.Instance windowAnim = null;

	/** The window: its centre and size in world units, as last calculated. */
	public float x, y, width, height;
	float animX, animY, animRotate, animScaleX, animScaleY;

	public UIElement(UIElement<?> parent) {
		parentElement = parent;
		inputEnabled = true;
	}

	/** Attaches to the parent given at construction. */
	public void attach() {
		attach(parentElement);
	}

	public void detachWithAnim() {
		detach();
	}

	public void calculateWindow() {
		UIElement<?> p = parentElement;
		width = metrics.width * p.width;
		height = Float.isNaN(metrics.height) ? width * length : metrics.height * p.width;
		x = p.x + metrics.xOffset * p.width + metrics.xShift * width;
		y = p.y + metrics.yOffset * p.height + metrics.yShiftByWidth * width + metrics.yShift * height;
		animX = animY = animRotate = 0;
		animScaleX = animScaleY = 1;
		if (windowAnim != null)
			windowAnim.updateAndApply(this, getRenderDeltaTime());
	}

	public void applyMatrix() {
		Matrix4 m = Matrices.model;
		m.translate(x, y, 0);
		m.scale(width, length != 0 ? height / length : width, 1);
		m.translate(animX, animY, 0);
		m.rotate(0, 0, -1, animRotate);
		m.scale(animScaleX, animScaleY, 1);
	}

	/** Whether a point, in world units from the camera's position, is in the window. */
	public boolean isInside(U v, float px, float py) {
		Camera camera = v.getCamera();
		return Math.abs(px + camera.position.x - x) <= Math.abs(width) / 2 && Math.abs(py + camera.position.y - y) <= Math.abs(height) / 2;
	}

	@Override
	public <T extends MaterialAttribute> T getAttribute(Class<T> attribType) {
		return null;
	}

	@Override
	public float getLength() {
		return length;
	}

	@Override
	public void rotate(float theta) {
		animRotate += theta;
	}

	@Override
	public void scale(float px, float py) {
		animScaleX *= px;
		animScaleY *= py;
	}

	@Override
	public void translate(float px, float py) {
		animX += px;
		animY += py;
	}
}
