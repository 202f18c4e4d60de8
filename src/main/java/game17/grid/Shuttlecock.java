/*
 * Simulates the shuttlecock's flight in fixed steps and draws it with a shadow and a trail.
 * process either pins pos1 to the holding player's joint or moves it under gravity. Before each
 * step it copies the old state into pos2 and rotate2, and render blends between the two. shoot
 * turns a target or a direction into a per-step velocity, predicts where it lands and schedules a
 * slowdown. A landing scores the point, waits tFloorAssessTime, then hands the shuttlecock to the
 * owning player through givePlayer. tSlowdownScheduled, tFloorAssessScheduled and tTrackingStarted
 * hold -1 when nothing is pending.
 */
package game17.grid;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import game17.graphics.TrailMesh;

import sengine.Entity;
import sengine.Sys;
import sengine.animation.Animation;
import sengine.animation.CompoundAnim;
import sengine.animation.FadeAnim;
import sengine.animation.ScaleAnim;
import sengine.calc.CompoundGraph;
import sengine.calc.ConstantGraph;
import sengine.calc.Graph;
import sengine.calc.LinearGraph;
import sengine.calc.QuadraticGraph;
import sengine.calc.Range;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Shader;
import sengine.graphics2d.Sprite;
import sengine.materials.ColorAttribute;
import sengine.materials.ColoredMaterial;
import sengine.model.Model;
import sengine.model.ModelInstance;

public class Shuttlecock extends Entity<Grid> {
	static final String TAG = Shuttlecock.class.getSimpleName();
	
	public final Vector3 pos1 = new Vector3();
	public final Vector3 pos2 = new Vector3();
	public final Vector3 posI = new Vector3();
	
	/**
	 * Gravity is subtracted from y before each step's move, so a per-step y of 0.4 with gravity
	 * 0.04 keeps rising for 10 steps.
	 */
	public final Vector3 velocity = new Vector3(); //per step
	public final Vector3 target = new Vector3();
	public float gravity = 0.04f; //per tick
	
	public final float tMinSlowdownDelay = 1;
	public final float normalSpeedMultiplier = 0.5f;
	public final float maxSpeedMultiplier = 1.4f;
	
	/**
	 * Render time at which timeMultiplier drops from maxSpeedMultiplier to normalSpeedMultiplier,
	 * or -1 when no slowdown is pending.
	 */
	float tSlowdownScheduled = -1;
	
	/**
	 * Scratch vector shared by shoot, predictPositionAtHeight and process; predictPositionAtHeight
	 * returns it, so that result is overwritten by the next of these calls.
	 */
	public final Vector3 vec1 = new Vector3();
	public final Quaternion rotate1 = new Quaternion();
	public final Quaternion rotate2 = new Quaternion();
	public final Quaternion rotateI = new Quaternion();
	
	Player holdingPlayer = null;
	
	float tTrailScheduled = 0;
	public final float floorHeight = 1;
	public final float tFloorAssessTime = 1.5f;
	/**
	 * Render time at which a landed shuttlecock is handed to a player, or -1 while it is held or
	 * flying; isOnFloor reads it.
	 */
	float tFloorAssessScheduled = -1;
	
	public final Graph trackingStartGraph = new LinearGraph(0, 1, 1.5f);
	/**
	 * Render time tracking began, or -1 when not tracking; render eases trackingPos from
	 * trackingStoppedPos toward posI over trackingStartGraph's 1.5 s.
	 */
	float tTrackingStarted = -1;
	public final Vector3 trackingStoppedPos = new Vector3();
	public final Vector3 trackingPos = new Vector3();
	
	public final Type type;
	public final ModelInstance model;
	
	TrailMesh trail;
	float tTrailInterval;
	
	public static class Type {
		Model modelType = Model.load("shuttlecocks/white/base.md5mesh");
		float size = modelType.calculateSize(true, true, true);
		/**
		 * Scales the model so its calculated size becomes 0.7 units; a size of 1.4 gives a scale
		 * of 0.5.
		 */
		float scale = 0.7f / size;
		Sprite shadowMat = Sprite.load("shadows/ball.png.SimpleMaterial");
		float shadowSize;
		Particle.Type shotParticle;
		
