/*
 * Builds and runs the badminton court scene. The constructor loads the stadium, sounds, umpire,
 * cameraman and fan crowds, the shuttlecock, both players, the court bounds and the swipe-trail
 * touch handler, and attaches the child entities to this map. Point events raise a score, set the
 * crowd animations, update the in-game UI and then check whether the match has ended. Each frame,
 * render slows the swipe-driven camera spin, places the camera and draws the stadium. It leaves a
 * matrix and a camera pushed, and renderFinish pops them, so the two calls must stay paired.
 */
package game17.grid;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import game17.graphics.TrailMesh;

import sengine.Entity;
import sengine.Sys;
import sengine.audio.Audio;
import sengine.audio.Sound;
import sengine.calc.Graph;
import sengine.calc.LinearGraph;
import sengine.calc.Range;
import sengine.graphics2d.Material;
import sengine.graphics2d.Matrices;
import sengine.graphics2d.Shader;
import sengine.materials.ColoredMaterial;
import sengine.model.BatchedModel;
import sengine.model.Model;
import sengine.model.ModelInstance;
import sengine.model.SkeletalAnimation;

/* Badminton field and game handler
 */
public class GridMap extends Entity<Grid> {
	static final String TAG = "Grid";

	public static Vector3 vec = new Vector3();
	/* Camera dimension and perspective */
	public Camera camera;
	public float length;
	/* Runtime animation graph of shuttlecock resetting speed */
	float tShuttlecockResetStarted = -1;
	public Graph shuttlecockResetGraph = new LinearGraph(1, 0, 1.5f);
	/* Conditions for winning the match: reach the winning score
	 * with a lead of at least 2 points */
	public final int winningScore = 8, leadingScore = 2;
	/* Player and enemy scores */
	int playerScore = 0, enemyScore = 0;
	String music = "sounds/axiata-jingle.ogg";
	/* Camera control from player swipes */
	float cameraRotateSpeed = 0f, cameraRotateFriction = 90f, cameraRotate;
	/**
	 * position is the point the camera looks at. positionOffset is added after lookAt, so it moves
	 * the side-view camera without changing where it points.
	 */
	Vector3 position = new Vector3(0, 0, 0), positionOffset = new Vector3(0, 1, 0), angle = new Vector3();
	/**
	 * Side-view distance and height. With cameraRotate 0 and the shuttlecock at x 0, the camera
	 * sits at (0, 14, 40), looks at the origin and is then raised to y 15.
	 */
	float cameraZoom = 40f, cameraHeight = 14f;
	float cameraPlayerZoom = 32f, cameraPlayerHeight = 9.6f, cameraPlayerRotate = 20f;
	Vector3 cameraPlayerOffset = new Vector3(0, 0, 0);
	/* Viewing mode of camera is either at the side of the court or at the player depending on mode */
	boolean isCameraAtPlayer = true;
	/**
	 * The match ends only when the player is not AI-driven, the lead is at least 2 and the leader
	 * has at least 8 points. For example, 9–7 is a WIN, 8–7 is not over yet, and 7–5 is not over
	 * despite the lead. The endgame UI is attached on every call that meets these conditions.
	 */
	public void validateEndgame(Grid grid) {
		if(!player.isAutoAI) {
			if(Math.abs(playerScore - enemyScore) >= leadingScore) {
				if(playerScore > enemyScore && playerScore >= winningScore) {
					grid.endgameUI.endgameStatus = EndgameUI.EndgameStatus.WIN;
					grid.endgameUI.attach(grid);
				}
				if(enemyScore > playerScore && enemyScore >= winningScore) {
					grid.endgameUI.endgameStatus = EndgameUI.EndgameStatus.LOSE;
					grid.endgameUI.attach(grid);
				}
			}
		}
	}
	/**
	 * The score is increased before the UI update and the endgame check, so both see the new
	 * total. Animation indexes 1 and 2 match the positions of the cheer and sad clips loaded for
	 * the fan crowd types.
	 */
	public void informPlayerGainedScore(Grid grid) {
		crowdCheerSound.play();
		playerScore++;
		playerCrowd.animate(1);
		enemyCrowd.animate(2);
		grid.ingameUI.informPlayerGained(playerScore);
		validateEndgame(grid);
	}
	public void informEnemyGainedScore(Grid grid) {
		crowdBooSound.play();
		enemyScore++;
		playerCrowd.animate(2);
		enemyCrowd.animate(1);
		grid.ingameUI.informEnemyGained(enemyScore);
		validateEndgame(grid);
	}
	Audio.Sound crowdCheerSound, crowdBooSound, readySound;
	final ModelInstance stadium;
	float stadiumScale;
	final Vector3 stadiumPos;
	Crowd umpireCrowd, cameramanCrowd;
	Crowd playerCrowd, enemyCrowd;
	/* Objects in the field */
	public Shuttlecock shuttlecock;
	public Player player, enemy;
	public BoundingBox playerAreaBounds;
	public BoundingBox enemyAreaBounds;
	public BoundingBox courtBounds;
	public TouchHandler touchHandler;
	/* Pauses the whole grid map during other grid states */
	public void pause() {
		// A zero multiplier freezes the map's time. Player sounds are stopped here, and resume
		// does not restart them.
		timeMultiplier = 0;
		player.stopSounds();
		enemy.stopSounds();
	}
	/* Revives back the paused grid map */
	public void resume() {
		timeMultiplier = 1;
	}
	/**
	 * isDemo turns on the close player camera, makes the player AI-driven through its constructor
	 * flag, and keeps the touch handler detached. The enemy is always built with both flags set.
	 */
	public GridMap(boolean isDemo, boolean showTutorial) {
		this.isCameraAtPlayer = isDemo;
		crowdCheerSound = Sound.load("sounds/cheer.sounds");
		crowdBooSound = Sound.load("sounds/boo.ogg");
		readySound = Sound.load("sounds/vo-ready.ogg");
		Model stadiumModelType = Model.load("stadiums/axiata/base.md5mesh");
		stadium = new ModelInstance(stadiumModelType);
		// Scales the stadium so that the size the model reports becomes 57 units. For example, a
		// reported size of 114 gives a scale of 0.5.
		stadiumScale = 57f / stadiumModelType.calculateSize(true, false, true);
		stadiumPos = new Vector3(0, 0, -0.4f);

		Crowd.CrowdType umpireType1 = new Crowd.CrowdType(
				new BatchedModel(Model.load("stadiums/axiata/umpire/base.md5mesh"), 2),
				new Range(1.5f, 0.25f),
				new SkeletalAnimation[] {
					SkeletalAnimation.load("stadiums/axiata/umpire/idle.md5anim")
				}
				);
		umpireCrowd = new Crowd(new Crowd.CrowdType[] { umpireType1 }, new Range(0, 0.6f));
		// The two umpires stand at x = -9 and x = 9 with opposite last arguments, so they are
		// placed as a mirrored pair across the court.
		umpireCrowd.add(-9f, 1.5f, -0.2f, 90);
		umpireCrowd.add(9f, 4.1f, -0.2f, -90);
		umpireCrowd.attach(this);

		Crowd.CrowdType cameramanType1 = new Crowd.CrowdType(
				new BatchedModel(Model.load("stadiums/axiata/cameraman/base.md5mesh"), 4),
				new Range(3.0f, 0.25f),
				new SkeletalAnimation[] {
					SkeletalAnimation.load("stadiums/axiata/cameraman/idle.md5anim")
				}
				);
		cameramanCrowd = new Crowd(new Crowd.CrowdType[] { cameramanType1 }, new Range(0, 0.6f));
		cameramanCrowd.add(-9f, 0, -10f, 60);
		cameramanCrowd.add(9f, 0, -10f, -60);
		cameramanCrowd.add(-9f, 0, 10f, 120);
		cameramanCrowd.add(9f, 0, 10f, -120);
		cameramanCrowd.attach(this);

		Crowd.CrowdType crowdType1 = new Crowd.CrowdType(
				new BatchedModel(Model.load("stadiums/axiata/fan1/base.md5mesh"), 20),
				new Range(1.5f, 0.25f),
				new SkeletalAnimation[] {
					SkeletalAnimation.load("stadiums/axiata/fan1/idle.md5anim"),
					SkeletalAnimation.load("stadiums/axiata/fan1/cheer.md5anim"),
					SkeletalAnimation.load("stadiums/axiata/fan1/sad.md5anim")
				}
				);
		// The five extra fan types are built from crowdType1's model through instantiate() and
		// share its size and clips. Each is then given its own texture material, so the fans look
		// different but animate the same way.
		Crowd.CrowdType crowdType2 = new Crowd.CrowdType(crowdType1.model.instantiate(), crowdType1.size, crowdType1.anims);
		Crowd.CrowdType crowdType3 = new Crowd.CrowdType(crowdType1.model.instantiate(), crowdType1.size, crowdType1.anims);
		Crowd.CrowdType crowdType4 = new Crowd.CrowdType(crowdType1.model.instantiate(), crowdType1.size, crowdType1.anims);
		Crowd.CrowdType crowdType5 = new Crowd.CrowdType(crowdType1.model.instantiate(), crowdType1.size, crowdType1.anims);
		Crowd.CrowdType crowdType6 = new Crowd.CrowdType(crowdType1.model.instantiate(), crowdType1.size, crowdType1.anims);
		crowdType2.model.meshes[0].setMaterial(Material.load("stadiums/axiata/fan1/base2.png.ShadedMaterial"));
		crowdType3.model.meshes[0].setMaterial(Material.load("stadiums/axiata/fan1/base3.png.ShadedMaterial"));
		crowdType4.model.meshes[0].setMaterial(Material.load("stadiums/axiata/fan1/base4.png.ShadedMaterial"));
		crowdType5.model.meshes[0].setMaterial(Material.load("stadiums/axiata/fan1/base5.png.ShadedMaterial"));
		crowdType6.model.meshes[0].setMaterial(Material.load("stadiums/axiata/fan1/base6.png.ShadedMaterial"));

		// Types 1–3 form the player's supporters and types 4–6 form the enemy's, so a point cheers
		// one colour group and saddens the other.
		playerCrowd = new Crowd(new Crowd.CrowdType[] { crowdType1, crowdType2, crowdType3 }, new Range(0, 0.6f));
		playerCrowd.attach(this);
		enemyCrowd = new Crowd(new Crowd.CrowdType[] { crowdType4, crowdType5, crowdType6 }, new Range(0, 0.6f));
		enemyCrowd.attach(this);

		Vector3 offsets = new Vector3(1f, 0, 1f);
		float crowdDistribution = 0.3f; // ratio of percentage of crowd distribution (30-70) if this value is 0.3
		float z = -28f;
		float y = 0.5f;
		float xSpacing = 2.0f;
		// Each back row puts one fan at x 0 into playerCrowd, then adds seven pairs at x = ±2c
		// with random jitter. A right-side fan joins playerCrowd only when Math.random() < 0.3,
		// and a left-side fan joins enemyCrowd only then. The right side therefore leans toward
		// enemy fans and the left side toward player fans, with 15 fans per row.
		playerCrowd.add(0, y, z, 0);
		for(int c = 1; c < 8; c++) {
			((Math.random() < crowdDistribution) ? playerCrowd: enemyCrowd)
			.add(xSpacing * c + Range.generateFor(    0, offsets.x, true), 
				y      + Range.generateFor(    0, offsets.y, true), 
				z      + Range.generateFor(    0, offsets.z, true), 0);
			((Math.random() < crowdDistribution) ? enemyCrowd: playerCrowd)
				.add(-xSpacing * c + Range.generateFor(    0, offsets.x, true), 
			y      + Range.generateFor(    0, offsets.y, true), 
			z      + Range.generateFor(    0, offsets.z, true), 0);
		}

		offsets.set(1f, 0, 1f);
		z = -23f;
		y = 0.1f;
		playerCrowd.add(0, y, z, 0);
		for(int c = 1; c < 8; c++) {
			((Math.random() < crowdDistribution) ? playerCrowd: enemyCrowd).add(xSpacing * c + Range.generateFor(    0, offsets.x, true), 
				y      + Range.generateFor(    0, offsets.y, true), 
				z      + Range.generateFor(    0, offsets.z, true), 0);
			((Math.random() < crowdDistribution) ? enemyCrowd: playerCrowd).add(-xSpacing * c + Range.generateFor(    0, offsets.x, true), 
			y      + Range.generateFor(    0, offsets.y, true), 
			z      + Range.generateFor(    0, offsets.z, true), 0);
		}

		offsets.set(1f, 0, 1f);
		y = 0.5f;
		z = -19f;
		float x = 18.0f;
		float zSpacing = 3.0f;
		// The side stands hold 10 fans on each side, first at x ±18 and then at x ±13. Their z
		// runs from -19 in steps of 3, for example c = 9 gives z 8, plus jitter. They use the same
		// 30/70 split, and their last argument is -40 on the positive-x side and 40 on the other.
		for(int c = 0; c < 10; c++) {
			((Math.random() < crowdDistribution) ? playerCrowd: enemyCrowd)
			.add(x        + Range.generateFor(    0, offsets.x, true), 
		            y        , 
				    c * zSpacing + z      + Range.generateFor(    0, offsets.z, true), -40);
			((Math.random() < crowdDistribution) ? enemyCrowd: playerCrowd)
			.add(-x       + Range.generateFor(    0, offsets.x, true), 
				y        ,  
				c * zSpacing + z       + Range.generateFor(    0, offsets.z, true), 40);
		}
		
		offsets.set(1f, 0, 1f);
		y = 0.1f;
		x = 13.0f;
		for(int c = 0; c < 10; c++) {
			((Math.random() < crowdDistribution) ? playerCrowd: enemyCrowd)
			.add(x        + Range.generateFor(    0, offsets.x, true), 
		            y        , 
				    c * zSpacing + z      + Range.generateFor(    0, offsets.z, true), -40);
			((Math.random() < crowdDistribution) ? enemyCrowd: playerCrowd)
			.add(-x       + Range.generateFor(    0, offsets.x, true), 
				y        ,  
				c * zSpacing + z       + Range.generateFor(    0, offsets.z, true), 40);
		}

		Shuttlecock.Type whiteShuttlecockType = new Shuttlecock.Type();
		shuttlecock = new Shuttlecock(whiteShuttlecockType);
		shuttlecock.attach(this);

		Player.Type smileyType = new Player.Type();
		player = new Player(smileyType, false, isDemo);
		player.attach(this);

		Player.Type enemyType = new Player.Type();
		// Only the enemy's type gets the purple material, which sets it apart from the player.
		enemyType.modelType.meshes[0].setMaterial(Material.load("chars/smileymy1/purple.png.ShadedMaterial"));
		enemy = new Player(enemyType, true, true); 
		enemy.attach(this);

		// Play area bounds for each side and for the whole court
		float areaWidth = 9f, areaHeight = 11f, areaCenterDepth = 7;
		playerAreaBounds = new BoundingBox();
		// inf() empties each box so the two ext calls fully define it. Y spans ±Float.MAX_VALUE,
		// so height never limits any area. The player area covers x -4.5..4.5 and z 1.5..12.5, the
		// enemy area covers z -12.5..-1.5, and the court covers z -12.5..12.5. The band between z
		// -1.5 and 1.5 belongs to neither side.
		playerAreaBounds.inf();
		playerAreaBounds.ext(-areaWidth / 2, -Float.MAX_VALUE, areaHeight / 2 + areaCenterDepth);
		playerAreaBounds.ext(areaWidth / 2, Float.MAX_VALUE, -areaHeight / 2 + areaCenterDepth);
		enemyAreaBounds = new BoundingBox();
		enemyAreaBounds.inf();
		enemyAreaBounds.ext(-areaWidth / 2, -Float.MAX_VALUE, -areaCenterDepth + areaHeight / 2);
		enemyAreaBounds.ext(areaWidth / 2, Float.MAX_VALUE, -areaCenterDepth - areaHeight / 2);
		courtBounds = new BoundingBox();
		courtBounds.inf();
		courtBounds.ext(-areaWidth / 2, -Float.MAX_VALUE, areaHeight / 2 + areaCenterDepth);
		courtBounds.ext(areaWidth / 2, Float.MAX_VALUE, -areaHeight / 2 - areaCenterDepth);

		TrailMesh trailMeshType = new TrailMesh(6, 80, 0.5f, new LinearGraph(0.02f, 0, 1), new LinearGraph(0.4f, 0, 1));
		trailMeshType.setMaterial(new ColoredMaterial(
			1,
			GL20.GL_ALWAYS,
			false,
			GL20.GL_BACK,
			GL20.GL_SRC_ALPHA,
			GL20.GL_ONE_MINUS_SRC_ALPHA,
			Shader.load("shaders/TouchTrailMaterial.glsl")
			));
		int lineCache = 5;
		// Spreads the radius graph's length over maxSections - 1 gaps, so trail points are sampled
		// at the spacing the trail's sections need.
		float tSampleInterval = trailMeshType.radiusGraph.getLength() / (trailMeshType.maxSections - 1);
		float minSampleDistance = 0.01f;
		touchHandler = new TouchHandler(
			trailMeshType, 
			lineCache,
			tSampleInterval,
			minSampleDistance,
			0.5f,
			showTutorial
			);
		if(!isDemo) {
			touchHandler.attach(this);
		}

		processEnabled = true;
		inputEnabled = true;
	}
	@Override
	protected void recreate(Grid grid) {
		// The camera is rebuilt before the shuttlecock is given to the player, because
		// updateCamera reads the shuttlecock's trackingPos.
		resize(grid, Sys.system.getWidth(), Sys.system.getHeight());

		// Spawn the shuttlecock and give it to the player
		shuttlecock.givePlayer(Globals.grid, player);
		Audio.playMusic(music, true, 0.15f);
		if(!player.isAutoAI) {
			// The "ready" voice plays only in a real match, not in the AI-driven demo.
			readySound.play(1f, 1f);
		}
	}
	@Override
	protected void process(Grid grid, float renderTime) {

	}
	@Override
	protected void render(Grid grid, float interpolation, float renderTime) {
		Matrix4 m = Matrices.model;

		float renderDeltaTime = getRenderDeltaTime();
		// Friction moves the spin speed toward zero by 90 per second and clamps it at zero so it
		// never reverses. For example, a speed of 30 with a delta of 0.5 would reach -15, so it
		// becomes 0. The integrated cameraRotate only affects the side view.
		if(cameraRotateSpeed > 0) {
			cameraRotateSpeed -= cameraRotateFriction * renderDeltaTime;
			if(cameraRotateSpeed < 0) {
				cameraRotateSpeed = 0;
			}
		} else if(cameraRotateSpeed < 0) {
			cameraRotateSpeed += cameraRotateFriction * renderDeltaTime;
			if(cameraRotateSpeed > 0) {
				cameraRotateSpeed = 0;
			}
		}
		cameraRotate += cameraRotateSpeed * renderDeltaTime;

		updateCamera();

		// These pushes stay on the stack after render returns, so drawing done before renderFinish
		// uses this camera. renderFinish pops both.
		Matrices.push();
		Matrices.pushCamera();
		Matrices.camera = camera;

		// The inner push/pop keeps the stadium's translate, scale and 90° turn about -x out of the
		// shared model matrix.
		Matrices.push();
		m.translate(stadiumPos);
		m.scale(stadiumScale, stadiumScale, stadiumScale);
		m.rotate(-1, 0, 0, 90);
		stadium.render();
		Matrices.pop();
	}
	@Override
	protected void renderFinish(Grid grid, float interpolation, float renderTime) {
		Matrices.pop();
		Matrices.popCamera();
	}
	protected void resize(Grid grid, int width, int height) {
		// The viewport is 1 by grid.length, so the aspect ratio comes from grid.length and not
		// from the width and height arguments.
		camera = new PerspectiveCamera(23.0f, 1.0f, grid.length);
		updateCamera();
	}
	public void updateCamera() {
		if(isCameraAtPlayer) {
			// Player view uses a fixed 20° turn. The offset (0, 0, 32) rotates to about (10.9, 0,
			// 30.1), then the camera is raised 9.6 and aimed at position before cameraPlayerOffset
			// shifts it.
			angle.set(0, 0, cameraPlayerZoom);
			angle.rotate(cameraPlayerRotate, 0, 1, 0);
			camera.position.set(position).add(angle).add(0, cameraPlayerHeight, 0);
			camera.up.set(0, 1, 0);
			camera.lookAt(position);
			camera.position.add(cameraPlayerOffset);
		} else {
			angle.set(0, 0, cameraZoom);
			angle.rotate(cameraRotate, 0, 1, 0);
			camera.position.set(position).add(angle).add(0, cameraHeight, 0);
			// The shift toward the shuttlecock is applied before lookAt, so the camera turns to
			// keep position centred. positionOffset is added after lookAt and only moves the
			// camera.
			camera.position.x += shuttlecock.trackingPos.x * 0.8f;
			camera.up.set(0, 1, 0);
			camera.lookAt(position);
			camera.position.add(positionOffset);
		}
		// The view and projection matrices are recomputed only here, so every camera change above
		// takes effect only through this call.
		camera.update();
	}
}
