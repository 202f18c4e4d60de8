/*
 * Drives one court player in a shuttlecock game, either human-directed or automatic, by moving it
 * across its own half, turning it toward the action and timing swings. A shot flows from
 * informShuttlecockShot or orderShot into moveToShoot, which walks toward the predicted hit point
 * and sets a swing start time. process then calls startShot once that time passes and the target
 * is within reach, and retries shoot each tick until it connects or its window closes. Timer
 * fields hold -1 when nothing is scheduled. process keeps the current and previous tick pose
 * (pos1/pos2, rotate1/rotate2) so render can interpolate between them.
 */
package game17.grid;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import sengine.Entity;
import sengine.audio.Audio;
import sengine.audio.Sound;
import sengine.audio.Stream;
import sengine.calc.Range;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Sprite;
import sengine.materials.ColorAttribute;
import sengine.model.Model;
import sengine.model.ModelInstance;
import sengine.model.SkeletalAnimation;
import sengine.model.SkeletalAnimator;

/**
 * process runs the fixed-step logic (rotation, movement, shots) and render draws the interpolated
 * pose; the constructor enables processing so process is called at all.
 */
public class Player extends Entity<Grid>{

	/**
	 * move() cancels instead of running when the clamped target lies closer than this; static, so
	 * every player uses the same threshold.
	 */
	public static float minMoveDistance = 0.5f;
	
	public final SkeletalAnimator animBaseLayer = new SkeletalAnimator();
	
	/**
	 * Multiplies render's animation time step; process derives it from the current run speed.
	 */
	float animSpeedFactor = 1;
	
	/** AI will never smash if this is true. */
	public boolean aiDisableSmash = false;
	
	/**
	 * Home spot: (0,0,10) for the player and (0,0,-10) for the enemy, so the enemy's half is
	 * negative z.
	 */
	public final Vector3 relaxedPosition = new Vector3();
	/**
	 * Power used when walking home; 0.5 halves both the acceleration step and the top speed.
	 */
	public final float relaxedPower = 0.5f;
	
	/**
	 * Position at the end of the current tick.
	 */
	public final Vector3 pos1 = new Vector3();
	/**
	 * Position at the start of the current tick, copied from pos1 before any update in process.
	 */
	public final Vector3 pos2 = new Vector3();
	/**
	 * Render-time blend of pos2 toward pos1 by renderPct.
	 */
	public final Vector3 posI = new Vector3();
	
	/**
	 * Facing in degrees at the end of this tick; rotate2 is the start-of-tick value and rotateI
	 * the blend used by render.
	 */
	float rotate1 = 0;
	float rotate2 = 0;
	float rotateI = 0;
	/**
	 * The look target must be farther than this horizontally (compared squared, 16) before facing
	 * is recomputed, which avoids spinning when it is close.
	 */
	float minRotateSamplingDistance = 4;
	/**
	 * Largest turn in degrees the new target direction may add in one tick.
	 */
	float maxRotateSpeed = 7.2f;
	
	/**
	 * Speeds are distance per tick; acceleration and deceleration steps are scaled by power, and
	 * maxSpeed is capped at maxSpeed * power.
	 */
	float acceleration = 0.136f;
	float deceleration = 0.032f;
	float maxSpeed = 0.48f;
	float minSpeed = 0.16f;
	float speed = 0;
	float power = 1;
	
	boolean isMoving = false;
	Stream runningStream = null;
	/**
	 * While -1, process sets the first-step time from the move type's delay; cancelMove resets it.
	 */
	float tFirstStepScheduled = -1;
	/**
	 * While not -1, process keeps the player still (rotation only) until renderTime passes it;
	 * startShot sets it to the end of the swing animation.
	 */
	float tMoveAllowedScheduled = -1;
	final Vector3 target = new Vector3();
	final Vector3 moveDirection = new Vector3();
	
	/** Ordered shot info. */
	ShotType orderedShot = null;
	/**
	 * Render time at which the swing for orderedShot should begin.
	 */
	float tShotStartScheduled = -1;
	
	/** Scheduled shot info, will be performed after some animation has been performed. */
	ShotType scheduledShot = null;
	float tShotScheduled = -1;
	/**
	 * End of the retry window for shoot, 0.3 after tShotScheduled.
	 */
	float tShotEndScheduled = -1;

	boolean isHoldingShuttlecock = false;
	public final float tServeTime = 2;
	/**
	 * Used only by the automatic player: process orders the serve shot once this time passes and
	 * the player has stopped.
	 */
	float tServeScheduled = -1;
	