		public Type() {
			ColorAttribute color = shadowMat.getAttribute(ColorAttribute.class);
			color.base.set(1, 1, 1, 0.4f);
			shadowSize = 1;
			shotParticle = new Particle.Type(
					Sprite.load("effects/white-splash.png"),
					new ScaleAnim(0.1f, new LinearGraph(0, 1, 1)),
					new CompoundAnim(0.2f, new Animation[] {
						new ScaleAnim(1, new LinearGraph(1, 2, 1)),
						new FadeAnim(1, new LinearGraph(1, 0, 1))
					}, new float[] {1, 1}),
					null,
					new Range(0, 0),
					new Range(0, 360),
					new Range(2, 0.4f)
			);
		}
	}
	
	public Shuttlecock(Type type) {
		this.type = type;
		model = new ModelInstance(type.modelType);
		
		// Random launch speed per step: 22 units a second times the step length. With a step of
		// 0.04, x and z fall in [-0.44, 0.44) and y in [0, 0.88).
		this.velocity.x = (float) ((Math.random()-0.5) * 22 * Globals.TIMESTEP);
		this.velocity.z = (float) ((Math.random()-0.5) * 22 * Globals.TIMESTEP);
		this.velocity.y = (float) (Math.random() * 22 * Globals.TIMESTEP);
		pos1.set(0, 2, 0);
		pos2.set(pos1);
		posI.set(pos1);
		
		trail = new TrailMesh(6, 20, 0.5f,
				new QuadraticGraph(0.4f, 0.2f, 1, 0, false),
				new CompoundGraph(new Graph[] {
						new LinearGraph(0, 1, 0.3f),
						new ConstantGraph(1, 0.4f),
						new LinearGraph(1, 0, 0.3f)
				}, false)
		);
		trail.setMaterial(new ColoredMaterial(
				1, GL20.GL_LEQUAL,
				false,
				GL20.GL_BACK, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA,
				Shader.load("shaders/TrailMaterial.glsl")
				));
		// Spaces trail samples so maxSections-1 intervals span the radius graph's length; a length
		// of 1 with maxSections 6 gives a sample every 0.2 s.
		tTrailInterval = trail.radiusGraph.getLength() / (trail.maxSections-1);
		
		processEnabled = true;
	}
	
	public void stopTracking() {
		// Keeps the last eased position so a later startTracking eases from that point rather than
		// jumping.
		if(tTrackingStarted != -1) {
			trackingStoppedPos.set(trackingPos);
			tTrackingStarted = -1;
		}
	}
	
	public void startTracking() {
		if(tTrackingStarted == -1) {
			tTrackingStarted = getRenderTime();
		}
	}
	
	public void givePlayer(Grid grid, Player player) {
		// Ignored while a player already holds it. Clearing tFloorAssessScheduled ends the landed
		// state, and copying pos1 into pos2 keeps the first blended frame from sliding from the
		// landing spot to the hand.
		if(holdingPlayer == null) {
			tFloorAssessScheduled = -1;
			holdingPlayer = player;
			holdingPlayer.getJoint(10, pos1, rotate1);
			pos2.set(pos1);
			player.informIsHoldingShuttlecock(grid);
			startTracking();
		}
	}
	
	public Player getHoldingPlayer() {
		return holdingPlayer;
	}
	
	public boolean isOnFloor() {
		return tFloorAssessScheduled != -1;
	}
	
	public void shoot(Grid grid, Vector3 target, float arcHeight, float defaultShotTime, float speedMultiplier, float spreadAngle) {
		vec1.set(target).sub(pos1);
		// Above the arc height the shot is direct. It covers the target's x and z in
		// defaultShotTime seconds, converted to fixed steps t, and reaches the floor height at that
		// moment. For example, 1 s at a 0.02 s interval gives t = 50.
		if(pos1.y > arcHeight) {
			float t = defaultShotTime / grid.fixedProcessInterval;
			float gravityY = gravity * t * t / 2f;
			float distanceFromFloor = pos1.y-floorHeight;
			vec1.y = -(distanceFromFloor - gravityY);
			vec1.scl(1f / t);
		} else {
			// Sets the vertical speed so the apex is at arcHeight. time1 is the number of steps up
			// to the apex and time2 the number down from arcHeight to the floor height. arcHeight
			// below the floor makes time2 NaN.
			vec1.y = (float) Math.sqrt(2 * gravity * (arcHeight-pos1.y));
			float time1 = vec1.y / gravity;
			float time2 = (float) Math.sqrt(-2 * (floorHeight-arcHeight) / gravity);
			// With gravity 0.04, a start height of 2 and arcHeight 5: vec1.y = sqrt(0.24) ≈ 0.49,
			// time1 ≈ 12.2 steps and time2 = sqrt(200) ≈ 14.1 steps, so x and z are spread over
			// about 26.4 steps.
			float totalTime = time1 + time2;
			vec1.x /= totalTime;
			vec1.z /= totalTime;
		}
		// speedMultiplier scales only the magnitude; the direction is kept.
		float speed = vec1.len();
		vec1.nor();
		shoot(grid, vec1, speed * speedMultiplier, spreadAngle);
	}
	
