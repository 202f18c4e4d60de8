/*
 * Counts render time from attachment and detaches itself once its start animation and tTime have
 * both passed; recreate restarts the count.
 */
package sengine.ui;

import sengine.Universe;
import sengine.animation.Animation;
import sengine.graphics2d.Sprite;

/** Shows its sprite through its start animation and tTime seconds more, then leaves by itself. */
public class Toast extends StaticSprite {

	public final float tTime;
	final float tShown;
	float tElapsed = 0;

	public Toast(UIElement<?> parent, Metrics metrics, Sprite mat, float tTime, Animation startAnim, Animation idleAnim, Animation endAnim) {
		super(parent, metrics, mat, startAnim, idleAnim, endAnim);
		this.tTime = tTime;
		// For example, a start animation 0.5 long and tTime 2 give tShown 2.5 seconds.
		tShown = (startAnim != null ? startAnim.length : 0) + tTime;
	}

	@Override
	protected void recreate(Universe v) {
		super.recreate(v);
		tElapsed = 0;
	}

	@Override
	protected void render(Universe v, float r, float renderTime) {
		super.render(v, r, renderTime);
		tElapsed += getRenderDeltaTime();
		// The isAttached check asks to detach only while still attached.
		if (isAttached() && tElapsed >= tShown)
			detachWithAnim();
	}
}