	/**
	 * Animation render falls back to whenever the current one ends, so one-shot swings return to
	 * idle or running.
	 */
	SkeletalAnimation defaultAnim;
	
	/** Chance that the AI shoots to the side opposite the enemy. */
	float aiShootOpposite = 0.5f;
	/** Chance that the AI shoots to the enemy's side. */
	float aiShootFollow = 0.4f;
	/** How far apart for sharp hits to be differentiated or smashes from lobs. */
	float aiXDistanceSeparator = 3;
	/**
	 * Smashes are only considered when |pos1.z| is under this, meaning close to the net.
	 */
	float aiYDistanceSeparator = 4;
	/** Chances that the AI will smash. */
	float aiNearSmash = 0.5f;
	/**
	 * Second roll after a failed near roll; near the net the total smash chance is 0.5 + 0.5 * 0.2
	 * = 0.6.
	 */
	float aiFarSmash = 0.2f;
	
	public final boolean isEnemy;
	public final boolean isAutoAI;
	Type type;
	ModelInstance model;

	public Player(Type type, boolean isEnemy, boolean isAutoAI){
		this.type = type;
		this.model = new ModelInstance(type.modelType);
		this.isEnemy = isEnemy;
		this.isAutoAI = isAutoAI;
		
		// Initial position
		relaxedPosition.set(0, 0, 10);
		// Mirrors the home spot onto the enemy's half.
		if (isEnemy)
			relaxedPosition.z = -relaxedPosition.z;
		pos1.set(relaxedPosition);
		pos2.set(relaxedPosition);
		posI.set(relaxedPosition);
		defaultAnim = type.idleAnim;
		
		// Initial animation
		animBaseLayer.overrideFrame(type.modelType.bindPoseStructured);
		animBaseLayer.nextFrame();
		animBaseLayer.overrideAnimation(defaultAnim);
		
		// Without this the entity's process would not run.
		this.processEnabled = true;
	}
	
	public boolean isHoldingShuttlecock(){
		return isHoldingShuttlecock;
	}

	/** Called when the corresponding player is holding the shuttlecock. */
	public void informIsHoldingShuttlecock(Grid grid){
		isHoldingShuttlecock = true;
		if (isEnemy)
			grid.ingameUI.informEnemyServe();
		else
			grid.ingameUI.informPlayerServe();
		this.move(grid, this.relaxedPosition, this.relaxedPower);

		if (!isMoving){
			this.defaultAnim = type.serveIdleAnim;
			this.animSpeedFactor = 1;
			if (animBaseLayer.getAnimation() != this.defaultAnim)
				animBaseLayer.overrideAnimation(this.defaultAnim);
		}
		if (isAutoAI){
			// The automatic server waits tServeTime seconds, and process also waits until it has
			// stopped moving.
			tServeScheduled = getRenderTime() + this.tServeTime;
		}
	}

	public boolean isMoving(){
		return isMoving;
	}
	
	/**
	 * Does nothing when idle. Snapping target to pos1 makes later distance checks against target
	 * see zero.
	 */
	public void cancelMove(){
		if (isMoving){
			this.isMoving = false;
			if (runningStream != null){
				runningStream.stop();
				runningStream = null;
			}
			this.target.set(pos1);
			this.speed = 0;
			this.tFirstStepScheduled = -1;
			this.defaultAnim = (isHoldingShuttlecock ? type.serveIdleAnim : type.idleAnim);
			this.animSpeedFactor = 1;
			if (animBaseLayer.getAnimation() != this.defaultAnim)
				animBaseLayer.overrideAnimation(this.defaultAnim);
		}
	}
	
	/**
	 * Sets the destination on the floor (y = 0), clamped to this side's area. For pos1 (0,0,10)
	 * and to (3,5,6): target (3,0,6), difference (3,0,-4), length 5, moveDirection (0.6,0,-0.8).
	 * If not moving and the target is too close, cancelMove does nothing and target keeps the
	 * clamped point. An existing running loop is reused rather than started twice.
	 */
	public void move(Grid grid, Vector3 to, float movePower){
		this.tFirstStepScheduled = 1;
		this.target.set(to);
		this.target.y = 0;
		Matrices.clampToBounds(target, isEnemy ? grid.map.enemyAreaBounds : grid.map.playerAreaBounds);
		moveDirection.set(target);
		moveDirection.sub(pos1);
		float length = moveDirection.len();
		if (length < minMoveDistance)
			cancelMove();
		else{
			this.power = movePower;
			moveDirection.scl(1 / length);
			// Activate running
			this.isMoving = true;
			if (this.runningStream == null)
				this.runningStream = type.runningSound.loop();
		}
	}
	