	public Vector3 predictPositionAtHeight(float y) {
		// Solves pos1.y + v t - g t²/2 = y, doubled to drop the fraction, treating the steps as
		// continuous. With gravity 0.04, velocity.y 0.4, pos1.y 2 and y 1, the roots are about
		// -2.25 and 22.25 steps, and the later, descending crossing is used.
		float a = -gravity;
		float b = 2*velocity.y;
		float c = 2*pos1.y - 2*y;
		float discriminant = b*b - 4*a*c;
		// Null when the path never reaches y, and below when the only crossing lies in the past.
		if(discriminant < 0) return null;
		float sqrt = (float) Math.sqrt(discriminant);
		float t1 = (-b + sqrt) / (2*a);
		float t2 = (-b - sqrt) / (2*a);
		float t = (t1 > t2 ? t1 : t2);
		if(t < 0) return null;
		vec1.set(velocity);
		vec1.scl(t);
		vec1.add(pos1);
		vec1.y = y;
		return vec1;
	}
	
	public float predictTimeToPosition(Grid grid, Vector3 position) {
		float distance = Vector3.dst(position.x, 0, position.z, pos1.x, 0, pos1.z);
		float verticalSpeed = velocity.y;
		velocity.y = 0;
		float speed = velocity.len();
		velocity.y = verticalSpeed;
		// Steps at the current horizontal speed, times the step interval, give seconds before any
		// multiplier; zero horizontal speed yields infinity or NaN.
		float duration = distance / speed * grid.fixedProcessInterval;
		float slowdownDuration = 0;
		// Time past the scheduled slowdown runs at normalSpeedMultiplier, so each such second
		// counts double; the part before it is divided by the current timeMultiplier.
		if(tSlowdownScheduled != -1) {
			float timeToSlowdown = tSlowdownScheduled - getRenderTime();
			float durationDiff = duration - timeToSlowdown;
			if(durationDiff > 0) {
				duration = timeToSlowdown;
				slowdownDuration += durationDiff / normalSpeedMultiplier;
			}
		}
		return slowdownDuration + duration / timeMultiplier;
	}
	
	public void shoot(Grid grid, Vector3 direction, float speed, float spreadAngle) {
		Matrix4 m = Matrices.mat4Pool.obtain();
		m.idt();
		Quaternion quat = Matrices.quatPool.obtain();
		
		m.translate(pos1);
		// Builds a frame at pos1 whose Z axis points along direction. direction may be vec1, which
		// predictPositionAtHeight overwrites, so it must be used up before that call.
		quat.setFromCross(Vector3.Z, direction);
		m.rotate(quat);
		
		spreadAngle = spreadAngle / 180 * (float) Math.PI;
		float angleSin = (float) Math.sin(spreadAngle);
		float angleCos = (float) Math.cos(spreadAngle);
		// spreadX² + spreadY² equals sin², so with cos on Z the offset is a unit vector exactly
		// spreadAngle off direction, at a random point on that cone.
		float spreadX = (float) Math.random() * angleSin;
		float spreadY = (float) Math.sqrt(angleSin*angleSin - spreadX*spreadX);
		if(Math.random() <= 0.5) spreadX = -spreadX;
		if(Math.random() <= 0.5) spreadY = -spreadY;
		
		m.translate(spreadX, spreadY, angleCos);
		
		m.getTranslation(velocity);
		velocity.sub(pos1);
		velocity.nor();
		velocity.scl(speed);
		
		Matrices.quatPool.free(quat);
		Matrices.mat4Pool.free(m);
		
		holdingPlayer = null;
		Vector3 vec = predictPositionAtHeight(floorHeight);
		if(vec != null) target.set(vec);
		
		timeMultiplier = maxSpeedMultiplier;
		// Steps to the apex are velocity.y / gravity, turned into seconds. 0.4 / 0.04 = 10 steps,
		// or 0.2 s at a 0.02 s interval, which the 1 s minimum raises to 1 s; a falling shot gives
		// a negative value and also gets the minimum.
		tSlowdownScheduled = velocity.y / gravity * grid.fixedProcessInterval;
		if(tSlowdownScheduled < tMinSlowdownDelay) tSlowdownScheduled = tMinSlowdownDelay;
		tSlowdownScheduled += getRenderTime();
		
		grid.map.player.informShuttlecockShot(grid);
		grid.map.enemy.informShuttlecockShot(grid);
		
		Particle p = type.shotParticle.spawn(pos1);
		p.attach(grid.map);
	}
	
