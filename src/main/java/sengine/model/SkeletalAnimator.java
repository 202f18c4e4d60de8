package sengine.model;

/**
 * Plays a skeletal animation: keeps its time and the pose update computes, which models apply.
 */
public class SkeletalAnimator {

	SkeletalAnimation animation = null;
	float time = 0;
	Skeleton frame = null;
	/** The current pose in model space, null until there is one. */
	Skeleton pose = null;

	/** Sets the frame that nextFrame makes the current pose. */
	public void overrideFrame(Skeleton frame) {
		this.frame = frame;
	}

	/** Makes the overridden frame the current pose. */
	public void nextFrame() {
		if (frame == null)
			return;
		if (pose == null || pose.positions.length != frame.positions.length)
			pose = new Skeleton(frame);
		else
			pose.set(frame);
	}

	/** Plays the animation from its start. */
	public void overrideAnimation(SkeletalAnimation animation) {
		this.animation = animation;
		time = 0;
	}

	public SkeletalAnimation getAnimation() {
		return animation;
	}

	public void elapseTime(float seconds) {
		time += seconds;
	}

	public float getRemainingTime() {
		return animation.length - time;
	}

	/** Computes the pose at the current time; false once the time has passed the animation's end. */
	public boolean update() {
		if (animation == null)
			return true;
		if (time > animation.length)
			return false;
		pose = animation.sample(time, pose);
		return true;
	}
}