	/**
	 * True when no one holds the shuttlecock, it is in the air, and its landing target lies on
	 * this player's half; the comparison groups as (target.z < 0) == isEnemy.
	 */
	public boolean isShuttlecockApproachingArea(Grid grid){
		Shuttlecock shuttlecock = grid.map.shuttlecock;
		return (shuttlecock.getHoldingPlayer() == null && !shuttlecock.isOnFloor() && shuttlecock.target.z < 0 == this.isEnemy);
	}
	
	/** If {@link #isHoldingShuttlecock()} is TRUE, always return true. (Requires for serving logic). */
	public boolean isMoveTargetWithinShotRadius(ShotType shot){
		boolean result;
		if (this.isHoldingShuttlecock)
			result = true;
		else{
			float distance2 = Vector3.dst2(target.x, 0, target.z, pos1.x, 0, pos1.z);
			float shotRangeRadius2 = shot.shotRadius * shot.shotRadius;
			result = distance2 < shotRangeRadius2;
		}
		return result;
	}

	/** If {@link #isHoldingShuttlecock()} is TRUE, always return true. (Requires for serving logic). */
	public boolean isShuttlecockWithinShotRadius(Grid grid, ShotType shot){
		boolean result;
		if (this.isHoldingShuttlecock)
			result = true;
		else{
			Vector3 spos = grid.map.shuttlecock.pos1;
			float distance2 = Vector3.dst2(spos.x, 0, spos.z, pos1.x, 0, pos1.z);
			float shotRangeRadius2 = shot.shotRadius * shot.shotRadius;
			result = distance2 < shotRangeRadius2;
		}
		return result;
	}
	
	/**
	 * Takes the signed gap between facing and the direction to the shuttlecock; values above 180
	 * drop by 360, so a gap of 350 counts as -10. The serve shot's facingAngle of 360 makes this
	 * check pass for any gap up to 180.
	 */
	public boolean isShuttlecockFacingShot(Grid grid, ShotType shot){
		Shuttlecock shuttlecock = grid.map.shuttlecock;
		float angle = Matrices.calculateAngle(shuttlecock.pos1.x - pos1.x, shuttlecock.pos1.z - pos1.z, rotate1); 
		float facingAngle = rotate1 - angle;
		facingAngle = Matrices.limitDegrees(facingAngle);
		if (facingAngle > 180)
			facingAngle -= 360;
		return Math.abs(facingAngle) < shot.facingAngle;
	}
	
	/**
	 * Picks a shot for the automatic player. With the opponent left of -3, the split is right 0.5,
	 * left 0.5 * 0.4 = 0.2, straight 0.3, mirrored when the opponent is right of 3. In the middle
	 * band it is 0.25 each side and 0.5 straight. The smash roll only picks which variant is used.
	 */
	public void orderAIShot(Grid grid){
		Player enemy;

		if (this.isEnemy)
			enemy = grid.map.player;
		else
			enemy = grid.map.enemy;
		
		ShotType shot;
		boolean isSmash = false;
		if (!this.aiDisableSmash && Math.abs(pos1.z) < this.aiYDistanceSeparator){
			if (Math.random() < this.aiNearSmash)
				isSmash = true;
			else
			if (Math.random() < this.aiFarSmash)
				isSmash = true;
		}
		
		if (enemy.pos1.x < -this.aiXDistanceSeparator){
			if (Math.random() < this.aiShootOpposite){
				if (isSmash)
					shot = type.smashRightShot;
				else
					shot = type.rightShot;
			}else{
				if (Math.random() < this.aiShootFollow){
					if (isSmash)
						shot = type.smashLeftShot;
					else
						shot = type.leftShot;
				}else{
					if (isSmash)
						shot = type.smashStraightShot;
					else
						shot = type.straightShot;
				}
			}
		}else
		if (enemy.pos1.x > this.aiXDistanceSeparator){
			if (Math.random() < this.aiShootOpposite){
				if (isSmash)
					shot = type.smashLeftShot;
				else
					shot = type.leftShot;
			}else{
				if (Math.random() < this.aiShootFollow){
					if (isSmash)
						shot = type.smashRightShot;
					else
						shot = type.rightShot;
				}else{
					if (isSmash)
						shot = type.smashStraightShot;
					else
						shot = type.straightShot;
				}
			}
		}else{
			if (Math.random() < this.aiShootOpposite){
				if (Math.random() < 0.5){
					if (isSmash)
						shot = type.smashRightShot;
					else
						shot = type.rightShot;
				}else{
					if (isSmash)
						shot = type.smashLeftShot;
					else
						shot = type.leftShot;
				}
			}else{
				if (isSmash)
					shot = type.smashStraightShot;
				else
					shot = type.straightShot;
			}
		}
		
		orderShot(grid, shot);
	}
	
