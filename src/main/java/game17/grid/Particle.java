/*
 * Pooled, camera-facing sprite particles with an optional start animation, a looping idle
 * animation, a lifetime countdown and an optional end animation. A Type bundles shared settings
 * and value ranges; spawn takes a Particle from the pool and fills it with values drawn from those
 * ranges. Each render advances the timers, applies the active animations to the sprite and
 * detaches the particle once its lifetime and end animation finish. release then returns it to the
 * pool for reuse.
 */
package game17.grid;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import sengine.Entity;
import sengine.Pool;
import sengine.animation.Animation;
import sengine.calc.Range;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;

public class Particle extends Entity<Grid>
{
	/**
	 * Shared pool; particles leave it through spawn and return in release.
	 */
	public static final Pool<Particle> pool = new Pool<Particle>() {
		protected Particle newObject() { return new Particle(); }
	};

	/**
	 * Shared settings for one kind of particle; the three Range fields are sampled separately for
	 * each spawned particle.
	 */
	public static class Type
	{
		public final Sprite mat;
		public final Animation startAnim;
		public final Animation endAnim;
		public final Animation idleAnim;
		public final Range tLifeTime;
		public final Range rotateDegrees;
		public final Range size;

		public Type(
			Sprite mat,
			Animation startAnim,
			Animation endAnim,
			Animation idleAnim,
			Range tLifeTime,
			Range rotateDegrees,
			Range size
			)
		{
			this.mat = mat;
			this.startAnim = startAnim;
			this.endAnim = endAnim;
			this.idleAnim = idleAnim;
			this.tLifeTime = tLifeTime;
			this.rotateDegrees = rotateDegrees;
			this.size = size;
		}

		/**
		 * Returns the particle without attaching it; the caller attaches it.
		 */
		public Particle spawn( Vector3 origin )
		{
			Particle p = pool.obtain();
			p.initialize(this, origin);
			return p;
		}
	}

	public Sprite mat;
	public Animation startAnim;
	public Animation endAnim;
	public Animation idleAnim;
	public float tLifeTime = 0.0F;
	public Vector3 pos = new Vector3();
	public float rotateDegrees = 0.0F;
	public float size;

	/**
	 * -1 marks an animation that is not running; 0 or more is the time elapsed in it.
	 */
	float tStartAnimTime = -1.0F;
	float tEndAnimTime = -1.0F;

	/**
	 * Ends the lifetime early. This is a no-op when tLifeTime is already 0 or below, which covers
	 * an expired particle (-1) and a repeated call (0). With an end animation, the next render
	 * sees the zero lifetime and plays it; without one, the particle detaches now.
	 */
	public void detachWithAnim()
	{
		if ( tLifeTime <= 0.0F )
			return;

		tLifeTime = 0.0F;
		if ( endAnim != null )
			tEndAnimTime = 0.0F;

		else
			detach();
	}

	public void initialize( Type type, Vector3 origin )
	{
		initialize(
			type.mat,
			type.startAnim,
			type.endAnim,
			type.idleAnim,
			type.tLifeTime.generate(),
			origin,
			type.rotateDegrees.generate(),
			type.size.generate()
			);
	}

	public void initialize(
		Sprite mat,
		Animation startAnim,
		Animation endAnim,
		Animation idleAnim,
		float tLifeTime,
		Vector3 origin,
		float rotateDegrees,
		float size
		)
	{
		// A particle that is still attached keeps its current settings and the call is ignored.
		if ( isAttached() )
			return;

		this.mat = mat;
		this.startAnim = startAnim;
		this.endAnim = endAnim;
		this.idleAnim = idleAnim;
		this.tLifeTime = tLifeTime;
		pos.set(origin);
		this.rotateDegrees = rotateDegrees;
		this.size = size;

		// The start animation begins at time 0 when present, and any end-animation timer left from
		// a previous use is cleared.
		tStartAnimTime = startAnim != null ? 0 : -1;
		tEndAnimTime = -1.0F;
	}

	protected void render( Grid grid, float alpha, float renderTime )
	{
		float renderDeltaTime = getRenderDeltaTime();
		Matrix4 m = Matrices.model;
		// The push/pop pair keeps these model matrix changes local: it is set to the camera view,
		// moved to pos, billboarded, then rotated and scaled.
		Matrices.push();
		m.set(Matrices.camera.view);
		m.translate(pos);
		Matrices.billboard(true, true, true);
		m.rotate(0.0F, 0.0F, 1.0F, rotateDegrees); // model matrix is already billboarded
		m.scale(size, size, size);

		// Idle progress loops with renderTime; for example, length 2 and renderTime 5 give 5 % 2 =
		// 1, so progress is 0.5.
		if ( idleAnim != null )
			idleAnim.apply( renderTime, (renderTime % idleAnim.length) / idleAnim.length, mat );

		// Lifetime countdown: for example, 2.0 with steps of 0.5 reaches 0 on the fourth render.
		// It is then set to -1 so the countdown stops, and the end animation starts or the
		// particle detaches.
		if ( tLifeTime >= 0.0F )
		{
			tLifeTime -= renderDeltaTime;

			if ( tLifeTime <= 0.0F )
			{
				tLifeTime = -1.0F;

				if ( endAnim != null )
					tEndAnimTime = 0.0F;

				else
					detach();
			}
		}

		// The start animation takes priority, so an end animation started meanwhile waits until it
		// finishes. Progress is clamped: length 0.4 with 0.5 elapsed gives 1.25, which is drawn as
		// 1, and the timer is cleared.
		if ( tStartAnimTime != -1.0F )
		{
			tStartAnimTime += renderDeltaTime;
			float progress = tStartAnimTime / startAnim.length;

			if ( progress >= 1.0F )
			{
				progress = 1.0F;
				tStartAnimTime = -1.0F;
			}

			startAnim.apply(renderTime, progress, mat);
		}

		else if ( tEndAnimTime != -1.0F )
		{
			tEndAnimTime += renderDeltaTime;
			float progress = tEndAnimTime / endAnim.length;

			if ( progress >= 1.0F )
			{
				progress = 1.0F;
				tEndAnimTime = -1.0F;
				// The final frame at progress 1 is still applied and rendered after detach.
				detach();
			}

			endAnim.apply(renderTime, progress, mat);
		}

		mat.render();
		Matrices.pop();
	}

	/**
	 * Hands the particle back to the shared pool so spawn can reuse it.
	 */
	protected void release( Grid grid )
	{
		pool.free(this);
	}
}