	public Player decideOwningPlayer(Grid grid) {
		// The side and in or out both come from pos1, the stepped position. Landing in bounds on
		// the z < 0 side returns the map's player, and out of bounds there returns the enemy.
		return (pos1.z < 0 ?
				(grid.map.courtBounds.contains(pos1) ? grid.map.player : grid.map.enemy) :
				(grid.map.courtBounds.contains(pos1) ? grid.map.enemy : grid.map.player)
		);
	}
	
	@Override
	protected void process(Grid grid, float renderTime) {
		// Keeps the previous step so render can blend toward the new one.
		pos2.set(pos1);
		rotate2.set(rotate1);
		
		if(holdingPlayer != null) {
			holdingPlayer.getJoint(10, pos1, rotate1);
		} else {
			if(tFloorAssessScheduled == -1) {
				velocity.y -= gravity;
				pos1.add(velocity);
				
				// Landing clamps to the floor and zeroes velocity, so pos1 stays put during the
				// wait; it also scores the point at once from the landing position.
				if(pos1.y < floorHeight) {
					pos1.y = floorHeight;
					tFloorAssessScheduled = tFloorAssessTime + renderTime;
					timeMultiplier = 1;
					velocity.set(0, 0, 0);
					stopTracking();
					
					Player owningPlayer = decideOwningPlayer(grid);
					if(owningPlayer == grid.map.player) {
						grid.map.informPlayerGainedScore(grid);
					} else {
						grid.map.informEnemyGainedScore(grid);
					}
				}
				if(tSlowdownScheduled != -1 && renderTime > tSlowdownScheduled) {
					tSlowdownScheduled = -1;
					timeMultiplier = normalSpeedMultiplier;
				}
				
				// Samples the trail every tTrailInterval only while in flight; held or landed
				// shuttlecocks add no points.
				if(renderTime > tTrailScheduled) {
					trail.addTrailPosition(pos1, Sys.getTime());
					tTrailScheduled = renderTime + tTrailInterval;
				}
			} else {
				// After the wait, both players are reset and the owner, decided again from the
				// unchanged landing spot, receives the shuttlecock; givePlayer clears
				// tFloorAssessScheduled, so this runs once.
				if(renderTime > tFloorAssessScheduled) {
					Player owningPlayer = decideOwningPlayer(grid);
					grid.map.enemy.reset(grid);
					grid.map.player.reset(grid);
					givePlayer(grid, owningPlayer);
				}
			}
			vec1.set(pos1).sub(pos2).nor();
			// Points the model's Y axis along the direction moved this step.
			rotate1.setFromCross(Vector3.Y, vec1);
		}
	}
	
	@Override
	protected void render(Grid grid, float interpolation, float renderTime) {
		Matrix4 m = Matrices.model;
		posI.set(pos2).lerp(pos1, interpolation);
		rotateI.set(rotate2).slerp(rotate1, interpolation);
		
		if(tTrackingStarted != -1) {
			float t = renderTime - tTrackingStarted;
			// Once the ease graph's length has passed, trackingPos follows posI directly.
			if(t > trackingStartGraph.getLength()) {
				trackingPos.set(posI);
			} else {
				t = trackingStartGraph.generate(t);
				trackingPos.set(trackingStoppedPos).lerp(posI, t);
			}
		}
		
		//render shadow
		Matrices.push();
		// The shadow goes at posI's x and z, 0.2 below floorHeight, turned 90 degrees about X;
		// push and pop keep its transform from reaching the model.
		m.translate(posI.x, floorHeight - 0.2f, posI.z);
		m.scale(type.shadowSize, type.shadowSize, type.shadowSize);
		m.rotate(1, 0, 0, 90);
		type.shadowMat.render();
		Matrices.pop();
		
		//render model
		Matrices.push();
		m.translate(posI);
		m.scale(type.scale, type.scale, type.scale);
		m.rotate(rotateI);
		m.rotate(0, 0, 1, 90);
		model.render();
		Matrices.pop();
		
		//render trail
		trail.setEndPosition(posI);
		trail.render(Sys.getTime());
	}
	
}