	/**
	 * With the shuttlecock incoming, the automatic player picks a shot. The human player runs
	 * toward the predicted hit point using any pending orderedShot, which may be null, and the
	 * touch handler is told. Otherwise the player walks home.
	 */
	public void informShuttlecockShot(Grid grid){
		if (isShuttlecockApproachingArea(grid)){
			if (isAutoAI){ // AI decision-making
				orderAIShot(grid);
			}else{
				moveToShoot(grid, orderedShot);
				grid.map.touchHandler.informReceivingShot(grid);
			}
		}else{
			this.move(grid, this.relaxedPosition, this.relaxedPower);
		}
	}
	
	/**
	 * Clears every shot timer and both shot slots and blanks the shot label in the UI by passing
	 * null.
	 */
	public void cancelShot(Grid grid){
		this.tShotStartScheduled = -1;
		this.tShotScheduled = -1;
		this.tShotEndScheduled = -1;
		if (isEnemy)
			grid.ingameUI.informEnemyShot(null);
		else
			grid.ingameUI.informPlayerShot(null);
		this.orderedShot = null;
		this.scheduledShot = null;
	}

	/**
	 * Needs a non-null shot for its name. While serving or with no incoming shuttlecock, only the
	 * order is stored; process picks it up each tick.
	 */
	public void orderShot(Grid grid, ShotType shot){
		this.orderedShot = shot;
		if (isEnemy)
			grid.ingameUI.informEnemyShot(shot.name);
		else
			grid.ingameUI.informPlayerShot(shot.name);
		if (!this.isHoldingShuttlecock && isShuttlecockApproachingArea(grid)){
			moveToShoot(grid, shot);
		}
	}
	
	/**
	 * Walks at full power toward where the shuttlecock is predicted to reach the shot's height
	 * (height 1 with no shot); a null prediction leaves movement unchanged. Example: arrival in
	 * 1.5 s with prime time 0.25 gives swing start at +1.05 and contact at +1.3. The retry window
	 * then runs to +1.6, covering the arrival.
	 */
	public void moveToShoot(Grid grid, ShotType shot){
		Shuttlecock shuttlecock = grid.map.shuttlecock;
		float shotHeight;
		if (shot != null)
			shotHeight = shot.shotHeight;
		else
			shotHeight = 1;
		Vector3 hitPosition = shuttlecock.predictPositionAtHeight(shotHeight);
		if (hitPosition != null){
			this.move(grid, hitPosition, 1);
			if (shot != null){
				this.orderedShot = shot;
				float timeToArrive = shuttlecock.predictTimeToPosition(grid, hitPosition);
				this.tShotStartScheduled = getRenderTime() + timeToArrive - shot.tShotPrimeTime - 0.2f;
			}
		}
	}
	
	/**
	 * Ignored while a swing is already pending. Stops running, plays the swing animation and
	 * blocks movement until it ends; defaultAnim becomes idle so render falls back to it after the
	 * swing.
	 */
	public void startShot(Grid grid, ShotType shot){
		if (tShotScheduled == -1){
			this.cancelMove();
			this.scheduledShot = shot;
			this.tShotScheduled = getRenderTime() + shot.tShotPrimeTime;
			this.tShotEndScheduled = tShotScheduled + 0.3f;
			this.defaultAnim = type.idleAnim;
			animBaseLayer.overrideAnimation(shot.anim);
			this.tMoveAllowedScheduled = getRenderTime() + animBaseLayer.getRemainingTime();
		}
	}
	
	/**
	 * Succeeds only if the shuttlecock is faced, within shotRadius and airborne. The landing point
	 * is origin plus a per-axis offset from Range.generateFor over areaSize, written into the
	 * shuttlecock's own vec1.
	 */
	public boolean shoot(Grid grid, ShotType shot){
		Shuttlecock shuttlecock = grid.map.shuttlecock;
		boolean result;
		if (isShuttlecockFacingShot(grid, shot) && isShuttlecockWithinShotRadius(grid, shot) && !shuttlecock.isOnFloor()){
			cancelMove();

			shuttlecock.vec1.set(shot.origin);
			shuttlecock.vec1.x += Range.generateFor(0, shot.areaSize.x, true);
			shuttlecock.vec1.y += Range.generateFor(0, shot.areaSize.y, true);
			shuttlecock.vec1.z += Range.generateFor(0, shot.areaSize.z, true);
			// Shot origins use positive z; the player's shots must land on the enemy half at
			// negative z, so z is negated for the player only.
			if (!isEnemy)
				shuttlecock.vec1.z = -shuttlecock.vec1.z;
			shuttlecock.shoot(grid, shuttlecock.vec1, shot.netHeight, shot.defaultShotTime, 1, 0);

			// A successful hit while holding ends the serve.
			if (this.isHoldingShuttlecock){
				isHoldingShuttlecock = false;
				grid.ingameUI.informServeFinished();
			}

			shot.hitSound.play();
			
			result = true;
		}else
			result = false;
		return result;
	}
	
