/*
 * Draws crowds of animated models across the grid, with one shared model instance and one animator
 * per crowd type, so every figure of a type shares the same pose. add picks a type at random and
 * stores a placement transform under that type. animate schedules each type to switch to a
 * response animation after a random delay. render applies any switch that has come due and
 * advances each animator, falling back to the default animation whenever the current one ends. It
 * then draws the type's model once per stored transform.
 */
package game17.grid;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;

import sengine.Entity;
import sengine.calc.Range;
import sengine.calc.SetRandomizedSelector;
import sengine.graphics2d.Matrices;
import sengine.model.BatchedModel;
import sengine.model.BatchedModelInstance;
import sengine.model.SkeletalAnimation;
import sengine.model.SkeletalAnimator;

public class Crowd extends Entity<Grid> {

    /**
     * Per-type settings; modelSize is measured once here so add can scale each figure to a height
     * drawn from size.
     */
    public static class CrowdType {
	public final BatchedModel model;
	public final float modelSize;
	public final Range size;
	public final SkeletalAnimation[] anims;

	public CrowdType(BatchedModel model, Range size, SkeletalAnimation[] anims) {
	    this.model = model;
	    modelSize = model.model.calculateSize(true, true, false);
	    this.size = size;
	    this.anims = anims;
	}
    }

    /**
     * Index into every type's anims, so each type must have at least this many animations; the
     * same applies to responseAnimIdx.
     */
    public int defaultAnimIdx = 0;
    int responseAnimIdx = 0;
    public final CrowdType[] crowdTypes;
    public final Range tResponseDelay;
    final SetRandomizedSelector<CrowdType> crowdSelector;
    /**
     * Render time at which each type switches to the response animation; Float.MAX_VALUE means no
     * switch is pending, since renderTime can never exceed it.
     */
    public final float[] tResponseScheduled;
    public final Array<Matrix4>[] positions;
    final BatchedModelInstance[] models;
    final SkeletalAnimator[] animBaseLayers;

    public Crowd(CrowdType[] crowdTypes, Range tResponseDelay) {
	this.crowdTypes = crowdTypes;
	this.tResponseDelay = tResponseDelay;
	crowdSelector = new SetRandomizedSelector<CrowdType>(crowdTypes);

	int numCrowdTypes = crowdTypes.length;
	tResponseScheduled = new float[numCrowdTypes];
	positions = (Array<Matrix4>[]) new Array[numCrowdTypes];
	models = new BatchedModelInstance[numCrowdTypes];
	animBaseLayers = new SkeletalAnimator[numCrowdTypes];
	for (int c = 0; c < numCrowdTypes; c++) {
	    tResponseScheduled[c] = Float.MAX_VALUE;
	    positions[c] = new Array<Matrix4>(Matrix4.class);
	    models[c] = new BatchedModelInstance(crowdTypes[c].model);

	    SkeletalAnimator baseLayer = new SkeletalAnimator();
	    SkeletalAnimation defaultAnim = crowdTypes[c].anims[0];
	    baseLayer.overrideAnimation(defaultAnim);
	    // Starts each type at a random point in its default animation so the types do not move in
	    // step.
	    baseLayer.elapseTime(Range.generateFor(0f, baseLayer.getRemainingTime(), false));
	    animBaseLayers[c] = baseLayer;
	}
    }

    /**
     * Cancels a pending switch for a type that already plays the requested animation.
     * responseAnimIdx is shared by all types, so a later call replaces the animation that earlier
     * pending switches will play.
     */
    public void animate(int animIdx) {
	responseAnimIdx = animIdx;
	for (int c = 0; c < animBaseLayers.length; c++) {
	    SkeletalAnimation overrideAnim = crowdTypes[c].anims[animIdx];
	    SkeletalAnimation currentAnim = animBaseLayers[c].getAnimation();
	    if (currentAnim != overrideAnim) {
		tResponseScheduled[c] = getRenderTime() + tResponseDelay.generate();
	    } else {
		tResponseScheduled[c] = Float.MAX_VALUE;
	    }
	}
    }

    public void add(float x, float y, float z, float rotation) {
	Matrix4 m = new Matrix4();
	int typeIdx = crowdSelector.selectIndex();
	CrowdType type = crowdTypes[typeIdx];
	m.translate(x, y, z);
	m.rotate(0, 1, 0, rotation);
	// Example: a type whose modelSize is 2 and whose size range yields 1.5 is scaled by 0.75.
	float scale = type.size.generate() / type.modelSize;
	m.scale(scale, scale, scale);
	// The transforms compose so the model is first turned 90 degrees about the negative X axis,
	// then scaled, then rotated by rotation degrees about Y, then moved to (x, y, z).
	m.rotate(-1, 0, 0, 90);
	positions[typeIdx].add(m);
    }

    @Override
    protected void render(Grid v, float r, float renderTime) {
	// The loop overwrites Matrices.model for each figure, so the push and pop restore the caller's
	// matrix.
	Matrices.push();
	for (int c = 0; c < models.length; c++) {
	    if (renderTime > tResponseScheduled[c]) { // Scheduled response triggered
		SkeletalAnimation overrideAnim = crowdTypes[c].anims[responseAnimIdx];
		animBaseLayers[c].overrideAnimation(overrideAnim);
		tResponseScheduled[c] = Float.MAX_VALUE;
	    }
	    SkeletalAnimator animBaseLayer = animBaseLayers[c];
	    animBaseLayer.elapseTime(getRenderDeltaTime());
	    // Loops because a finished response or default animation is replaced by the default, which
	    // is updated again at once.
	    while (!animBaseLayer.update()) { // Animation finished
		animBaseLayer.overrideAnimation(crowdTypes[c].anims[defaultAnimIdx]);
	    }
	    // Poses the shared instance once, and every figure of this type drawn below reuses that
	    // pose.
	    models[c].apply(animBaseLayers[c]);

	    Array<Matrix4> matrices = positions[c];
	    for (int i = 0; i < matrices.size; i++) {
		Matrices.model.set(matrices.items[i]);
		models[c].render();
	    }
	}
	Matrices.pop();
    }
}
