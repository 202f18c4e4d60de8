/*
 * Turns a one-finger swipe into a shot for the map's player and draws the finger's path as pooled
 * trail meshes. input records touch points, render samples them into the current trail every
 * tSampleInterval and recycles emptied trails, and touchUp passes the swipe to processTouch.
 * tutorialState gates early swipes. DEFEND accepts swipes with non-negative y, then
 * informReceivingShot freezes the shuttlecock in SMASH until a swipe with non-positive y finishes
 * the tutorial.
 */
package game17.grid;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.utils.Array;

import game17.graphics.TrailMesh;

import sengine.Entity;
import sengine.Pool;
import sengine.Sys;
import sengine.graphics2d.Matrices;

public class TouchHandler extends Entity<Grid> {
	
	final Array<TrailMesh> activeTrails = new Array<TrailMesh>(TrailMesh.class);
	
	final Vector3 originPoint = new Vector3();
	
	final Vector3 prevPoint = new Vector3();
	final Vector3 currentPoint = new Vector3();
	
	final Vector3 vec = new Vector3();
	
	/**
	 * Float.MAX_VALUE means no sampling; touchDown sets -1 so the next render samples at once.
	 */
	float tSamplingScheduled = Float.MAX_VALUE;
	TrailMesh currentTrail = null;
	/**
	 * Only the first pointer down is followed; other pointers are ignored until it lifts.
	 */
	int touchedPointer = -1;
	
	public final TrailMesh trailMeshType;
	final Pool<TrailMesh> freeTrails;
	
	public final float tSampleInterval;
	public final float minSampleDistance;
	
	public final float xDirectionRatio;
	
	public TutorialState tutorialState;
	
	public TouchHandler(TrailMesh trailMeshType, int maxTrailsCache, float tSampleInterval, float minSampleDistance, float xDirectionRatio, boolean showTutorial) {
		this.trailMeshType = trailMeshType;
		this.freeTrails = new Pool<TrailMesh>(maxTrailsCache) {
			@Override
			protected TrailMesh newObject() {
				return trailMeshType.instantiate();
			}
		};
		
		this.tSampleInterval = tSampleInterval;
		this.minSampleDistance = minSampleDistance;
		
		this.xDirectionRatio = xDirectionRatio;
		
		this.tutorialState = (showTutorial ? TutorialState.DEFEND : TutorialState.FINISHED);
		
		inputEnabled = true;
	}
	
	public void informReceivingShot(Grid grid) {
		if(tutorialState == TutorialState.DEFEND) {
			tutorialState = TutorialState.SMASH;
			grid.ingameUI.showTutorialSmash();
			// Freezes the shuttlecock until processTouch sets its multiplier back to 1 after a
			// smash swipe.
			grid.map.shuttlecock.timeMultiplier = 0;
		}
	}
	
	public void breakTouchTrail() {
		// prevPoint at MAX_VALUE makes the next sample always count as moved, and the null trail
		// makes it start a fresh one.
		tSamplingScheduled = Float.MAX_VALUE;
		currentTrail = null;
		prevPoint.set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
	}
	
	public void processTouch(Grid grid) {
		// Swipe vector from press to release with depth dropped, normalized to unit length. A tap,
		// with no length, is no swipe and orders nothing.
		vec.set(currentPoint).sub(originPoint);
		vec.z = 0;
		float len = vec.len();
		if(len == 0) return;
    	vec.scl(1 / len);
    	
    	Player player = grid.map.player;
    	
    	if(tutorialState != TutorialState.FINISHED) {
    		if(tutorialState == TutorialState.DEFEND) {
    			if(vec.y < 0) {
    				grid.ingameUI.showTutorialAttention();
    				return;
    			} else {
    				grid.ingameUI.clearTutorial();
    			}
    		} else {
    			if(vec.y > 0) {
    				grid.ingameUI.showTutorialAttention();
    				return;
    			} else {
    				grid.ingameUI.clearTutorial();
    				grid.map.enemy.aiDisableSmash = false;
    				grid.map.shuttlecock.timeMultiplier = 1;
    				tutorialState = TutorialState.FINISHED;
    			}
    		}
        }
    	
    	// Holding the shuttlecock always serves. Otherwise x beyond ±xDirectionRatio picks left or
    	// right, y > 0 gives a normal shot and y <= 0 a smash. With xDirectionRatio 0.5, (0.6,
    	// 0.8) is rightShot and (0.3, -0.95) is smashStraightShot.
    	Player.ShotType shot;
    	if(player.isHoldingShuttlecock()) {
    		shot = player.type.serveShot;
    	} else if(vec.x < -xDirectionRatio) {
    		if(vec.y > 0) {
    			shot = player.type.leftShot;
    		} else {
    			shot = player.type.smashLeftShot;
    		}
    		Sys.debug("DD", "Left");
    	} else if(vec.x > xDirectionRatio) {
    		if(vec.y > 0) {
    			shot = player.type.rightShot;
    		} else {
    			shot = player.type.smashRightShot;
    		}
    		Sys.debug("DD", "Right");
    	} else {
    		if(vec.y > 0) {
    			shot = player.type.straightShot;
    		} else {
    			shot = player.type.smashStraightShot;
    		}
    		Sys.debug("DD", "Straight");
    	}
    	player.orderShot(grid, shot);
    	
    	grid.map.playerCrowd.animate(Math.random() < 0.5 ? 2 : 1);
    	grid.map.enemyCrowd.animate(Math.random() < 0.5 ? 2 : 1);
	}
	