	/**
	 * Walks home at relaxed power and drops any pending shot.
	 */
	public void reset(Grid grid){
		this.move(grid, relaxedPosition, relaxedPower);
		this.cancelShot(grid);
	}
	
	public void stopSounds(){
		if (runningStream != null){
			runningStream.stop();
			runningStream = null;
		}
	}
	
	/**
	 * Each tick: turn toward the opponent when serving or toward the shuttlecock otherwise,
	 * advance the run, then handle serve and shot timing in that order.
	 */
	@Override
	protected void process(Grid grid, float renderTime){
		Vector3 lookAt;
		pos2.set(pos1);
		
		// Update rotation
		if (this.isHoldingShuttlecock())
			if (isEnemy)
				lookAt = grid.map.player.pos1;
			else
				lookAt = grid.map.enemy.pos1;
		else
			lookAt = grid.map.shuttlecock.pos1;
		float distX = lookAt.x - pos1.x;
		float distZ = lookAt.z - pos1.z;
		float minRotDistance2 = minRotateSamplingDistance * minRotateSamplingDistance;
		float distance2 = distX * distX + distZ * distZ;
		if (distance2 > minRotDistance2){
			// previousTurn is the turn applied on the previous tick (rotate1 minus rotate2), kept
			// so it can be averaged with the new turn below.
			float previousTurn = rotate1 - rotate2; // Retain previous absolute angular speed
			// Rotation is smoothed by averaging the previous turn with the new one. rotate2 is
			// wrapped into [0,360). A turn past ±180 shifts one end by 360 so the short way is
			// taken. Example: rotate2 350, new angle 10 gives -340; rotate2 becomes -10 and the
			// turn becomes 20, capped to 7.2. With a previous turn of 7.2, rotate1 ends at -10 +
			// 7.2 = -2.8. Shifting rotate2 also stops render interpolating the long way round.
			rotate2 = (rotate1 + 360) % 360;
			rotate1 = Matrices.calculateAngle(distX, distZ, rotate2);
			float newTurn = rotate1 - rotate2;
			if (newTurn > 180){
				rotate1 -= 360;
				newTurn = rotate1 - rotate2;
			}else
			if (newTurn < -180){
				rotate2 -= 360;
				newTurn = rotate1 - rotate2;
			}
			// Limit rotational speed
			if (newTurn > maxRotateSpeed)
				newTurn = maxRotateSpeed;
			else
			if (newTurn < -maxRotateSpeed)
				newTurn = -maxRotateSpeed;
			// Retain previous absolute angular speed; only partially change to new rotational speed
			rotate1 = rotate2 + (previousTurn + newTurn) / 2;
		}else{
			// No turn this tick, so the next previousTurn is 0.
			rotate2 = rotate1;
		}
		
		// Check movement
		if (isMoving){
			if (tMoveAllowedScheduled == -1){
				// Update animation based on current angle
				// Determine relative angle of target
				float relAngle = Matrices.calculateAngle(target.x - pos1.x, target.z - pos1.z, rotate1); 
				relAngle = rotate1 - relAngle;
				relAngle = Matrices.limitDegrees(relAngle);
				MoveType moveType = null;
				// First match wins, so order matters. At exactly 120 the left entry beats back,
				// and the last entry spanning 0 to 360 catches any angle in that range the others
				// miss. relAngle2 also tests the angle shifted down by 360.
				for (int i = 0 ; i < type.moveTypes.length ; i++){
					moveType = type.moveTypes[i];
					float relAngle2 = relAngle - 360;
					if ((relAngle >= moveType.startAngle && relAngle <= moveType.endAngle) ||
						(relAngle2 >= moveType.startAngle && relAngle2 <= moveType.endAngle)){
						break; // move to subsequent part
					}
					moveType = null;
				}
				// Determine animation speed scale
				this.animSpeedFactor = speed / moveType.speedFactor;
				if (animSpeedFactor < moveType.minFactor)
					animSpeedFactor = moveType.minFactor;
				// Set animation
				this.defaultAnim = moveType.anim;
				if (animBaseLayer.getAnimation() != defaultAnim)
					animBaseLayer.overrideAnimation(this.defaultAnim);
				
				// Set speed based on acceleration
				if (this.tFirstStepScheduled == -1){
					this.tFirstStepScheduled = renderTime + moveType.tFirstStepTime;
				}else
				if (renderTime > this.tFirstStepScheduled){
					// Decelerate once within the (squared) stopping distance
					float stopDistance2 = (speed - minSpeed) / deceleration * speed / 2;
					stopDistance2 *= stopDistance2;
					float targetDistance2 = target.dst2(pos1);
					if (targetDistance2 < stopDistance2)
						speed -= deceleration * power;
					else
						speed += acceleration * power;
					if (speed < minSpeed)
						speed = minSpeed;
					else
					if (speed > maxSpeed * power)
						speed = maxSpeed * power;
					// Snaps onto the target when the next step would pass it, then stops;
					// otherwise it steps from the tick-start position pos2.
					if (pos1.dst(target) < speed){
						pos1.set(target);
						cancelMove();
					}else{
						pos1.set(moveDirection).scl(speed).add(pos2);
					}
				}
			}else{// Rotation only
				// A swing started with cancelMove, but a move ordered during it stays frozen here
				// until the animation ends.
				if (renderTime > tMoveAllowedScheduled){
					tMoveAllowedScheduled = -1;
				}
			}
		}
		
		// Check shots
		if (tServeScheduled != -1){
			// While a serve is scheduled, the ordered-shot logic below is skipped entirely.
			if (!isMoving && renderTime > tServeScheduled){
				orderShot(grid, this.type.serveShot);
				tServeScheduled = -1;
			}
		}else{
			// Move to shoot
			if ((isShuttlecockApproachingArea(grid) || this.isHoldingShuttlecock) && orderedShot != null){
				moveToShoot(grid, orderedShot);

				if (this.isHoldingShuttlecock 
					|| (isMoveTargetWithinShotRadius(orderedShot) && tShotStartScheduled != -1 && renderTime > tShotStartScheduled)){
					tShotStartScheduled = -1;
					startShot(grid, orderedShot);
					orderedShot = null;
				}
			}
			// shoot is retried every tick from contact time until it succeeds or tShotEndScheduled
			// passes; only an expired window plays the miss sound.
			if (tShotScheduled != -1 && renderTime > tShotScheduled){
				boolean result = shoot(grid, scheduledShot);
				if (result || renderTime > tShotEndScheduled){
					if (!result)
						type.missSound.play();
					cancelShot(grid);
				}
			}
		}
	}
	
