/*
 * Draws one sprite in a UI viewport with three optional animations: a start animation replayed on
 * recreate or reattach, an idle loop applied every frame, and an end animation that, once begun by
 * detachWithAnim, plays until done and then detaches the element. Each frame applies idle, then
 * start, then end before the matrix and sprite render.
 */
package sengine.ui;

import sengine.Entity;
import sengine.Universe;
import sengine.animation.Animation;
import sengine.graphics2d.MaterialAttribute;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

/**
 * Static(in respect to entity position) 2d rect of arbitrary metrics.
 * Also, this one has animations.<br>
 */
public class StaticSprite extends UIElement<Universe>
{
    Sprite mat = null;
    public final Animation.Instance startAnim, endAnim;
    public final Animation.Loop idleAnim;

    public StaticSprite(UIElement<?> viewport, Metrics metrics, Sprite mat, Animation startAnim, Animation idleAnim, Animation endAnim)
    {
        super(viewport);
	this.metrics = metrics;
        this.mat = mat;

	if (mat != null)
		length = mat.length;

	// Each animation becomes one running instance here; later calls only reset or stop these same
	// instances.
	this.startAnim = startAnim != null ? startAnim.start() : null;
	this.idleAnim = idleAnim != null ? idleAnim.loop() : null;

	if (this.idleAnim != null)
		this.idleAnim.reset();

        this.endAnim = endAnim != null ? endAnim.start() : null;
    }

    public void setVisuals(Sprite mat)
    {
	// When already attached, the sprite is instantiated now; otherwise recreate instantiates the
	// stored sprite later.
	if (isEffectivelyAttached())
		this.mat = mat.instantiate();
	else
		this.mat = mat;

	length = mat.length;
    }

    public StaticSprite(UIElement<?> viewport, Params params)
    {
	this(viewport, params.metrics, params.mat, params.startAnim, params.idleAnim, params.endAnim);
    }

    @Override
    protected void recreate(Universe v)
    {
	mat = mat.instantiate();

	if (startAnim != null)
		startAnim.reset();

	if (endAnim != null)
		endAnim.stop();
    }

    @Override
    protected void render(Universe v, float r, float renderTime)
    {
        Matrices.push();
	calculateWindow();

	if (idleAnim != null)
		idleAnim.updateAndApply(this, getRenderDeltaTime());

	if (startAnim != null && startAnim.isActive())
		startAnim.updateAndApply(this, getRenderDeltaTime());

	// A false result from updateAndApply means the end animation has finished, so the element
	// removes itself.
	if (endAnim != null && endAnim.isActive() && endAnim.updateAndApply(this, getRenderDeltaTime()) == false)
		detach();

	applyMatrix();
	mat.render();
        Matrices.pop();
    }

    @Override
    public void attach(Entity<?> parent, int index)
    {
	// Reattaching during an exit cancels the end animation and replays the start animation.
	if (endAnim != null && endAnim.isActive())
	{
		endAnim.stop();

		if (startAnim != null)
			startAnim.reset();
	}

	super.attach(parent, index);
    }

    @Override
    public void detachWithAnim()
    {
	// Without an end animation, or when not attached, detaches at once; an end animation already
	// running is left as it is.
	if (endAnim == null || isEffectivelyAttached() == false)
		detach();
	else if (!endAnim.isActive())
		endAnim.reset();
    }

    @Override
    protected void release(Universe v)
    {
	// Released mid-exit, the end animation is cut short and the element detached directly.
	if (endAnim != null && endAnim.isActive())
	{
		endAnim.stop();
		detach();
	}
    }

    @Override
    public <T extends MaterialAttribute> T getAttribute(Class<T> attribType)
    {
	return mat.getAttribute(attribType);
    }

    /**
     *	Constructor parameters bundled together.
     */
    public static class Params
    {
	public final Sprite mat;
	public final Animation startAnim, endAnim, idleAnim;
	public final Metrics metrics;

	public Params(Sprite mat, Animation startAnim, Animation idleAnim, Animation endAnim, Metrics metrics)
	{
		this.mat = mat;
		this.startAnim = startAnim;
		this.idleAnim = idleAnim;
		this.endAnim = endAnim;
		this.metrics = metrics;
	}
    }
}