	@Override
	protected void recreate(Grid grid) {
		if(tutorialState == TutorialState.DEFEND) {
			grid.ingameUI.showTutorialDefend();
			grid.map.enemy.aiDisableSmash = true;
		}
	}
	
	@Override
	protected void render(Grid grid, float interpolation, float renderTime) {
		if(renderTime > tSamplingScheduled) {
			tSamplingScheduled = renderTime + tSampleInterval;
			// Adds a point only when the finger moved more than minSampleDistance on some axis;
			// the first such point takes a trail from the pool.
			if(!currentPoint.epsilonEquals(prevPoint, minSampleDistance)) {
				prevPoint.set(currentPoint);
				if(currentTrail == null) {
					currentTrail = freeTrails.obtain();
					activeTrails.add(currentTrail);
				}
				currentTrail.addTrailPosition(currentPoint, Sys.getTime());
			}
		}
		if(currentTrail != null) {
			// The trail's end follows the finger between samples.
			currentTrail.setEndPosition(currentPoint);
		}
		Matrices.pushCamera();
		Matrices.camera = grid.camera;
		for(int c = 0; c < activeTrails.size; c++) {
			TrailMesh trail = activeTrails.items[c];
			// Emptied trails go back to the pool, and c steps back because removeIndex shifts the
			// next trail into slot c. If the current trail empties, breakTouchTrail stops sampling
			// until the next touchDown.
			if(trail.isEmpty()) {
				activeTrails.removeIndex(c);
				freeTrails.free(trail);
				if(trail == currentTrail) {
					breakTouchTrail();
				}
				--c;
				continue;
			}
			trail.render(Sys.getTime());
		}
		Matrices.popCamera();
	}
	
	@Override
	protected boolean input(Grid grid, InputEvent.Type inputType, int key, char character, int scrolledAmount, int pointer, float x, float y, int button) {
		boolean handled = false;
		// Touches count only while the map's timeMultiplier is nonzero or the tutorial is running.
		if(grid.map.timeMultiplier != 0 || tutorialState != TutorialState.FINISHED) {
    		switch(inputType) {
    		case touchDown:
    			if(touchedPointer == -1) {
    				touchedPointer = pointer;
        			// Touch coordinates are placed at depth -10 and offset by the camera position.
        			currentPoint.set(x, y, -10).add(grid.camera.position);
        			originPoint.set(currentPoint);
        			if(tSamplingScheduled == Float.MAX_VALUE) tSamplingScheduled = -1;
        			handled = true;
    			}
    			break;
    		case touchUp:
    			if(touchedPointer == pointer) {
    				currentPoint.set(x, y, -10).add(grid.camera.position);
    				touchedPointer = -1;
	    			// currentPoint already holds the release point, so processTouch measures the
	    			// swipe from originPoint to it.
	    			breakTouchTrail();
	    			processTouch(grid);
	    			handled = true;
    			}
    			break;
    		case touchDragged:
    			if(touchedPointer == pointer) {
        			currentPoint.set(x, y, -10).add(grid.camera.position);
        			handled = true;
        		}
    			break;
    		default:
    			break;
    		}
		}
		return handled;
	}
	
	public static enum TutorialState {
		FINISHED,
		DEFEND,
		SMASH
	}
	
}