	/**
	 * Writes the world position and rotation of joint idx into pos and quat. It uses the tick pose
	 * (pos1, rotate1), not the interpolated one, and the same transform order as render. quat
	 * serves as both the yaw input and the output, and the pooled buffers are returned afterwards.
	 */
	public void getJoint(int idx, Vector3 pos, Quaternion quat){
		Matrix4 mat4 = Matrices.mat4Pool.obtain();
		mat4.idt();
		mat4.translate(pos1.x, pos1.y + type.yOffset, pos1.z);
		mat4.scale(type.scale, type.scale, type.scale);
		quat.idt();
		quat.setFromAxis(0, -1, 0, rotate1);
		Quaternion quatBuf = Matrices.quatPool.obtain();
		mat4.rotate(quat);
		model.skeleton.getJoint(idx, pos, quatBuf);
		pos.mul(mat4);
		quat.mul(quatBuf);
		Matrices.mat4Pool.free(mat4);
		Matrices.quatPool.free(quatBuf);
	}
	
	@Override
	protected void render(Grid grid, float renderPct, float renderTime){
		Matrix4 model = Matrices.model;
		
		// Blends the previous and current tick pose by renderPct.
		posI.set(pos2).lerp(pos1, renderPct);
		rotateI = rotate2 + (rotate1 - rotate2) * renderPct;
		
		// A flat shadow at fixed height 0.8, rotated 90 degrees about X to lie on the floor.
		Matrices.push();
		model.translate(posI.x, 0.8f, posI.z);
		model.scale(type.shadowSize, type.shadowSize, type.shadowSize);
		model.rotate(1, 0, 0, 90);
		type.shadowMat.render();
		Matrices.pop();
		
		Matrices.push();
		model.translate(posI.x, posI.y + type.yOffset, posI.z);
		model.scale(type.scale, type.scale, type.scale);
		model.rotate(0, -1, 0, rotateI);
		// Advances the animation by real time scaled by animSpeedFactor. Whenever update reports
		// the animation has ended, defaultAnim is restarted.
		animBaseLayer.elapseTime(getRenderDeltaTime() * animSpeedFactor);
		while(!animBaseLayer.update()){
			animBaseLayer.overrideAnimation(this.defaultAnim);
		}
		this.model.apply(animBaseLayer);
		
		this.model.render();
		Matrices.pop();
	}

	@Override
	protected void release(Grid grid){
		// Stops the looping running sound.
		stopSounds();
	}

	/**
	 * Holds one character's assets: model, animations, sounds and shot table. shoot reads each
	 * ShotType's arguments by position: target area, prime time, shot height, reach radius, net
	 * height, flight time, facing limit and hit sound.
	 */
	public static class Type{

		String holdJointName = "Bone031";
		ShotType serveShot = new ShotType(
			"Serving",
			new Vector3(0, 0, 7), new Vector3(2, 0, 4), new Range(0.9f, 0.2f), new Range(5, 15), 
			SkeletalAnimation.load("chars/smileymy1/shot-serve.md5anim"), 0.25f, 2, 2, 9, 1, 360,
			Sound.load("sounds/hit.sounds")
		);
		ShotType straightShot = new ShotType(
			"Defensive Straight",
			new Vector3(0, 0, 7), new Vector3(2, 0, 4), new Range(0.9f, 0.2f), new Range(5, 15), 
			SkeletalAnimation.load("chars/smileymy1/shot-straight.md5anim"), 0.25f, 2, 2, 9, 1, 90,
			Sound.load("sounds/hit.sounds")
		);
		ShotType leftShot = new ShotType(
			"Defensive Left",
			new Vector3(-3, 0, 7), new Vector3(1, 0, 4), new Range(0.9f, 0.2f), new Range(5, 15), 
			SkeletalAnimation.load("chars/smileymy1/shot-left.md5anim"), 0.25f, 2, 2, 9, 1, 90,
			Sound.load("sounds/hit.sounds")
		);
		ShotType rightShot = new ShotType(
			"Defensive Right",
			new Vector3(3, 0, 7), new Vector3(1, 0, 4), new Range(0.9f, 0.2f), new Range(5, 15), 
			SkeletalAnimation.load("chars/smileymy1/shot-right.md5anim"), 0.25f, 2, 2, 9, 1, 90,
			Sound.load("sounds/hit.sounds")
		);
		/**
		 * Smashes aim deeper (z 9) in a smaller area, prime later (0.5), swing at height 4, keep
		 * the net height at 4 instead of 9 and fly in 0.9 s instead of 1.
		 */
		ShotType smashStraightShot = new ShotType(
			"Smash Straight",
			new Vector3(0, 0, 9), new Vector3(2, 0, 2), new Range(0.9f, 0.2f), new Range(5, 15), 
			SkeletalAnimation.load("chars/smileymy1/shot-smash.md5anim"), 0.50f, 4, 2, 4, .9f, 90,
			Sound.load("sounds/power-hit.sounds")
		);
		ShotType smashLeftShot = new ShotType(
			"Smash Left",
			new Vector3(-3, 0, 9), new Vector3(1, 0, 2), new Range(0.9f, 0.2f), new Range(5, 15), 
			SkeletalAnimation.load("chars/smileymy1/shot-smash.md5anim"), 0.50f, 4, 2, 4, .9f, 90,
			Sound.load("sounds/power-hit.sounds")
		);
		ShotType smashRightShot = new ShotType(
			"Smash Right",
			new Vector3(3, 0, 9), new Vector3(1, 0, 2), new Range(0.9f, 0.2f), new Range(5, 15), 
			SkeletalAnimation.load("chars/smileymy1/shot-smash.md5anim"), 0.50f, 4, 2, 4, .9f, 90,
			Sound.load("sounds/power-hit.sounds")
		);
		
		float shadowSize = 4;
		Sprite shadowMat = Sprite.load("shadows/player.png.SimpleMaterial");
		
		Model modelType;
		float size;
		float scale;
		float yOffset;
		float tRotateAdaptTime;
		
		SkeletalAnimation idleAnim;
		SkeletalAnimation serveIdleAnim;
		MoveType[] moveTypes;
		
		Audio.Sound missSound;
		Audio.Sound runningSound;
		
		public Type(){
			// Tints the shadow sprite to 40% opacity.
			shadowMat.getAttribute(ColorAttribute.class).base.set(1, 1, 1, 0.4f);
			// Model
			modelType = Model.load("chars/smileymy1/base.md5mesh").instantiate();
			// scale normalizes the measured model size to 3 units.
			size = modelType.calculateSize(true, true, false);
			scale = 3 / size;
			yOffset = 0.6f;
			tRotateAdaptTime = 0.7f;
			
			// Animations
			idleAnim = SkeletalAnimation.load("chars/smileymy1/idle.md5anim");
			serveIdleAnim = SkeletalAnimation.load("chars/smileymy1/idle-serve.md5anim");
			// Order matters: process takes the first entry whose range holds the relative angle.
			// The front entry is last because it spans everything.
			moveTypes = new MoveType[]{
				new MoveType(
					SkeletalAnimation.load("chars/smileymy1/move-right.md5anim"), 
					0.19999999f, 0.7f, 0.30f, 240, 300
				),
				new MoveType(
					SkeletalAnimation.load("chars/smileymy1/move-left.md5anim"), 
					0.19999999f, 0.7f, 0.30f, 60, 120
				),
				new MoveType(
					SkeletalAnimation.load("chars/smileymy1/move-back.md5anim"), 
					0.24f, 0.7f, 0.0f, 120, 240
				),
				new MoveType(
					SkeletalAnimation.load("chars/smileymy1/move-front.md5anim"), 
					0.24f, 0.7f, 0.0f, 0, 360
				)
			};
			
			missSound = Sound.load("sounds/whoosh.ogg");
			runningSound = Sound.load("sounds/running.ogg");
		}
	}
	
	/** Contains information about a player's movement animation. */
	public static class MoveType{

		/** Animation that would be played back. */
		public final SkeletalAnimation anim;
		/** Speed factor to translate to animation speed. */
		public final float speedFactor;
		/** Minimum speed factor to play back animation at. */
		public final float minFactor;
		/** Minimum time to wait before first movement. */
		public final float tFirstStepTime;
		/** Start relative degrees for the animation to be triggered. */
		public final float startAngle;
		/** End relative degrees for the animation to be triggered. */
		public final float endAngle;
		
		/**
		 * Angles are degrees relative to facing; speedFactor converts run speed into playback
		 * rate, floored at minFactor.
		 */
		public MoveType(SkeletalAnimation anim, float speedFactor, float minFactor, float tFirstStepTime, float startAngle, float endAngle){
			this.anim = anim;
			this.speedFactor = speedFactor;
			this.minFactor = minFactor;
			this.tFirstStepTime = tFirstStepTime;
			this.startAngle = startAngle;
			this.endAngle = endAngle;
		}
	}

	/** Contains information about what types of shots a player can perform. */
	public static class ShotType{
		
		/** Title of the shot. */
		public final String name;
		/** Base target position of the shot. */
		public final Vector3 origin;
		/** Area from which the shot would be randomly chosen. */
		public final Vector3 areaSize;
		/** Speed multiplier range. */
		public final Range speedMultiplier;
		/** Direction range in which the shot may shoot. */
		public final Range spreadAngle;
		
		/** Animation that would play before the shot occurs. */
		public final SkeletalAnimation anim;
		/** Moment at which the shot takes place when stroke by the player. */
		public final float tShotPrimeTime;
		/** Height mark where the shuttlecock would descend and be swung. */
		public final float shotHeight;
		/** Horizontal tolerance which would hit the shuttlecock. */
		public final float shotRadius;
		/** Height of the net in the shot. */
		public final float netHeight;
		/** Travelling time before the shot reaches the opponent's floor in seconds. */
		public final float defaultShotTime;
		/** Max angle between player and origination where shot is possible. */
		public final float facingAngle;
		
		/** Sound to play when player hits the shuttlecock. */
		public final Audio.Sound hitSound;
		
		/**
		 * Stores arguments as given; the Vector3 and Range objects are kept by reference, not
		 * copied.
		 */
		public ShotType(String name, Vector3 origin, Vector3 areaSize, Range speedMultiplier, Range spreadAngle, SkeletalAnimation anim, float tShotPrimeTime, float shotHeight, float shotRadius, float netHeight, float defaultShotTime, float facingAngle, Audio.Sound hitSound){
			this.name = name;
			this.origin = origin;
			this.areaSize = areaSize;
			this.speedMultiplier = speedMultiplier;
			this.spreadAngle = spreadAngle;
			this.anim = anim;
			this.tShotPrimeTime = tShotPrimeTime;
			this.shotHeight = shotHeight;
			this.shotRadius = shotRadius;
			this.netHeight = netHeight;
			this.defaultShotTime = defaultShotTime;
			this.facingAngle = facingAngle;
			this.hitSound = hitSound;
		}
	}
	
}
